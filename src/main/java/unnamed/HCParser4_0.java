/*
 * Translates older applet parameter values into newer formats on request. parse picks a helper by
 * the requested name, and the helper reads one or more older parameters from the Applet and
 * rewrites their separators or field layout. Most helpers return null when the source parameter is
 * absent. Some catch exceptions from malformed values, log them to standard error and return null.
 * An indicator request falls back to the search entries when the indicator parameter itself is
 * missing.
 */
package unnamed;

import java.applet.Applet;

/**
	* Converts older Honeycomb parameters into their newer forms.
	*/
public class HCParser4_0 implements HCParserInterface {

  /**
   * Tests run in order, so exact names win over the prefix and substring rules, and a name
   * containing both .menu_actions and .menu_items goes to getMenuActions. The indexOf > 0 tests do
   * not match when the substring is at position 0.
   */
  public String parse(String param, Object extraData, Applet app) {
  
    if(param.equals("celltext"))
      return getCellText(app);
    if(param.equals("tm.cell.mo.layout"))
      return getMoLayout(app);
    if(param.equals("tm.sample_data.random"))
      return getRandomData(app);
    if(param.equals("tm.cell.menu_actions"))
      return getTestMenuActions(app);
    if(param.equals("tm.sample_data.size"))
      return getTestSize(app);
    if(param.equals("tm.sample_data.value_defs"))
      return getValueDefs(app);
    if(param.equals("tm.sample_data.optional_text"))
      return getOptionalText(app);
    // extraData must be an Integer here because it is unboxed into the legend level.
    if(param.startsWith("color.legend."))
      return getColorLegend(app, (Integer)extraData);
    if(param.indexOf(".menu_actions") > 0)
      return getMenuActions(param, app);
    if(param.indexOf(".menu_items") > 0)
      return getMenuItems(param, app);
    if(param.startsWith("indicator"))
      return getIndicatorCheck(param, app);
    if(param.startsWith("filter"))
      return getFilter(param, app);
      
    System.err.println("requested unknown param to parse: " + param);
    
    return null;
  }
  
  private String getMoLayout(Applet app) {
  
    return app.getParameter("tm.mo.layout");
  }
  
  private String getMenuItems(String param, Applet app) {
  
    String orig = app.getParameter(param);
    
    if(orig == null)
      return null;
    
    // Semicolon separators become bars, e.g. a;b;c gives a|b|c.
    return orig.replace(';', '|');
  }
  
  private String getMenuActions(String param, Applet app) {
  
    return replaceCaretsWithBars(app.getParameter(param));
  }
  
  private String replaceCaretsWithBars(String orig) {
    
    if(orig == null)
      return null;
    
    return orig.replace('^', '|');
  }
  
  private String getOptionalText(Applet app) {
    
    String orig = app.getParameter("tm.test_data.optional_items");
    
    if(orig == null)
      return orig;
    
    StringBuffer newVal = new StringBuffer();
    FastStringTokenizer fst = new FastStringTokenizer(orig, "|");
    
    while(fst.hasMoreTokens()) {
      String tok = fst.nextToken();
      // Each item is doubled into a name`value pair, so a|b becomes a`a|b`b. A separating bar is
      // added only once the buffer already holds something.
      newVal.append((newVal.length() > 0 ? "|" : "") + tok + "`" + tok);
    }
    
    return newVal.toString();
  }
  
  //insert an extra "| " field before the third bar
  private String getCellText(Applet app) {
    
    try {
      String orig = app.getParameter("celltext");
      
      if(orig == null)
        return orig;
        
      // Starting at -1 makes the first search begin at index 0, so after three passes ix is the
      // third bar. For x|y|z|w that is 5, giving x|y|z| |w. With fewer than three bars, ix ends at
      // -1 and substring throws, which the catch turns into null.
      int ix = -1;
      
      for(int i = 0; i < 3; i++)
        ix = orig.indexOf('|', ix + 1);
      
      return orig.substring(0, ix) + "| " + orig.substring(ix);
      
    } catch(Exception e) {System.err.println("Error in SupportApplet celltext definition: " + e);}
    
    return null;
  }
  
  
  //unchanged
  private String getRandomData(Applet app) {
  
    return app.getParameter("tm.test_data.random");
  }
  
  private String getTestMenuActions(Applet app) {
  
    return replaceCaretsWithBars(app.getParameter("tm.test_data.menu_actions"));
  }
  
  //just take first parameter from values
  private String getTestSize(Applet app) {
  
    String orig = app.getParameter("tm.test_data.values");
    
    if(orig == null)
      return orig;
    
    orig = orig.trim();
    
    // Keeps the text before the first semicolon. A value without one makes indexOf return -1, and
    // substring throws.
    return orig.substring(0, orig.indexOf(';'));
  }
  
