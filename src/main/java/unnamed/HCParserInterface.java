package unnamed;

import java.applet.Applet;

/**
	* Interface for classes which parse Honeycomb parameters, and optionally
	* change them, into a form usable by a newer version of Honeycomb.
	*/
public interface HCParserInterface {
  
  /**
    * Parses a Honeycomb parameter name and returns a modified value.
    *
    * @param param HTML parameter name
    * @param extraData extra data, context-dependent
    * @param app <code>Applet</code> who has this parameter
    * @return new value for the parameter
    */
  public String parse(String param, Object extraData, Applet app);

}
