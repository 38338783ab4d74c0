package unnamed;

import java.net.URL;

/**
 * Access to the loaded data tree, its value columns, color ranges and display state.
 */
public interface HCDataInterface
{
    /**
     * Gets a reference to the array of all leaves in the data tree
     */
    public NodeInterface[] getLeafArray();
    
    /**
     * Gets the layout root node (terminal root)
     */ 
    public NodeInterface getRoot();
    
    /**
     * gets the current display root (may be zoomed node)
     */
    public NodeInterface getDisplayRoot();

	/**
	 * gets the current layout level root.
     */
    public NodeInterface getZoomRoot();
    
    /**
     * Gets the current node
     */
    public NodeInterface getCurrentNode();
    
    /**
     * Looks a data type up by name alone.
     */
    public DataTypeInterface getDataType(String name);
    
    /**
     * Looks a data type up by a value name within the named group.
     */
    public DataTypeInterface getDataType(String valueName, String groupName);

    public int getValueIndex(String key);
    
    /** 
     * Returns the requested parameter
     */
    public Object getParam(Object paramKey);
    
    /**
     * Named applet parameter, as distinct from the keyed lookup of getParam.
     */
    public String getAppletParameter(String name);

    /** 
     * Gets the tracked leaves
     */
    public NodeInterface[] getTrackedLeaves();
    
    /**
     * Gets the list of value names supplied with the layout (no optionals included)
     **/
    public String[] getValueNames();
    
    /**
     * Gets the list of optionals in the order they appear in the value store
     */
    public String[] getOptionalNames();
    
    public String getNodeImagePath(Integer nodeID);
    
    /** 
     * Gets the document base
     */
    public java.net.URL getDocumentBase();       
    
    /**
     * Redraws the current layout. 'forceLayout' requests an immediate full
     * relayout and redraw.
     */
    public void redrawTreemap(boolean forceLayout);
    
    /**
     * gets the color map group extrema
     */
     public double[] getGroupColorRange();
     
     /**
      * gets one of the color ranges
      * @param isLogScaling whether log scaling is used
      */
     public double[] getColorRange(boolean isLogScaling);
     
     public long loadRealtimeData(double pollInterval, String realtimeUrl, 
                                    String column, DataLoader l, String fileHeaderBase, 
                                    boolean writeLocalFiles, char separatorChar);

     /**
      * Sets the status message.
      */
     public void setStatusMessage(String title, String message);

     /**
      * Returns a reference to the list of state variables
      */
     public Object[] getState();
     
     public FastHashtable getBlackboard();
}
