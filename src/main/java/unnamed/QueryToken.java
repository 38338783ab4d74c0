package unnamed;

import java.text.ParseException;

/**
 * A token of a Boolean search query. The static 'parseQuery()' method turns a
 * query string into a list of tokens.
 */
class QueryToken
{
    public static final int TYPE_OPEN_PAREN = 0;
    public static final int TYPE_CLOSE_PAREN = 1;
    public static final int TYPE_NOT = 2;
    public static final int TYPE_AND = 3;
    public static final int TYPE_OR = 4;
    public static final int TYPE_NEAR = 5;
    public static final int TYPE_LITERAL = 6;
    public static final int TYPE_XOR = 7;

    /**
     * Indexed by the TYPE_* codes, so these names must stay in the same order as the constants;
     * toString reads this array by type.
     */
    static final String[] TYPE_NAMES = new String[] {
        "SYM_OPEN_PAREN",
        "SYM_CLOSE_PAREN",
        "SYM_NOT",
        "SYM_AND",
        "SYM_OR",
        "SYM_NEAR",
        "SYM_LITERAL",
        "SYM_XOR"
    };

    /**
     * Word distance used by a bare 'near', and by 'near#n' when n is zero or less.
     */
    static final int DEFAULT_NEAR_DISTANCE = 5;
    /**
     * Prefix that tokenize puts on quoted phrases, so createToken keeps them as literals even when
     * the text is an operator word such as "and".
     */
    static final String PHRASE_MARKER = "```";

    /**
     * Token type code, can be any of the 'TYPE_*' values above
     */
    public int type;

    /**
     * For 'literal' types, the literal value
     */
    String value;

    /**
     * If the token has a not modifier applied to it
     */
    boolean invert;

    /**
     * Set only for NEAR tokens, by bindNearOperands, to the values of the literals on either side.
     * distance is the largest allowed gap in word positions.
     */
    String leftTerm;
    String rightTerm;
    int distance;

    /**
     * Creates a new token
     */
    public QueryToken(int type, String value) {

        this.type = type;
        this.value = value;
        this.invert = false;
        this.leftTerm = null;
        this.rightTerm = null;
        this.distance = DEFAULT_NEAR_DISTANCE;
    }

    /**
     * Returns the type
     */
    public int getType() {

        return type;
    }

    /**
     * Returns a string representation of this token
     */
    public String toString() {

        if (this.type == TYPE_NEAR) {
            return new StringBuffer().append("<Token: type=")
                    .append(QueryToken.TYPE_NAMES[type]).append(" left='")
                    .append(leftTerm).append("', right='").append(rightTerm)
                    .append("', dist=").append(distance).append(", value='")
                    .append(value).append("', invert=").append(invert)
                    .append(">").toString();
        } else {
            return new StringBuffer().append("<Token: type=")
                    .append(QueryToken.TYPE_NAMES[type]).append(", value='")
                    .append(value).append("', invert=").append(invert)
                    .append(">").toString();
        }
    }

    /**
     * Determines whether the right operand of this operator still needs to be
     * evaluated, given the value of the left operand.
     * 
     * @param value
     *            the boolean value of the left operand
     */
    public boolean matchesBoolean(boolean value) {

        if (type == TYPE_XOR) {
            return true; // we need to evaluate it either way;
        }

        // A true result means the right operand can still change the result. AND with false and OR
        // with true are decided by the left side alone, while XOR never is.
        if (type == TYPE_AND || type == TYPE_OR) {
            if (type == TYPE_AND && value || type == TYPE_OR && !value) {
                return true; // either AND with 'true' or OR with 'false'
            } else {
                return false;
            }
        }

        // NOT and the leaf types take no right operand here.
        return false;
    }