  //drop the two-character flag from each value and append its name when the flag ends in 1
  private String getValueDefs(Applet app) {
  
    try {
      String orig = app.getParameter("tm.test_data.values").trim();
      FastStringTokenizer fst = new FastStringTokenizer(orig, ";");
      
      // The first semicolon entry is the size that getTestSize returns, so it is skipped here.
      fst.nextToken();
      orig = app.getParameter("tm.value_names").trim();
      
      FastStringTokenizer fst2 = new FastStringTokenizer(orig, "|");
      StringBuffer buf = new StringBuffer();
      
      while(fst.hasMoreTokens()) {
        String next = fst.nextToken();
        
        // The last two characters of each entry are a flag. fst2 advances for every entry to keep
        // the names aligned with the values. Examples: 50_1 with name cpu gives 50,cpu| and 50_0
        // gives 50|.
        buf.append(next.substring(0, next.length() - 2));
        
        if(next.charAt(next.length() - 1) == '1')
          buf.append("," + fst2.nextToken());
        else
          fst2.nextToken();
          
        buf.append("|");
      }
      
      return buf.toString();
      
    } catch(Exception e) {System.err.println("Error in FieldApplet test_data spec: " + e);}
    
    return null;
  }
  
  //prepend #, to all non-enum color descriptions
  private String getColorLegend(Applet app, int level) {
  
    try {
      String orig = app.getParameter("color.colorbar");
      
      if(orig == null)
        return null;
      
      int start = 0;
      int stop = -1;
      String ret;
      
      // Each pass moves start past the previous bar, so start and stop bound the field at index
      // level. For example, level 1 on a|b|c gives b. When that field is the last one, stop is -1
      // and the rest of the string is taken.
      for(int i = 0; i <= level; i++) {
        start = stop + 1;
        stop = orig.indexOf('|', start);
      }
        
      if(stop == -1)
        ret = orig.substring(start);
      else
        ret = orig.substring(start, stop);
      
      // For example, red becomes #,red, while ENUM,x is returned unchanged.
      if(!ret.startsWith("ENUM,"))
        ret = ("#," + ret);
      
      return ret;
      
    } 
    catch(Exception e) { System.err.println("Error in SupportApplet color.colorbar def: " + e); }
    
    return null;
  }
  
  //redefine indicators as checks
  private String getIndicatorCheck(String param, Applet app) {
  
    String orig = app.getParameter(param);
    
    if(orig == null)
      return getSearchIndicator(param, app);
    
    // Everything up to and including the last bar is copied. Each semicolon entry after that bar
    // gets ,BOOL,f before its first comma, so every entry needs a comma. For example, x|n,1 gives
    // check|static|x|n,BOOL,f,1;.
    int lastPipe = orig.lastIndexOf('|');
    String desc = orig.substring(lastPipe + 1);
    StringBuffer buf = new StringBuffer();
    FastStringTokenizer fst = new FastStringTokenizer(desc, ";");
    
    if(fst.countTokens() == 1)
      buf.append("check|static|");
    else
      buf.append("check|combo|");
    
    buf.append(orig.substring(0, 1 + lastPipe));
    
    while(fst.hasMoreTokens()) {
      String nxt = fst.nextToken();
      int comma = nxt.indexOf(",");

      buf.append(nxt.substring(0, comma));
      buf.append(",BOOL,f");
      buf.append(nxt.substring(comma));
      buf.append(";");
    }
    
    return buf.toString();
  }
  
  private String getSearchIndicator(String param, Applet app) {
  
    // Only the single digit after "indicator" is read.
    int index = Integer.parseInt(param.substring(9, 10));
    int i = 1;
    
    //scan forward from the first indicator to the first empty entry
    while(i < index && app.getParameter("indicator" + i) != null)
      i++;
    
    // The indicator number minus the first missing indicator index, plus one, picks the search
    // entry. For example, with indicator2 missing, indicator4 maps to search3.
    int origInd = index - i + 1;
    
    String str = null;
    
    //walk the search entries, counting down to the one this indicator refers to
    for(int j = 1; (str = app.getParameter("search" + j)) != null; j++) {
      // If the search entries run out first, str is null and origInd stays positive, so null is
      // returned.
      if(--origInd == 0)
        break;
    }
    
    if(origInd != 0)
      return null;
    
    // The last field is the description and the field before it holds the values. For example,
    // p|v1;v2|d gives check|text|p|name,HASTEXT,f,NOTUSED,d,v1,v2.
    int lastPipe = str.lastIndexOf('|');
    String desc = str.substring(lastPipe + 1);
    
    int nextPipe = str.lastIndexOf('|', lastPipe - 1) + 1;
    String values = str.substring(nextPipe, lastPipe);
    
    StringBuffer buf = new StringBuffer();
    
    buf.append("check|text|");
    buf.append(str.substring(0, nextPipe));
    buf.append("name,HASTEXT,f,NOTUSED,");
    buf.append(desc);
    buf.append(",");
    buf.append(values.replace(';', ','));
    
    return buf.toString();
  }

  //insert the parameter name plus .fil as a field before the second-to-last field
  private String getFilter(String param, Applet app) {
  
    String ret = app.getParameter(param);
    
    if(ret == null)
      return ret;
    
    // ctr is just past the second-to-last bar. For example, filter1 with a|b|c gives
    // a|filter1.fil|b|c, and with a single bar ctr is 0.
    int ctr = ret.lastIndexOf('|', ret.lastIndexOf('|') - 1) + 1;
  
    return (ret.substring(0, ctr) + param + ".fil|" + ret.substring(ctr));  
  }
  
  
  
}
