package unnamed;

import java.text.ParseException;

/**
 * SearchTree describes a search tree which is parsed from a query string.
 *
 * The purpose of the tree is to evaluate a String objects. 
 */
public class SearchTree {
    // tree structure
    SearchTree left = null;
    SearchTree right = null;
    QueryToken token;

    /**
     * Constructor
     * @param token the token
     */
    public SearchTree(QueryToken token) {
	this.token = token;
    }

    /**
     * set the left side
     * @param left a SearchTree instance
     */
    private void setLeft(SearchTree left) {
	this.left = left;
    }

    /**
     * set the right side
     * @param right a SearchTree instance
     */
    private void setRight(SearchTree right) {
	this.right = right;
    }

    /**
     * Debug code to print the tree
     */
    public void printTree(int level) {
	// Indents four spaces per level and prints the left subtree before the right.
	for (int i = 0; i < level; ++i) {
	    System.out.print(" ");
	}
	System.out.println(token);
	if (left != null) left.printTree(level + 4);
	if (right != null) right.printTree(level + 4);
    }

    /**
     * Build a tree from a query string
     * @param str the query string
     * @return a search tree
     * @exception ParseException on error
     */
    public static SearchTree parse(String str) throws ParseException {
	FastVector tokens = null;

	try {
	    tokens = QueryToken.parseQuery(str);
	    // A query with no tokens is rejected here rather than reaching buildTree.
	    if (tokens == null || tokens.size() == 0) {
		throw new ParseException("SearchTree.parse: No tokens", -1);
	    }
	    return buildTree(tokens);
	} catch (ParseException ex) {
	    throw ex;
	} catch (Exception ex) {
	    // Any other failure, including running out of tokens mid-expression, becomes a
	    // ParseException with offset -1.
	    throw new ParseException("SearchTree.parse: " + ex.getMessage(), -1);
	}
    }

    /**
     * Evaluate the search tree on a string.  It works recursively.
     *
     * @param value evaluate the string and see if it matches this tree
     * @return true if the search tree matches the string. 
     */
    public boolean evaluate(String value) {
	boolean left_flag = false;
	boolean right_flag = false;

	// leaf node: match the token directly
	if (left == null && right == null) {
	    // A leaf matches the string itself; interior nodes pass null and combine their children's
	    // results.
	    return token.matches(value, false, false);
	}

	if (left != null) {
	    left_flag = left.evaluate(value);
	}

	// The right subtree is evaluated only when matchesBoolean accepts the left result; otherwise
	// right_flag stays false. A unary node has no right child.
	if (right != null) {
	    // evaluate the right side only if the operator needs it
	    if (token.matchesBoolean(left_flag)) {
		right_flag = right.evaluate(value);
	    }
	}
	return token.matches(null, left_flag, right_flag);
    }

    /**
     * build the tree from a reversed copy of the tokens
     * @param tokens a FastVector of tokens
     * @return a SearchTree
     * @exception ParseException on error
     */
    private static SearchTree buildTree(FastVector tokens) throws ParseException {
	SearchTree tree = null;
	
	if (tokens.size() > 0) {
	    // Works on a reversed copy so the first token sits at the end, where pop and
	    // elementAt(size() - 1) read it; the caller's vector is left unchanged.
	    FastVector vec = tokens.copy();
	    vec.reverse();
	    tree = parseExpression(vec);
	}
	return tree;
    }

    /**
     * Parse an expression from the tokens.
     * @param tokens the list of tokens
     * @return a SearchTree
     * @exception java.text.ParseException on error
     */
    private static SearchTree parseExpression(final FastVector tokens) throws ParseException {
	return parseOperators(tokens, parseTerm(tokens));
    }

    /**
     * Parse token operators
     * @param tokens a FastVector of tokens
     * @param tree the left SearchTree
     * @return a SearchTree
     * @exception ParseException on error
     */
    private static SearchTree parseOperators(final FastVector tokens, SearchTree tree) throws ParseException {
	// check for more tokens
	if (tokens.size() > 0) {
	    // get the next token, check for a binary operator
	    QueryToken next = (QueryToken) tokens.elementAt(tokens.size() - 1);
	    // Types 3, 4 and 7 are treated as binary operators. Recursing with the new tree as the
	    // left operand makes chains left-associative: a op b op c becomes (a op b) op c.
	    if (next.getType() == 3
		    || next.getType() == 4
		    || next.getType() == 7) {
		// pop the operator
		QueryToken oper = (QueryToken) tokens.pop();
		// build a new tree, parsing the term on the right
		// make sure to recurse on iteself
		SearchTree newtree = new SearchTree(oper);
		newtree.setLeft(tree);
		newtree.setRight(parseTerm(tokens));
		return parseOperators(tokens, newtree);
	    }
	}
	return tree;
    }

    /**
     * Parse a term from the token.
     * @param tokens a FastVector of tokens
     * @return a SearchTree
     * @exception ParseException on error
     */
    private static SearchTree parseTerm(final FastVector tokens) throws ParseException {
	SearchTree tree = null;

	// An exhausted token list throws ArrayIndexOutOfBoundsException here, which parse reports as a
	// ParseException.
	QueryToken next = (QueryToken) tokens.elementAt(tokens.size() - 1);
	// check for (
	if (next.getType() == 0) {
	    // pop the paren
	    next = (QueryToken) tokens.pop();

	    // The parenthesized expression must be followed by a type 1 token.
	    tree = parseExpression(tokens);

	    next = (QueryToken) tokens.elementAt(tokens.size() - 1);
	    if (next.getType() != 1) {
		throw new ParseException("SearchTree.__T: Missing )", -1);
	    }
	    next = (QueryToken) tokens.pop();
	} else if (next.getType() == 2) {
	    // pop the unary operator
	    next = (QueryToken) tokens.pop();
	    // create a new unary node
	    tree = new SearchTree(next);
	    // set the left node
	    tree.setLeft(parseExpression(tokens));
	} else if (next.getType() == 6
		   || next.getType() == 5) {
	    // leaf token
	    next = (QueryToken) tokens.pop();
	    tree = new SearchTree(next);
	} else {
	    throw new ParseException("SearchTree.__T: Syntax error", -1);
	}
	// A unary operand is a whole expression, so it takes any binary operators to its right: u a op
	// b parses as u(a op b).
	return tree;
    }
}