    /**
     * Hook for evaluating this sub query.
     * 
     * @param tags
     *            a stringified version of the tags.
     * @param left
     *            the already evaluated left operand (if any)
     * @param right
     *            the already evaluated right operand (if any)
     */
    public boolean matches(String tags, boolean left, boolean right) {

        // do the boolean evaluation, and return the result
        if (type == QueryToken.TYPE_NEAR || type == QueryToken.TYPE_LITERAL) {
            // Literal and NEAR tokens are leaves, so left and right are ignored.
            return matchesText(tags);
        } else { // boolean term (really just 'AND', 'OR', 'XOR', or 'NOT');
            // the operands should already be evaluated
            boolean evaluation = false;
            if (type == QueryToken.TYPE_AND) {
                evaluation = left && right;
            } else if (type == QueryToken.TYPE_OR) {
                evaluation = left || right;
            } else if (type == QueryToken.TYPE_XOR) {
                evaluation = (left || right) && !(left && right);
            } else if (type == QueryToken.TYPE_NOT) {
                // NOT reads only the left operand.
                evaluation = !left;
            }

            // For boolean types, invert comes from nand, nor and nxor. For example, nand on true
            // and true gives false.
            if (invert) {
                if (evaluation) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return evaluation;
            }
        }
    }

    /**
     * Records wordPos when a single word matches term. A one-character term must be the word's
     * first character, while a longer term may appear anywhere inside the word.
     */
    private static void addMatchPositions(String tags, String term,
            FastVector matches, boolean leftIsChar, int wordPos) {

        if (tags.length() == 0 || term.length() == 0) {
            return; // can't match empty strings
        }

        if (leftIsChar && tags.charAt(0) == term.charAt(0) || !leftIsChar
                && tags.indexOf(term) != -1) {
            matches.addElement(new Integer(wordPos));
        }
    }

    /**
     * Evaluates a literal or near token against the given string, which is
     * lower-cased first.
     */
    private boolean matchesText(String lowerCaseTags) {

        // The query was already lowercased in tokenize, so matching ignores case on both sides.
        lowerCaseTags = lowerCaseTags.toLowerCase();
        boolean evaluation = false;

        // Empty tags match nothing, but an inverted token then returns true.
        if (lowerCaseTags.length() != 0) {
            if (type == QueryToken.TYPE_LITERAL) {

                // match start of string
                if (value.length() == 1) {
                    if (lowerCaseTags.charAt(0) == value.charAt(0)) {
                        evaluation = true;
                    }

                    // match separated word
                    if (lowerCaseTags.indexOf(' ' + value) != -1) {
                        evaluation = true;
                    }
                } else {

                    // match any substring
                    evaluation = lowerCaseTags.indexOf(value) != -1;
                }
            } else if (type == QueryToken.TYPE_NEAR) { // near
                boolean lcIsSingle = false;
                boolean rcIsSingle = false;

                lcIsSingle = leftTerm.length() == 1;
                rcIsSingle = rightTerm.length() == 1;

                // Word positions count from 1 in split order. For example, "apple near pie" on
                // "apple and cherry pie" finds apple at 1 and pie at 4. The gap of 3 is within the
                // default 5, but near#2 would fail.
                String[] words = Statics.parseStrings(lowerCaseTags, ' ');

                FastVector lcMatches = new FastVector();
                FastVector rcMatches = new FastVector();

                int wordPos = 1;
                for (int i = 0; i < words.length; i++) {
                    addMatchPositions(words[i], leftTerm, lcMatches, lcIsSingle,
                            wordPos);
                    addMatchPositions(words[i], rightTerm, rcMatches,
                            rcIsSingle, wordPos);
                    wordPos++;
                }

                // Any pair within distance matches, including both terms found in the same word
                // (gap 0). The loops stop at the first hit.
                if (lcMatches.size() > 0 && rcMatches.size() > 0) {
                    for (int i = 0; i < lcMatches.size() && !evaluation; i++) {
                        for (int j = 0; j < rcMatches.size(); j++) {
                            Integer leftPos = (Integer) lcMatches.elementAt(i);
                            Integer rightPos = (Integer) rcMatches.elementAt(j);

                            if (Math.abs(leftPos.intValue()
                                    - rightPos.intValue()) <= distance) {
                                evaluation = true;
                                break;
                            }
                        }
                    }
                }
            }
        }



        if (invert) {
            if (evaluation) {
                return false;
            } else {
                return true;
            }
        } else {
            return evaluation;
        }
    }

