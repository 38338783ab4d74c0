package unnamed;

/**
 * Splits a string on delimiter characters. Without returnDelimiters, a run of delimiters acts as
 * one separator. With it, the delimiters themselves are never returned; each single delimiter ends
 * a field, so "a,,b," with "," gives "a", "", "b", "".
 */
public class FastStringTokenizer {
    /** 
     * The characters to tokenize 
     */
    char[] chars;

    /** 
     * The delimiter set 
     */
    String delimiters;

    /**
     * Flag specifying whether to return delimiters 
     */
    boolean returnDelimiters = false;

    /**
     * The current position 
     */
    int position;

    /** 
     * The length of the string 
     */
    int length;

    /**
     * The default delimiters if none specified 
     */
    private static final String DEFAULT_DELIMITERS = " \t\n\r";

    /**
     * Constructor
     * @param string source to tokenize using the default delimiters
     */
    public FastStringTokenizer(String string) {
	this(string, DEFAULT_DELIMITERS, false);
    }

    /**
     * Constructor
     * @param string source to tokenize
     * @param delimiterArg delimiters
     */
    public FastStringTokenizer(String string, String delimiterArg) {
	this(string, delimiterArg, false);
    }

    /**
     * Constructor
     * @param string source to tokenize
     * @param delimiterArg delimiters
     * @param returnDelimsArg true to return delimiters when parsing, false otherwise
     */
    public FastStringTokenizer(String string, String delimiterArg, boolean returnDelimsArg) {
	chars = string.toCharArray();
	// A null delimiter set falls back to space, tab, newline and carriage return.
	delimiters = (delimiterArg != null) ? delimiterArg : DEFAULT_DELIMITERS;
	length = chars.length;
	position = 0;
	returnDelimiters = returnDelimsArg;
	if (! returnDelimsArg) {
	    // Leading delimiters are dropped only when empty fields are not wanted.
	    position = skipDelimiters(position);
	}
    }

    /**
     * Returns the number of tokens available
     * @return the total number of tokens
     */
    public int countTokens() {
	int cnt = 0;
	int pos = 0;

	// A delimiter at position 0 opens an empty first field, counted here.
	if (pos < length && returnDelimiters) {
	    char c = chars[pos];
	    if (delimiters.indexOf(c) != -1) {
		++cnt;
	    }
	}

	while (pos < length) {
	    pos = skipDelimiters(pos);
	    ++cnt;
	    if (returnDelimiters) {
		while (pos < length && delimiters.indexOf(chars[pos]) == -1) {
		    ++pos;
		}
	    } else {
		while (pos < length && delimiters.indexOf(chars[pos++]) == -1) {
		    //empty
		}
	    }
	}
	return cnt;
    }

    /**
     * Returns true if there are more tokens, false otherwise
     * @return true if there are more tokens
     */
    public boolean hasMoreTokens() {
	if (returnDelimiters) {
	    // position == length still leaves a trailing empty field; only length + 1 means done.
	    if (position > length) {
		return false;
	    }
	} else {
	    if (position >= length) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Returns the next token
     * @return the next token or null if none
     */
    public String nextToken() {
	int start = position;
	boolean ate = false;

	/* check for last delim char */
	if (returnDelimiters && position == length) {
	    // Moving past length makes this trailing empty field come back only once.
	    ++position;
	    return "";
	}

	/* check if out of range */
	if (position >= length) {
	    return null;
	}

	/* loop over chars */
	for (;;) {
	    char c = chars[position];

	    /* check for match */
	    if (delimiters.indexOf(c) != -1) {
		break;
	    }
	    // A token that runs to the end pushes position to length + 1, so no empty field follows
	    // it.
	    if ((++position) >= length) {
		/* we went past the end */
		ate = true;
		break;
	    }
	}
	
	/* create the token */
	String res = new String(chars, start, position - start);

	/* ate the character? skip it */
	if (ate) ++position;

	/* skip any more delimiters */
	position = skipDelimiters(position);
	/* done */
	return res;
    }
    
    /**
     * Skip the delimiters
     * @param position the position to start
     * @return the position skipped over the delimiters
     */
    private int skipDelimiters(int position) {
	if (position >= length) {
	    return position;
	}
	char c;
	/* loop over matching cahrs */
	while (true) {
	    c = chars[position];
	    /* check for match */
	    if (delimiters.indexOf(c) == -1) {
		break;
	    }
	    if ((++position) >= length) {
		return length;
	    }
	    // With returnDelimiters only one delimiter is consumed, so adjacent delimiters yield empty
	    // fields.
	    if (returnDelimiters) break;
	}
	return position;
    }
}
