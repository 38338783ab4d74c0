/*
 * Maps newer mo parameter names onto older tm.mo. names. Group names prefer their own parameter
 * and fall back to the older name, while cell names read only the older one.
 */
package unnamed;

import java.applet.Applet;

public class HCParser4_1 implements HCParserInterface {

  public String parse(String param, Object extraData, Applet app) {

  
    if(param.indexOf("tm.group.mo.") == 0) {
      String ret = app.getParameter(param);
      
      if(ret == null)
        return app.getParameter("tm.mo." + param.substring(12));
      else
        return ret;
    }
    if(param.indexOf("tm.cell.mo.") == 0)
      return app.getParameter("tm.mo." + param.substring(11));
    // Returns null without logging an unknown name.
    if(param.equals("tm.group.autogroup.min_size"))
      return null;
  
    System.err.println("requested unknown param to parse: " + param);

    return null;
  }
  

}