    /**
     * Creates a token for a single raw word of the query
     * 
     * @param word
     *            the raw stringified token
     */
    private static QueryToken createToken(String word) {

        // Operator words are recognised only as whole tokens. The query is already lowercased, so
        // "AND" also becomes an operator.
        if (word.equals("(")) {
            return new QueryToken(TYPE_OPEN_PAREN, word);
        } else if (word.equals(")")) {
            return new QueryToken(TYPE_CLOSE_PAREN, word);
        } else if (word.equals("not") || word.equals("-")) {

            // "not" and "-" both become NOT.
            return new QueryToken(TYPE_NOT, word);
        } else if (word.equals("and")) {
            return new QueryToken(TYPE_AND, word);
        } else if (word.equals("nand")) {
            QueryToken token = new QueryToken(TYPE_AND, word);
            token.invert = true;
            return token;
        } else if (word.equals("or")) {
            return new QueryToken(TYPE_OR, word);
        } else if (word.equals("nor")) {
            QueryToken token = new QueryToken(TYPE_OR, word);
            token.invert = true;
            return token;
        } else if (word.equals("xor")) {
            return new QueryToken(TYPE_XOR, word);
        } else if (word.equals("nxor")) {
            QueryToken token = new QueryToken(TYPE_XOR, word);
            token.invert = true;
            return token;
        } else if (word.indexOf("near") == 0) {
            int i = word.length();
            int j = "near".length();
            if (i == j) {
                return new QueryToken(TYPE_NEAR, word);
            } else if (word.charAt(j) == '#') {
                int val = DEFAULT_NEAR_DISTANCE;
                // 'near#' alone is treated as a literal below
                if (i != j + 1) {
                    try {
                        val = new Integer(word.substring(j + 1)).intValue();
                        if (val <= 0) {
                            val = DEFAULT_NEAR_DISTANCE;
                        }
                    } catch (Exception e) {
                        // return as a regular word
                        return new QueryToken(TYPE_LITERAL, word);
                    }

                    // a valid integer was found as a distance request post-fixing
                    // the 'near'
                    QueryToken nearToken = new QueryToken(TYPE_NEAR, word);
                    nearToken.distance = val;
                    return nearToken;
                }
            }
        }

        // A quoted phrase keeps its spaces and loses the marker, so a quoted "a and b" searches
        // for that text rather than an AND.
        if (word.startsWith(PHRASE_MARKER)) {
            // word is a multi-word phrase indicator, trim off marker
            word = word.substring(PHRASE_MARKER.length());
        }

        // default type is a literal (search word) match
        return new QueryToken(TYPE_LITERAL, word);
    }

