package unnamed;

/**
 * An applet of the page (treemap or control panel) as the state SAE finds it among its applets
 * (getAppletContext().getApplets()): HoneycombApplet's members and the applet's name.
 */
public interface HoneycombLoader extends HoneycombApplet
{
  /**
   * @return (String) The applet's name (Component.getName), used in log lines
   */
  public String getName();
}
