package unnamed;

/**
 * Interface of a Honeycomb applet.
 */

public interface HoneycombApplet
{

  /** The "Not Found" string. **/
  public static final String NOT_FOUND="Not Found";

  /**
   * @return (String) This applet's group
   */
  public String getGroup();

  /**
   * @return (String) This applet's ID
   */
  public String getID();

  /** Set the ID.
   *@param newID (String) The new ID of this applet
   */
  public void setID(final String newID);

  /**
   * Gets the started flag
   * @return returns the boolean value of if we have started or not
   */
  public boolean started();

  /**
   * Set the state based on the given state values.
   *@param objs (Object[]) a list of states
   */
  public String[] setState(final Object[] objs);

  /**
   * Encode the state into a group of objects.
   * @return (Object[]) Java objects containing the state of an object
   */
  public Object[] getState();

  /**
   * Resize the applet to match the specified dimensions.
   *@param width (int) The new width
   *@param height (int) The new height
   */
  public void resizeApplet(final int width, final int height);
}