    /**
     * Tokenize the user-entered query and return the raw tokens in a vector.
     * Quoted phrases become a single token prefixed with the phrase marker.
     */
    private static FastVector tokenize(String query) {

        // Lowercasing first makes operator words case-insensitive.
        query = query.toLowerCase();

        FastVector tokens = new FastVector();
        StringBuffer buffer = new StringBuffer();
        boolean inPhrase = false;
        char lastChar = '\0';

        for (int i = 0; i < query.length(); i++) {
            char ch = query.charAt(i);

            if (inPhrase) {
                // we are in a phrase, and just want to add to the first token
                // we find. If the phrase is an operator, it will simply be
                // unrecognized and pass as a literal.
                if (ch == '"') { // could be ending quote for phrase
                    // A backslash before the quote is already in the buffer and gets overwritten,
                    // so \" yields a plain quote.
                    if (lastChar != '\\') { // ends quote if it's not escaped
                        inPhrase = false;

                        // The phrase ends at its closing quote even if the next word follows
                        // without a space.
                        if (buffer.length() > 0) {
                            tokens.addElement(buffer.toString());
                            buffer.setLength(0);
                        }
                    } else { // was escaped, append quote to what we have so
                        // far
                        buffer.setCharAt(buffer.length() - 1, ch);
                    }
                } else { // not a quote, just add to what we have so far
                    buffer.append(ch);
                }

                lastChar = ch;
                continue;
            }

            // word mashing ends at spaces, brackets, dashes and quotes
            if (Character.isSpaceChar(ch)) {
                if (buffer.length() > 0) {
                    tokens.addElement(buffer.toString());
                    buffer.setLength(0);
                }
            } else if (ch == '(' || ch == ')' || ch == '-') {
                if (buffer.length() > 0) {
                    tokens.addElement(buffer.toString());
                    buffer.setLength(0);
                }

                tokens.addElement(String.valueOf(ch));
            } else if (ch == '"') { // could be starting quote for phrase
                if (lastChar != '\\') { // not escaped, starts a phrase
                    inPhrase = true;
                    buffer.append(PHRASE_MARKER); // add the phrase marker
                } else { // was escaped, append quote to what we have so far
                    buffer.setCharAt(buffer.length() - 1, ch);
                }
            } else { // not a special character, just append word
                buffer.append(ch);
            }

            lastChar = ch;
        }

        // Flushes the last word, or a phrase whose closing quote never came.
        if (buffer.length() > 0) {
            tokens.addElement(buffer.toString());
        }

        return tokens;
    }

    /**
     * See if 'and' operators need to be inserted between 'pairs' of tokens. For
     * example, (token a followed by token b) becomes (token a AND token b).
     */
    private static FastVector insertImplicitAnd(FastVector rawTokens) {

        // Example: a (b or c) not d becomes a AND ( b or c ) AND not d. NEAR is not treated as a
        // term here, so no AND is put around it.
        if (rawTokens.size() == 0) {
            return rawTokens;
        }

        QueryToken prevToken = (QueryToken) rawTokens.elementAt(0);
        QueryToken currToken;

        FastVector newTokens = new FastVector();
        newTokens.addElement(prevToken);

        // note that we start at offset 1, not 0
        for (int i = 1; i < rawTokens.size(); i++) {
            currToken = (QueryToken) rawTokens.elementAt(i);

            // must place implicit ANDs between:
            // 1) term followed by term
            // 2) term followed by open-paren
            // 3) close-paren followed by term
            // 4) close-paren followed by not
            // 5) term followed by not (reduces it to an AND of a negation)
            if (prevToken.type == QueryToken.TYPE_LITERAL && currToken.type == QueryToken.TYPE_LITERAL) {
                newTokens.addElement(createToken("and"));
            } else if (prevToken.type == QueryToken.TYPE_LITERAL && currToken.type == QueryToken.TYPE_OPEN_PAREN) {
                newTokens.addElement(createToken("and"));
            } else if (prevToken.type == QueryToken.TYPE_CLOSE_PAREN && currToken.type == QueryToken.TYPE_LITERAL) {
                newTokens.addElement(createToken("and"));
            } else if (prevToken.type == QueryToken.TYPE_CLOSE_PAREN && currToken.type == QueryToken.TYPE_NOT) {
                newTokens.addElement(createToken("and"));
            } else if (prevToken.type == QueryToken.TYPE_LITERAL && currToken.type == QueryToken.TYPE_NOT) {
                newTokens.addElement(createToken("and"));
            }

            newTokens.addElement(currToken); // add result
            prevToken = currToken;
        }

        return newTokens;
    }

