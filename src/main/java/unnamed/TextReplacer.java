/*
 * Replaces substrings in text using key and value pairs parsed once in the constructor; replaceAll
 * applies the pairs in the order they were given.
 */
package unnamed;

//==========================================================================

public class TextReplacer {

  //--------------------------------------------------------------------------

  FastVector keys;

  FastVector values;

  //--------------------------------------------------------------------------

  public TextReplacer(String options) {

    keys = new FastVector(20, 20);
    values = new FastVector(20, 20);

    // Options are pairs separated by |, each trimmed and split at its first ^ into key and value,
    // so "a^b|c^d" gives keys a and c with values b and d.
    FastStringTokenizer st = new FastStringTokenizer(options, "|");
    while (st.hasMoreTokens()) {
      String in = st.nextToken();
      in = in.trim();
      int ind = in.indexOf('^');
      keys.addElement(in.substring(0, ind));
      values.addElement(in.substring(ind + 1));
    } // end while

  } // end constructor

  //--------------------------------------------------------------------------

  public String replaceAll(String in) {

    if (in == null) return null;

    // Each key is applied to the result of the earlier ones, so text inserted by an earlier value
    // can itself be replaced by a later key.
    for (int i = 0; i < keys.size(); i++) {
      String key = (String) keys.elementAt(i);
      String s = "";
      int start = 0, prev = 0;
      while (true) {
        start = in.indexOf(key, prev);
        if (start < 0) break;
        s = (String) values.elementAt(i);
        in = replaceAt(start, key, s, in);
        // The search resumes after the inserted value, so a value containing its own key is not
        // expanded again: key a with value ab turns "aa" into "abab".
        prev = start + s.length();
      } // end while

    } // end for

    return in;

  } // end replaceAll()

  //--------------------------------------------------------------------------

  private String replaceAt(int start, String key, String value, String in) {

    return in.substring(0, start) + value + in.substring(start + key.length());

  } // end replaceAt()

  //--------------------------------------------------------------------------

} // end class TextReplacer


//==========================================================================