    /**
     * Find occurrences of "near" grouping elements and binds them to their
     * operands, leaving the operand tokens out of the returned list.
     */
    private static FastVector bindNearOperands(FastVector tokens)
            throws ParseException {

        // Every NEAR is checked before any rewriting. A NEAR at either end, or next to an operator
        // or bracket, rejects the whole query, and parseQuery turns that into null.
        int count = tokens.size();
        for (int i = 0; i < count; i++) {
            QueryToken token = (QueryToken) tokens.elementAt(i);

            // the operand must be preceded AND followed by a term
            if (token.type == QueryToken.TYPE_NEAR) {
                if (i == 0
                        || i + 1 == count
                        || (((QueryToken) tokens.elementAt(i - 1)).type != TYPE_LITERAL || ((QueryToken) tokens.elementAt(i + 1)).type != TYPE_LITERAL)) {
                    throw new ParseException(
                            "ERROR: Malformed near search expression", -1);
                }
            }
        }

        // check for near sequences
        QueryToken nearToken, leftToken, rightToken;
        FastVector newTokens = new FastVector();
        for (int i = 0; i < count; i++) {
            QueryToken token = (QueryToken) tokens.elementAt(i);

            // Collapses literal NEAR literal into the NEAR token, which carries both values, and
            // drops the two literals. This runs before NOTs are bound, so "not a near b" inverts
            // the whole NEAR rather than just a.
            if (token.type == QueryToken.TYPE_LITERAL && i + 1 < count
                    && ((QueryToken) tokens.elementAt(i + 1)).type == QueryToken.TYPE_NEAR && i + 2 < count
                    && ((QueryToken) tokens.elementAt(i + 2)).type == QueryToken.TYPE_LITERAL) {
                // now we got a sequence - copy them out of the token stream
                leftToken = token;
                nearToken = (QueryToken) tokens.elementAt(i + 1);
                rightToken = (QueryToken) tokens.elementAt(i + 2);

                // bind the operands to the near op, store the token
                nearToken.leftTerm = leftToken.value;
                nearToken.rightTerm = rightToken.value;

                token = nearToken;
                i += 2;
            }
            newTokens.addElement(token);
        }

        return newTokens;
    }

    /**
     * Binds NOT operators to their operand. If a NOT term is not followed by a
     * literal or a near expression, it stays in the list as it is.
     * 
     * @param query
     *            the query vector to bind NOTs to operands
     */
    public static FastVector applyNotOperators(FastVector query) {

        // apply the 'not' operator to the terms next after them in the query
        // (if any)
        FastVector output = new FastVector();
        int qLen = query.size();
        QueryToken currToken;

        for (int i = 0; i < qLen; i++) {
            currToken = (QueryToken) query.elementAt(i);

            // A NOT before a bracket or another operator stays in the list for the evaluator. "not
            // not a" keeps the first NOT and inverts a.
            if (currToken.type == QueryToken.TYPE_NOT) {
                // check for term unary op case: 'not' followed by valid term
                if (i + 1 < qLen
                        && (((QueryToken) query.elementAt(i + 1)).type == QueryToken.TYPE_LITERAL || ((QueryToken) query.elementAt(i + 1)).type == QueryToken.TYPE_NEAR)) {
                    // termOp
                    currToken = (QueryToken) query.elementAt(i + 1);
                    // The NOT token itself is dropped, and its effect now lives in the operand's
                    // invert flag.
                    currToken.invert = true;
                    i++;
                }
            }

            output.addElement(currToken);
        }

        return output;
    }

    /**
     * Parses a string query into a series of token parts that may be
     * expression-stacked. If parsing fails, null is returned.
     */
    public static FastVector parseQuery(String userQuery) {

        // Any failure, including a malformed near or a null query, yields null instead of an
        // exception.
        try {
            FastVector rawTokens = tokenize(userQuery);
            FastVector tokens = new FastVector();

            for (int i = 0; i < rawTokens.size(); i++) {
                tokens.addElement(QueryToken.createToken((String) rawTokens.elementAt(i)));
            }

            // The order matters. ANDs are inserted while NOTs are still separate tokens, NEAR
            // binding needs the plain literals, and NOT binding then sees the bound NEAR tokens.
            return applyNotOperators(bindNearOperands(insertImplicitAnd(tokens)));
        } catch (Exception e) {
            return null;
        }
    }
}
