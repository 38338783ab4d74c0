package unnamed;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

import welvetro.BasicWelveTro;

import sybedex.MouseOverLayout;

import postoffice.AppletMessageEvent;
import postoffice.BlackboardMessage;
import postoffice.ChangeCategoryMessage;
import postoffice.FieldInitializedMessage;
import postoffice.FilterMessage;
import postoffice.HCStateMessage;
import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.MenuActionMessage;
import postoffice.MouseOverStateMessage;
import postoffice.NotifyMessage;
import postoffice.PopupNoteMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;
import postoffice.TrackingMessage;

public class FieldApplet extends Applet implements HoneycombLoader, HCDataInterface {

    public boolean DEBUG=false;
    private boolean initDimOk=true; 
    private boolean appletDimFromParams=false;

    /**
     * Set to false when the applet has to be resized to 'appletDim'
     * once initialization is done.
     */
    public void setInitDimOk(boolean b) { 
	initDimOk=b; 
	System.out.println("FieldApplet: setting init dim Ok to "+b);
    }


    private static final int subscribeCode=-218103808;
    FastHashtable properties=new FastHashtable();    // user parameters
    FastHashtable blackboard=new FastHashtable();    // user data
    FastHashtable imageCache=new FastHashtable();     // maps image names to Images

    TreeMapGenerator dataSet;
    HoneycombCanvas treemapView;
    
    Dimension appletDim;

    private boolean computationalAttributesDirty=false;
    private boolean stateRestoring=false;
    private boolean running=false;
    public DataLoader loader;
    private MediaTracker mediaTracker;
    private boolean macOs;
    private int[] versionSpec; // version spec specification in effect

    private static final int imageTrackerId=1;

    /**
     * Post office info
     */ 
    private String postGroup="$#*!";
    private String appletId="FieldApplet";

    /**
     * Filters used to determine if a full update is needed after PO messages are posted
     */ 
    private String[] redrawFilters;

    /**
     * Stores status messages set by calls to setStatusMessage.
     * Array located at index 0 is the message instance
     * Array located at index 1 is the string to be displayed
     */ 
    private FastVector statusMessages = new FastVector(10,10);

    private boolean initialState=false;

    private boolean highlightLastSelected=false;
    
    public DataLoader NewDataPresent;
    
    
    public boolean lastLoadCompleted = true;
    
    static final int MODE_TWO = 2;
    static final int MODE_FIVE = 5;
    static final int MODE_FOUR = 4;

    /*************************************************************
     *
     * GROUP, AppletID, ID, STARTED, et. al.
     *
     *************************************************************/

    /**
     * Return a group name for this instance
     * @return The group name for this instance
     */ 
    public String getGroup(){
	return postGroup;
    }
    
    /**
     * Get the instance ID for this specific instance.
     * @return The instance ID for this specific instance
     */ 
    public String getID(){
	return appletId;
    }

    /**
     * Allows the parent to set this applet's ID.
     * @param id New applet's ID
     */ 
    public void setID(String id){
	appletId = id;
    }
    
    /**
     * Returns whether this instance has called its start method.
     * @return boolean True if this instance has called its start method, false otherwise
     */ 
    public boolean started(){
	return running;
    }

    public void resizeApplet(int w, int h) {
	System.out.println("FieldApplet.resizeApplet: dim "+
			   w+"x"+h+" getSize=("+getSize()+")");
	// Before start the size is only recorded. initFromParams then resizes once at the end of init.
	if (!running) {
	    appletDim=new Dimension(w,h);
	    setInitDimOk(false);
	    return;
	}
	
	Dimension d=getSize();
	if (d.width==w && d.height==h) return;

	// Clearing running for the rebuild stops imageStripUpdated from redrawing meanwhile. The flag
	// is set back even if the rebuild throws.
	running=false;
	try {
	    // fix group structure rect grid index 
	    RectGridIndex gridIndex;
	    // The group label grid index is replaced only when group labels are enabled, which is when
	    // initGroupOptions stored one.
	    if ((gridIndex = (RectGridIndex) properties.get(Statics.CODE_375))!=null) {
		gridIndex = new RectGridIndex(50,w,h,0,0);
		properties.put(Statics.CODE_375,gridIndex);
	    }
	    Dimension newDim = new Dimension(w,h);
	    GroupNode root = buildTreemap(newDim);
	    treemapView.updateSize(newDim,mediaTracker);
	    treemapView.reshape(0,0,newDim.width,newDim.height);
	    treemapView.showGroup(root);  

	    setSize(newDim);
	    treemapView.repaint();
	} 
	catch (Exception e) {
	    System.err.println("ERROR resizing: "+e);
	}
	running=true;

    }
    
    /**
     * Restores a Honeycomb to a specific state.
     *
     * @param state Object[] holding either a single state keyword, or the following:
     * <ul> 
     * <li>String containing zoom path specified with '|' as a delimiter</li>
     * <li>String[] containing UIDs of tracked cells</li>
     * <li>String containing the uid of the cell last selected</li>
     * </ul>
     *
     * @return array of error strings, cell 0 is zoom error, cell 1 is selection error
     */ 
    public String[] setState(Object[] state){
	   
	//default return values
	String[] results = new String[]{
	    null, 
	    null
	}; 

	resetComputationalAttributes();
	// A single-element state is a keyword. "start_state" and "initial_state" only mark a restore
	// as pending, which suppresses redraws until the full state arrives. Any other keyword cancels
	// the pending restore and shows the root.
	if (state.length==1) {
	    if ("start_state".equals(state[0])) {
		stateRestoring=true;
	    } else if ("initial_state".equals(state[0])) {
		stateRestoring=true;
		initialState=true;
	    } else {
		stateRestoring=false;
		
		try {
		    notifyIfDirty(false);
		    treemapView.showGroup(dataSet.root);  
		    HCUpdateMessage mp=new HCUpdateMessage(this,
							   treemapView.currentNode.leafCount,
							   dataSet.leaves.length);
		    mp.setApplyStateFlag(2);
		    sendPOmessage(mp);
		} catch (Exception e) { }
		treemapView.repaint();
	    }
	    return results;
	}
 
	// extract state parameters

	String pathStr = (String)state[0];
	String[] trackedCells = (String[])state[1];

       	//restore tracked cells
	try{
	    results[1] = treemapView.restoreTracked(trackedCells, dataSet.leaves,
						    getValueIndex(Statics.cachedDescription));
	}
	catch(Exception e) {
	    System.err.println("ERROR setting state in applet "+this+" - "+e);
	    results[1] = "Error setting tracked cells";
	}
	
	// This property must hold a Boolean; initCellOptions always stores one.
	highlightLastSelected = ((Boolean)properties.get(Statics.CODE_408)).booleanValue();

	//restore last selected cell
	if(highlightLastSelected)
	{
	    // The third element holds the last selected cell's UID value. The string "-1" means no
	    // selection.
	    String lastCellID = (String)state[2];
	    if(lastCellID !=null && !lastCellID.equals(String.valueOf(-1)) )
	    {
		try{
		    results[1] = treemapView.restoreSelected(lastCellID,  
							     dataSet.leaves, 
							     getValueIndex(Statics.cachedDescription));
		}catch(Exception e){
		    System.err.println("ERROR setting state in applet "+this+" - "+e);
		    results[1] = "Error highlighting last selected cell";
		}
	    }
	}
	

	//apply state
	stateRestoring=false;

	try {
	    notifyIfDirty(false);

	    GroupNode root = buildTreemap(getSize());

	    GroupNode targetSelectNode = null;
	    // Each '|' token builds a probe node holding only a TITLE, chained to the previous probe
	    // as its parent, so findGroup matches the whole path from the top. For example "All|Tech|"
	    // probes "All", then "Tech" under "All".
	    if (pathStr!=null && !pathStr.trim().equals("")) {
		FastStringTokenizer pathTokenizer = new FastStringTokenizer(pathStr,"|");
		GroupNode node=null;
		int pathDepth=0;
		while(pathTokenizer.hasMoreTokens()) {
		    FastHashtable map =  new FastHashtable(1);
		    map.put("TITLE", pathTokenizer.nextToken());
		    GroupNode groupNode = new GroupNode(dataSet,map,null,null,
							null,null,-1,-1,null,
							null,-1,-1,null,-1,
							null,null);
		    groupNode.parent = node;
		    node = groupNode;
		    pathDepth++;
		    if(pathDepth==1) {
			// The first path element becomes the display target unless a deeper step below
			// replaces it.
			targetSelectNode = groupNode;
		    }
		    
		    GroupNode ent = dataSet.findGroup(groupNode);

		    // A step that is not a known group is looked up by title among its parent's children.
		    // If the parent itself is unknown, the zoom stops with an error in results[0].
		    if (ent==null) {
			GroupNode parent=dataSet.findGroup(groupNode.parent);
			if (parent!=null) {
			    NodeInterface[] children=parent.getChildren();
			    for(int i=0;i<children.length;i++) {
				if (groupNode.getData("TITLE").
				    equals(children[i].getData("TITLE"))) {
				    treemapView.zoomStack.push(parent);
				    treemapView.targetNode = (GroupNode) children[i];
				    node = (GroupNode) children[i];
				    break;
				}
			    }
			} else {
			    results[0]="Unable to find group '"+pathStr+"' to zoom to";
			    break;
			}
		    } else {
			// When the found group's title differs from the first path element, that element is
			// taken as the grouping name. Zoom is reset, computed attributes are recomputed, and
			// the tree is rebuilt; its root becomes the target.
			if (!ent.getData("TITLE").equals(targetSelectNode.getData("TITLE"))) {
			    properties.put(Statics.CODE_302, targetSelectNode.getData("TITLE"));
			    
			    //apply size and color will clear the computational attributes from the nodes.
			    treemapView.resetZoom();
			    resetComputationalAttributes();
			    notifyIfDirty(false);
			    
			    
			    targetSelectNode = buildTreemap(getSize());
			    node = targetSelectNode;
			} else {
			    treemapView.zoomStack.push(ent);
			    treemapView.targetNode = ent;
			    node = ent;
			}
		    }
		}
	    }
	    
	    if(targetSelectNode!=null) {
		// A target with the root's title shows the freshly built root rather than the probe node.
		if(targetSelectNode.getData("TITLE").equals(root.getData("TITLE"))) {
		    treemapView.showGroup(root);
		} else {
		    treemapView.showGroup(targetSelectNode);
		}
	    }
	    else {
		treemapView.showGroup(root);
	    }
	       
	    HCUpdateMessage mp=new HCUpdateMessage(this,
						   treemapView.currentNode.leafCount,
						   dataSet.leaves.length);
	    // Apply-state flag 1 is sent once, for the first restore after an "initial_state" request.
	    // Every later restore sends 2.
	    if (initialState) {
		mp.setApplyStateFlag(1);
		initialState=false;
	    } else {
		mp.setApplyStateFlag(2);
	    }
	    sendPOmessage(mp);
	       
	    treemapView.repaint();
     	} 
	catch (Exception e) {
	    System.err.println("ERROR setting state in applet "+this+" - "+e);
	    results[0]="Error zooming to group "+pathStr;
	}

	return results;
     }//end setState
   
    /**
     * @return Object[] containing the following data:
     * 
     * <ul> 
     * <li>String containing zoom path with a '|' delimiter</li>
     * <li>String[] containing UIDs of tracked cells</li>
     * <li>String containing the size spec in effect</li>
     * <li>String containing the color in effect</li>
     * <li>String containing the uid of the last selected cell</li>
     * </ul>
     */ 
    public Object[] getState(){
	//package up the data to return
	Object[] state = new Object[5];

	String targetTitle = "";
	NodeInterface tgtNode = getDisplayRoot();
	// A displayed node with no leaves is replaced by its parent, so the saved path points at a
	// group that has cells.
	if (tgtNode.getLeafCount()==0) tgtNode=tgtNode.getParent();
	while (tgtNode != null){
	    // The path is built from the node up to the root with a trailing '|'. For example root
	    // "All" and child "Tech" give "All|Tech|".
	    targetTitle = tgtNode.getData("TITLE") + "|" + targetTitle;
	    tgtNode = tgtNode.getParent();
	}
	state[0] = targetTitle;

	// Without a UID attribute, tracked cells and the last selected cell cannot be identified, so
	// both are saved as null.
	if (Statics.cachedDescription!=null) {
	    NodeInterface[] cells = getTrackedLeaves();
	    String[] trackedCells = new String[cells.length];
	    int cdIdx = getValueIndex(Statics.cachedDescription);
	    for(int i=0; i < cells.length; i++) {
		// Each tracked cell is saved as its UID value plus a marker: ",CI" when tracked by color
		// and image, ",C" by color only, otherwise ",I". For example "42.0,C".
		trackedCells[i] = Double.toString(cells[i].getValue(cdIdx));
		if (cells[i].getData("_TRACK_COL")!=null && 
		    cells[i].getData("_TRACK_IMG")!=null) {
		    trackedCells[i] += ",CI";
		} else if (cells[i].getData("_TRACK_COL")!=null) {
		    trackedCells[i] += ",C";
		} else {
		    trackedCells[i] += ",I";
		}
		    
	    }
	    state[1] = trackedCells;
	    
	    // state[4] holds the last selected node
	    highlightLastSelected =((Boolean)properties.get(Statics.CODE_408)).booleanValue();
	    if(highlightLastSelected)
	    {
		if(getPreviousNode()!=null && !getPreviousNode().isGroup())
		    state[4] = Double.toString(
					       getPreviousNode().getValue(
									  getValueIndex(Statics.cachedDescription) ) );
		else
		    state[4] = null;
	    }
	    else
		state[4] = null;
	}
	else {
	    state[1] = null;
	    state[4] = null;
	}

	state[2] = properties.get(Statics.CODE_303);
	state[3] = properties.get(Statics.CODE_304);

	return state;
    }
    
    /*************************************************
     * 
     * APPLET INFO, STANDARD API
     *************************************************/
    
    /**
     * @return A string with copyright information about the applet.
     */
    public java.lang.String getAppletInfo(){
	return "Copyright (c) 2001, Sample Works, Inc., code by Alex Doe.";
    }

    /*************************************************
     * 
     * BLACKBOARD FUNCTIONS
     *************************************************/
    
    /**
     * @return Object containing the applet's blackboard.
     */
    public FastHashtable getBlackboard(){
	//getBlackboard's never blocks.
	return blackboard;
    }
    
    /*************************************************
     * 
     * STATUS BAR FUNCTIONS
     *************************************************/

    public void setStatusMessage(String msgTarget, String msgString){
	StringBuffer sbResult = new StringBuffer("Honeycomb Status:  ");
 	for(int i=0; i < statusMessages.size(); i++) {
	    String[] temp = (String[])statusMessages.elementAt(i);
	    // Targets are matched by reference, not by equals(). A caller must pass the same String
	    // instance each time to update or remove its own entry.
	    if(temp[0] == msgTarget) {
		// Nulling the target marks it as found, so the append step below does not add a second
		// entry for it.
		msgTarget = null;
		if(msgString == null) {
		    statusMessages.removeElementAt(i);
		}
		else {
		    temp[1] = msgString;
		}
		// After a removal this index holds the next entry. After an update it holds the same
		// entry, which no longer matches because msgTarget is null, so its new text is appended on
		// the revisit.
		i--; //revisit this index, it now holds the next or the updated entry
	    }
	    else {
		sbResult.append(temp[1]);
		sbResult.append("     ");
	    }
	}

	// A null message for a target that has no entry adds nothing. A null message only ever removes
	// an entry.
	if(msgTarget != null && msgString != null) {
	    String[] entry = new String[]{
		msgTarget, 
		msgString
	    };
	    statusMessages.addElement(entry);
	    sbResult.append(entry[1]);
	}

	// The prefix "Honeycomb Status:  " is 19 characters long. A length of exactly 19 therefore
	// means no message text was appended, and the status bar is cleared instead of showing a bare
	// prefix.
	if (sbResult.length()==19) {
	    showStatus("");
	} else {
	    showStatus(sbResult.toString());
	}
    }
    
    
    /*************************************************
     * 
     * TRACKED CELLS FUNCTIONS
     *************************************************/
    
    public void addTrackedCell(DataNode nd){
	//need to synchronize since adding/removing tracked cells can occur
	//simultaneously
	synchronized(treemapView.trackedCells){
	    treemapView.trackedCells.addElement(nd);
	}
    }
    

    public void removeTrackedCell(DataNode nd){
	synchronized(treemapView.trackedCells){
	    treemapView.trackedCells.removeElement(nd);
	}
    }

    /**
     * Schedules a recomputation of max and min values and 
     * adjusts color range accordingly.
     */
    public synchronized void resetComputationalAttributes() {
	computationalAttributesDirty=true;
    }

    /**
     * Called when the image strip has gotten an image;
     * updates the cells if a cell image is in use.
     */ 
    public void imageStripUpdated() {
	if(blackboard.get("CELL_IMAGE")!=null && running) {
	    try {
		treemapView.updateColors();
		treemapView.repaint();
	    } catch (Exception e) { }
	}
    }

    /**
     * Immediately recompute the TM layout, or only the colors when
     * no redraw filter requires a new layout.
     */
    public void redrawTreemap(boolean redrawLayout) {
	try {
	    // check if updated filters match any redrawing filters
	    int fm=0; // level of filter match
	    // fm is computed only when neither earlier condition holds. Level 2 means a value filter
	    // matched and needs a new layout; level 1 means an indicator matched and needs colors
	    // only.
	    if (redrawLayout || 
		redrawFilters==null || 
		(fm=findFilterMatchLevel())>0) {
		notifyIfDirty(false);
		
		if (redrawLayout || redrawFilters==null || fm==2) {
		    GroupNode rec = buildTreemap(getSize());
		    treemapView.showGroup(rec);  
		} else {
		    treemapView.updateColors();
		}
		
		
		sendPOmessage(new HCUpdateMessage(this,treemapView.currentNode.leafCount,
						  dataSet.leaves.length));
		treemapView.repaint();
	    }
	}
	catch (Exception e) {
	    System.err.println("ERROR: applying filter: "+e);
	}
    }
    
    
    
    /*************************************************
     * 
     * RETRIEVE ATTRIBUTE FUNCTIONS
     *************************************************/

    public NodeInterface[] getLeafArray() {
	return dataSet.leaves;
    }

    public NodeInterface getRoot(){
	return dataSet.root;
    }
    
    public NodeInterface getDisplayRoot(){
	if(treemapView != null)
	    return treemapView.currentNode;
	else
	    return null;
    }
    
    public NodeInterface getZoomRoot(){
	if(treemapView != null)
	    return treemapView.targetNode;
	else
	    return null;
    }
    
    public double[] getGroupColorRange(){
	if(dataSet.aggregationMode == 0){
	    return (double[])getDisplayRoot().getData("_GP_COLOR_RANGE_");
	} else {
	    return dataSet.getGroupValueRange();
	}
    }
    
    public double[] getColorRange(boolean groupView) {
	// When colors come from the layout and aggregation is on, the range for the last drawn depth
	// is used.
	if (treemapView.renderer.colorFromLayout && dataSet.aggregationMode!=0) {
	    return (double[]) dataSet.levelRanges.elementAt(treemapView.renderer.lastDepth);
	} else if(groupView)
	    return (double[])getDisplayRoot().getData("_COLOR_RANGE_");
	else
	    return dataSet.getColorRange();
    }
    
    public double[] getMinMaxRanges(String colorFunction) {
	return dataSet.getRange(colorFunction);
    }

    public NodeInterface getCurrentNode() {
	return treemapView.hoverNode;
    }

    public NodeInterface getPreviousNode() {
	return treemapView.selectedNode;
    }

    
    /**
     * Return the property object for 'code'
     * @return The parameter object, null if nonexistant.
     */ 
    public Object getParam(Object code){
	
	return properties.get(code);
    }
    
    /**
     * Return a String object which contains the value of the specified property
     * @return String - The value of the specified property or null
     */ 
    public String getAppletParameter(String code){
	return getParameter(code);
    }
    
    /**
     * Retrieves a list of the value attribute names.
     * 
     * @return String[] containing the value attribute names.
     */
    public String[] getValueNames() {
	int types[]={0,2};
	return dataSet.getAttributeNames(null,types);
    }

    /**
     * Returns a list of the optional attribute names.
     * 
     * @return String[] containing the optional attribute names.
     */
    public String[] getOptionalNames() {
	int types[]={1,3,4};
	return dataSet.getAttributeNames(null,types);
    }
    
    /**
     * retrieves an array of the tracked cells
     * 
     * @return NodeInterface[] an array containing the tracked cells
     */
    public NodeInterface[] getTrackedLeaves(){
	synchronized(treemapView.trackedCells) {
	    // The copy is made under the same lock as add and remove, so callers get an array that
	    // later changes do not affect.
	    NodeInterface[] ndArray = new NodeInterface[treemapView.trackedCells.size()];
	    treemapView.trackedCells.copyInto(ndArray);
	    return ndArray;
	}
    }

    
    /**
     * Return the image strip's name for this image number.
     */ 
    public String getNodeImagePath(Integer imgNum) {
	ImageStrip imgStrip = (ImageStrip) properties.get(Statics.MO_IMG_STRIP);
	if (imgStrip==null) return null;
	return imgStrip.getName(imgNum);
    }

    
    /**
     * Return the index of the data attribute 'valueName'.
     * The index can be used for indexing into the data array
     * of a value attribute of any leaf.
     */ 
    public int getValueIndex(String valueName) {
	return dataSet.getAttributeIndex(valueName,null);
    }

    /**
     * Return the data attribute instance matching
     * 'attributeName'.
     */ 
    public DataTypeInterface getDataType(String attributeName) {
	return getDataType(attributeName,null);
    }

    public DataTypeInterface getDataType(String attributeName,String optionalGroup) {
	return dataSet.getAttribute(attributeName,optionalGroup);
    }

    /**
     * Runs the active menu action whose class name precedes 'idx' in
     * 'className'; the rest of the string is passed to the action.
     */
    public String handleActiveMenuAction(
					 String className, 
					 int idx,	
					 String[] strings,
					 DataNode hcDataNode,
					 GroupNode hcGroupNode
	) throws ParseException {
	// For example "pkg.Action:open" with idx 10 loads "pkg.Action" and passes "open" to apply.
	// Instances are cached in properties under the class name.
	String parameters = className.substring(0,idx);
	className = className.substring(idx+1);
	ActiveMenuAction action = (ActiveMenuAction)properties.get(parameters);
	if(action == null){
	    try{
		//parameters is actually the class name
		action = (ActiveMenuAction)Statics.forName(parameters).newInstance();
		properties.put(parameters,action);
	    }
	    catch(Exception e){
		throw new ParseException("can't load class: "+parameters,0);
	    }
	}
	
	return action.apply(className,strings,this);
	
    }
    
    /*************************************************
     * 
     * APPLET STANDARD API
     *************************************************/   
    
    
    /**
     * To init, we parse the parameters, create the treemap view, and read 
     * the data. 
     * 
     * This is the first method called in the life cycle of an applet. 
     * @see java.applet.Applet#init()
     */
    public void init(){
	System.out.println("getSize() returns: "+getSize());
	// read width/height if supplied, so we can layout the treemap
	// as soon as we get data
	int w=-1,h=-1;
	String s=getParameter("applet.width");
	// A non-numeric width or height is ignored, as in SupportApplet.
	try {
	    if (s!=null) w=Integer.parseInt(s);
	} catch (NumberFormatException e) {}
	s=getParameter("applet.height");
	try {
	    if (s!=null) h=Integer.parseInt(s);
	} catch (NumberFormatException e) {}
	if (w>0 && h>0) {
	    System.out.println("Using applet dim from params: applet.width = "+w+" applet.height = "+h);
	    appletDim=new Dimension(w,h);
	    appletDimFromParams=true;
	}

	if (appletDim==null) {
	    // only call this if we dont have w/h above
	    appletDim=getSize();
	}
	System.out.println("Honeycomb build version: 5-2-0010-Beta4");
	System.out.println("FieldApplet.init: applet_dim w = "+appletDim.width+" h = "+appletDim.height);

	//get group for the post office
	String lGroup=getParameter("applet.group");
	if(lGroup!=null){	
	    postGroup = lGroup;
	}

	//retrieve the version specification
	versionSpec = ParserRegistry.parseVersion(getParameter("HCVersion"));

	String applet_name = getParameter("loader.applet_name");
	if (applet_name==null) applet_name="Field Applet";


	//parse parameters
	System.out.println(applet_name + ": parsing parameters for v"+
			   ParserRegistry.toString(versionSpec)+" spec");
	try {
	    initFromParams();
	    // No update is posted when nothing was displayed, for example when setup failed before
	    // showGroup.
	    if(treemapView.currentNode == null) return;
	    HCUpdateMessage mp=new HCUpdateMessage(this,
						   treemapView.currentNode.leafCount,
						   dataSet.leaves.length);
	    sendPOmessage(mp);
 	} catch (Exception e) {
 	    System.err.println("\n\n--- Cannot start Honeycomb due to errors ---");
 	}
    }

    /** 
     * See if running
     */ 
    public boolean running(){
	return running;    
    }   

    /**
     * At the start method, we start the threads on the images.
     *
     * This is called shortly after the init method.   
     * Also if the user moves back to this page 
     * after having left, start is called again, but init is not called again.
     * @see java.applet.Applet#start()
     */
    public void start() {
	System.out.println("FieldApplet start: "+this);
	//ensure images have loaded before drawing
	try {mediaTracker.waitForID(imageTrackerId);
        // Waiting on tracker ID 1 lets the images requested during init load before the first
        // paint. The cached ones are then removed from the tracker so later waits on that ID do
        // not include them.
        Enumeration images = imageCache.keys();
        while(images.hasMoreElements()) {
	    Image img = (Image) imageCache.get(images.nextElement());
	    mediaTracker.removeImage(img,imageTrackerId);
	}	
	} catch (InterruptedException ie) {}
	// The view is resumed only after a stop, not when start follows start.
	if(!running) {
	    treemapView.resume();
	}
	running = true;
	// Pictures that finished loading while the applet was not running are drawn now.
	imageStripUpdated();
	treemapView.repaint();
	PostOffice.subscribe(this,subscribeCode,postGroup);
    }
    
    /**
     * The stop method is called when we go off of this page. 
     * 
     * @see java.applet.Applet#stop()
     */
    public void stop() {
	running = false;
	treemapView.suspend();
	// Flushing frees the cached images' pixel data; they are reloaded from their source when drawn
	// again. Unsubscribing stops message delivery while the page is hidden.
	flushImages();
	PostOffice.unsubscribe(this);
    }
    
    /**
     * If the page containing the applet is destroyed, the destroy method will be called.
     * Releases the caches, the data set and the view.
     * 
     * @see java.applet.Applet#destroy()
     */
    public void destroy(){
	
	running = false;
	if(imageCache != null)
	    imageCache.clear();
	// clear the image strip
	ImageStrip imgStrip = (ImageStrip) properties.get(Statics.MO_IMG_STRIP);
	if (imgStrip!=null) imgStrip.reset();

	if(dataSet != null)
	    dataSet.release();
	if (treemapView!=null) treemapView.destroy();
 	if(properties != null)
 	    properties.clear();
	// After destroy the view and properties are null, so start and the message handlers cannot run
	// on this instance again.
	treemapView=null;
	loader=null;
	dataSet=null;
	properties=null;

	//clean up awt hierarchy
	removeAll();

	System.runFinalization();
	System.gc();

	System.out.println("FieldApplet destroyed: "+this);
    }

    /**
     * All drawing is done by the treemap canvas child. An empty update also keeps AWT from
     * clearing the applet area first.
     */
    public void paint(Graphics g) {
	
    }
    
    public void update(Graphics g) {
	
    }

    
    /**
     * sends a post office message to the applet's group
     * @param mp The message being posted
     */
    public void sendPOmessage(HoneycombAppletMessage mp){
	
	if(mp != null)
	    PostOffice.post(mp,postGroup);
    }
    
    /**
     * receives a post office message for this applet
     * @hc.exception Exception if a problem occurs when receiving the message
     * @hc.param mp The message received
     */
    public void receivePOmessage(HoneycombAppletMessage mp)
	throws Exception
    {

	if (DEBUG) System.out.println("message to " + this + ": " + mp);

	HoneycombAppletMessage[] mps=new HoneycombAppletMessage[1];
	mps[0]=mp;
	receivePOmessages(mps);
    }
    
    public void receivePOmessages(HoneycombAppletMessage[] mps) {
	try {
	    boolean rebuild=false,recolor=false;
	    for (int i=0;i<mps.length;i++) {
		// The per-message flags start from the values accumulated so far, so once any message asks
		// for a recolor or rebuild, that request is never dropped. The whole batch is redrawn once
		// after the loop.
		boolean updateSub = recolor, rebuildSub = rebuild;

		//set categories being colored and sized
		if(mps[i] instanceof ChangeCategoryMessage){

		    //change group
		    String group = ((ChangeCategoryMessage)mps[i]).groupName;
		    if(group!=null && !group.equals(properties.get(Statics.CODE_302))) {
			//set group
			properties.put(Statics.CODE_302,group);
			//recompute the tree
			updateSub=true;
			rebuildSub = true;
			
			treemapView.resetZoom();
			resetComputationalAttributes();
			if (DEBUG) System.out.println("changed group to:" + group);
		    }
		    
		    //change sizing
		    String sizeSpecs = ((ChangeCategoryMessage)mps[i]).sizeName;
		    if(sizeSpecs!=null && !sizeSpecs.equals(properties.get(Statics.CODE_303))) {
			applySizeSpec(sizeSpecs);
			updateSub = true;
			rebuildSub = true;
			resetComputationalAttributes();
			if (DEBUG) System.out.println("changed size to:" + sizeSpecs);
		    }

		    //change coloring
		    String colorSpecs = ((ChangeCategoryMessage)mps[i]).colorName;
		    if(colorSpecs!=null) {
			// Bit 4 of the message code selects the cell color and bit 0x10 the group color. A
			// cell color change wins when both are set. Bit 8 below enables the cell text change
			// independently.
			if((mps[i].messageCode&4) != 0 &&
			   !colorSpecs.equals(properties.get(Statics.CODE_304))) {
			    updateSub = true;
			    applyColorSpec(colorSpecs,false,
					   ((ChangeCategoryMessage)mps[i]).colorblind,
					   ((ChangeCategoryMessage)mps[i]).enum_,
					   ((ChangeCategoryMessage)mps[i]).override,
					   ((ChangeCategoryMessage)mps[i]).color_pts);
			    dataSet.updateFromParams(properties);
			    if (DEBUG) System.out.println("changed color to:" + colorSpecs);
			} else if((mps[i].messageCode&0x10) != 0 &&
				  !colorSpecs.equals(properties.get(Statics.CODE_405))) {
			    updateSub = true;
			    applyColorSpec(colorSpecs,true,
					   ((ChangeCategoryMessage)mps[i]).colorblind,
					   ((ChangeCategoryMessage)mps[i]).enum_,
					   ((ChangeCategoryMessage)mps[i]).override,
					   ((ChangeCategoryMessage)mps[i]).color_pts);
			    dataSet.updateFromParams(properties);
			    if (DEBUG) System.out.println("changed group color to:" + colorSpecs);
			} 
		    }
		    
		    //change cell text
		    if((mps[i].messageCode & 8)!=0){
			String s = ((ChangeCategoryMessage)mps[i]).celltextName;
			updateSub |= applyCellText(s);
			if (DEBUG) System.out.println("changed celltext to:" + s);
		    }
		    

		    ///////////////////
		    //nonCellEffecting
		    ///////////////////
		} else if(mps[i] instanceof MenuActionMessage) {
		    properties.put(Statics.CODE_389,((MenuActionMessage)mps[i]).action);
		    if (DEBUG) System.out.println("changed one-click to:" + ((MenuActionMessage)mps[i]).action);
		}
		else if(mps[i] instanceof MouseOverStateMessage) {
		    // A true state selects the default mouse-over mode, false selects on-click.
		    treemapView.mode = (((MouseOverStateMessage) mps[i]).state) ? 
			HoneycombCanvas.MODE_DEFAULT : HoneycombCanvas.MODE_CLICK;
		    if (DEBUG) System.out.println("MouseOverActive state set to:" + treemapView.mode);
		}
		else if(mps[i] instanceof PopupNoteMessage){
		    updateSub=true;

		    PopupNoteMessage notes = (PopupNoteMessage)mps[i];
		    FastVector filters = (FastVector)properties.get(Statics.CODE_395);
		    FilterEntry newEntry = new FilterEntry(	notes.id,
								notes.appletID + notes.SAEname,
								(FilterInterface)notes.filterObject,
								notes.item);
		    
		    if (newEntry.filter!=null) {
			newEntry.filter.setEnumerationValues(this);
			String[] names = newEntry.filter.getCompareValues();
			if (names==null) {
			    newEntry.indices=null;
			} else {
			    newEntry.indices=new int[names.length];
			    for (int j=0;j<names.length;j++) {
				DataType a = dataSet.getAttribute(names[j],null);
				// An unknown attribute name gets index -1.
				newEntry.indices[j]=(a==null? (-1) : a.valueStoreIndex);
			    }
			}
		    }

		    //remove any deactivated filters
		    for(int n = 0; newEntry != null && n < filters.size(); n++) {
			FilterEntry e = (FilterEntry)filters.elementAt(n);
			// A popup note is identified by id plus applet ID and SAE name. A null filter removes
			// the existing entry and any other filter replaces it in place. Clearing newEntry
			// keeps it from also being appended and ends the loop.
			if(e.id == newEntry.id && e.name.equals(newEntry.name)) {
			    if(newEntry.filter == null)
				filters.removeElementAt(n--);
			    else
				filters.setElementAt(newEntry,n);
			    newEntry = null; //indicate that no new filter must be added
			}
			
		    }
		    //add new filter
		    if(newEntry != null && newEntry.filter != null) {
			filters.addElement(newEntry);
		    }
		    if (DEBUG) System.out.println("changed popup notes");
		}
		else if(mps[i] instanceof SetIndicatorMessage) {
		    // SetIndicatorMessage is passed where a FilterMessage is expected, so it is a
		    // FilterMessage subtype. This branch must stay before the FilterMessage branch, or
		    // indicators would be stored as value filters.
		    updateSub |= updateFilters(true, (SetIndicatorMessage) mps[i],
					       (FastHashtable) properties.get(Statics.CODE_307));
		    if (DEBUG) {
			String me = ((FilterMessage) mps[i]).group;
			if (((FilterMessage) mps[i]).item!=null) me+="."+(((FilterMessage) mps[i]).item);
			String mes = me+": ";
			Object os = ((FilterMessage) mps[i]).filterObject;
			if (os instanceof BasicFilter[]) {
			    for (int j=0;j<((BasicFilter[]) os).length;j++) {
				mes+=((BasicFilter[]) os)[j]+" ; ";
			    }
			}
			System.out.println("changed indicators for "+mes);
		    }
		}
		else if(mps[i] instanceof FilterMessage) {
		    updateSub |= updateFilters(false, (FilterMessage) mps[i],
					       (FastHashtable) properties.get(Statics.CODE_306));
		    rebuildSub = true;
		    resetComputationalAttributes();
		    if (DEBUG) {
			String me = ((FilterMessage) mps[i]).group;
			if (((FilterMessage) mps[i]).item!=null) me+="."+(((FilterMessage) mps[i]).item);
			String mes = me+": ";
			Object os = ((FilterMessage) mps[i]).filterObject;
			if (os instanceof FilterInterface[]) {
			    for (int j=0;j<((FilterInterface[]) os).length;j++) {
				mes+=((FilterInterface[]) os)[j]+" ; ";
			    }
			}
			System.out.println("changed filters for "+mes);
		    }
		}
		else if(mps[i] instanceof BlackboardMessage) {
		    Object[][] entries = ((BlackboardMessage)mps[i]).data;
		    try{
			if (DEBUG) System.out.print("add to blackboard: ");
			for(int y = 0; y < entries.length; y++){
			    // Entries are [key, value] pairs. A malformed entry stops the remaining ones, but
			    // the tree is still rebuilt for those already stored.
			    blackboard.put(entries[y][0],entries[y][1]);
			    if (DEBUG) System.out.print(""+entries[y][0]+":"+entries[y][1]+", ");
			}
		    }
		    catch(Exception e){
			System.out.println("\nERROR: bad blackboard message");
		    }
		    resetComputationalAttributes();
		    updateSub=true;
		    rebuildSub=true;
		} else if (mps[i] instanceof TrackingMessage && ((TrackingMessage)mps[i]).getMessageCode()==-1879048192) {
		    if (((TrackingMessage)mps[i]).b_all){
			treemapView.untrackAll();
		    } else {
			treemapView.untrackVisible();
		    }
		    updateSub=true;
		}

		//this is used by notify to determine if a filter needs to
		//force a redraw for all changes
		rebuild = rebuild || rebuildSub;
		recolor = recolor || updateSub;
	    }

	    if (recolor) {
		// While a state restore is pending, no redraw is done; setState redraws when it applies
		// the state. Properties changed by the messages above are kept.
		if (stateRestoring) return;
		notifyIfDirty(false);
		if (rebuild) {
		    GroupNode rec = buildTreemap(getSize());
		    treemapView.showGroup(rec);  
		} else {
		    treemapView.updateColors();
		}
		sendPOmessage(new HCUpdateMessage(this,treemapView.currentNode.leafCount,
						  dataSet.leaves.length));

		treemapView.repaint();
	    } 

	} 
	catch (Exception e) {
	    System.err.println("ERROR in receivePOmessage in "+
			       this+": "+e);
	    e.printStackTrace();
	}
    }
    
    /**
     * Determines which version of a parameter to retrieve based on parameter specs and version passed in:
     * the plain parameter if the spec is recent enough, otherwise the value from the old version parser.
     */
    public static String parseVersion(	int verSpec[],
					double option_spec,
					String default_param, 
					Object old_parser, 
					Applet this_applet)
    {
	//return what's specified if correct version
	if(ParserRegistry.isAtLeast(verSpec,option_spec))
	    return this_applet.getParameter(default_param);
	//else return a parsed version
	else {
	    try {
		return ParserRegistry.parseWithVersionParser(
							     option_spec,
							     default_param,
							     old_parser,
							     this_applet);
	    }
	    catch(Exception e){
		if (e instanceof ClassNotFoundException) {
		    System.err.println("\n***************************\n\nYou need the parameter parser for older versions to view this Honeycomb correctly.\nPlease upgrade your webpage to meet newer specs, or contact Sample Works for assistance.\n\n***************************\n");
		}
		// A null result is treated as an absent parameter by callers. A missing old-version parser
		// class is reported on the console.
		return null;
	    }
	}
	
    }
    
    /**
     * Resolve 's' against the document base.
     * @return the URL, or null if it is malformed
     */
    public URL getURLString(String s) {
	try {
	    return new URL(getDocumentBase(),s);
	} catch (MalformedURLException mfue) {
	    System.err.println("ERROR: bad URL string: "+s);
	    return null;
	}
    }

    public boolean handleEvent(Event evt){
	if(evt instanceof AppletMessageEvent) {
	    try{
		receivePOmessage((HoneycombAppletMessage)evt.arg);
	    }
	    catch(Exception e) {}
	    // Post office events are consumed here and not passed on; handler errors are dropped.
	    return true;
	}
	else if("Ignore".equals(evt.arg)) {
	    treemapView.clearWarning();
	} else if ("Autocorrect".equals(evt.arg)) {
	    // do a regrouping
	    try {
		// Autocorrect switches to automatic grouping and reloads tm.group.list. tm.group.list must
		// be present.
		properties.put(Statics.CODE_352,"AutoGroup");
		GroupSourceLoader loader = (GroupSourceLoader) properties.get(Statics.CODE_305);
		TextReplacer macros=null;
		String s = getParameter("tm.macros");
		if (s!=null) macros=new TextReplacer(s.trim());
		loader.loadInto(getParameter("tm.group.list").trim(),this,macros);
		GroupNode rec = buildTreemap(this.getSize());
		treemapView.showGroup(rec);  
	    } catch (Exception e) {
		System.err.println("ERROR: redrawing treemap with autogroups\n"+e);
	    }
	}
	return super.handleEvent(evt);
    }

    /**
     * Create a modal dialog with the specified parameters
     */
    public void PopupNotice(String title,String message,String cancelButton,String runButton) {
 	try {
	    Frame f=new Frame();
 	    OptionDialog od=new OptionDialog(f,"Warning",true,title,(message==null),
 					     this,message,cancelButton,runButton);
	    Point p=getLocationOnScreen();

	    // The modal dialog is placed 50 pixels right of and below the applet's screen position. A
	    // null message is passed to the dialog as a flag.
	    od.setLocation(p.x+50,p.y+50);
 	    od.show();
 	} catch (Exception e) {
 	    System.err.println("ERROR: opening notice dialog: "+e);
 	}
    }



    /**
     * Load image using this tracker; return null on failure or if name is null
     * @param imgName The image being loaded
     * @return The loaded image (null of loading fails or if the specified name is null)
     */
    public Image loadImage(String imgName) {
        return loadImage(imgName, imageTrackerId, true);
    }
    
    /**
     * Loads an image using a MediaTracker and starts loading it.
     * @param String - name of the image to load
     * @param int - the mediaTrackerID with which to tag the image
     * @param boolean - whether to push the loaded image into the Applet's image cache
     * 
     * @return Image - The loaded image
     */
    public Image loadImage(String imgName, int mediaTrackerID, boolean pushIntoCache) {
	if (imgName==null) return null;
        Image myImg = (Image)imageCache.get(imgName);
	
        // don't re-load the same image
        if(myImg != null) return myImg;
        
        //If the image name has an illegal character in it
        //we won't throw an exception to the caller.
        try{
            System.out.println("calling getImage for target: "+imgName);
            myImg = getImage(getDocumentBase(), imgName);//this only returns an image.  The image may not be loaded yet
        }
        catch(Exception e){
            System.err.println("ERROR: can't load image: "+imgName+" ("+e+")");
            myImg = null;
        }
	
	// checkID with load set to true starts loading without waiting. Images are cached by name, so
	// a second request returns the same Image.
	if (myImg!=null) {
            //add image to the mediaTracker
            mediaTracker.addImage(myImg, mediaTrackerID);
	    
	    //checkID starts the loading thread
	    mediaTracker.checkID(mediaTrackerID, true);

	    if(pushIntoCache)
		imageCache.put(imgName, myImg);	    
	}
	
	return myImg;
    }

    /**
     * Return new empty image of the specified size.
     */ 
    public Image makeImage(int w,int h) {
        Image myImg=createImage(w,h);
	mediaTracker.addImage(myImg,imageTrackerId);
        mediaTracker.checkID(imageTrackerId);
	try {mediaTracker.waitForID(imageTrackerId);} catch (InterruptedException ie) {}
	// The image is waited for and then taken off the tracker, so it never holds up the wait in
	// start.
	mediaTracker.removeImage(myImg);

	return myImg;
    }
    
    
    
    /** 
     * Flushes the images in the image cache.
     */
    private void flushImages(){
        
        Enumeration images = imageCache.elements();
        while(images.hasMoreElements())
            ((Image)images.nextElement()).flush();        
    }
    
    /** 
     * Figure out if the current OS is Mac OS. 
     * @return boolean True if the OS is Mac OS
     */
    private boolean isMacOs(){
	boolean retVal = false;
	//check the OS
	String curOS = System.getProperty("os.name");
	curOS = curOS.toLowerCase();
	
	if(curOS.indexOf("mac") >= 0){
	    // Matches any OS name containing "mac" in any case, for example "Mac OS X".
	    retVal = true;
	}
	return retVal;
    }
    
    /** 
     * Appends one filter or indicator message per non-null filter of 'filterMsg'
     * to the list of filters of a group.
     */
    private void addFiltersToGroup(boolean isIndicator,
				   DoublyLinkedList filters,
				   FilterMessage filterMsg) 
    {
	
	FilterInterface[] filterArray = (FilterInterface[])filterMsg.filterObject;
	
	//add the filters to the specified group
	for(int i = 0; i < filterArray.length; i++) {
	    // Null slots in the filter array are skipped. Each non-null filter becomes its own message
	    // in the list.
	    if(filterArray[i] != null) {
		if(isIndicator)
		    filters.addLast(
		    new SetIndicatorMessage(filterArray[i],
					    filterMsg.group,
					    filterMsg.item,
					    ((SetIndicatorMessage) filterMsg).image,
					    ((SetIndicatorMessage) filterMsg).location,
					    filterMsg.appletID,
					    filterMsg.SAEname));
		else
		    filters.addLast(
		    new FilterMessage(filterArray[i],
				      filterMsg.group,
				      filterMsg.item,
				      filterMsg.appletID,
				      filterMsg.SAEname));
	    }
	}
    }
    
    // replaces the filters of the message's group and item; true if anything changed
    private synchronized boolean updateFilters(	boolean isIndicator,
						FilterMessage filterMsg,
						FastHashtable allFilters)
    {
	// Returns true when any filter was removed or added, which makes the caller recolor.
	boolean updateSub=false; // to update sub?

	//get the filter already in place for this group
	DoublyLinkedList filters = (DoublyLinkedList)allFilters.get(filterMsg.group);
	
	//no filter in place
	if(filters == null && filterMsg.filterObject != null) {
	    updateSub = true;
	    filters = new DoublyLinkedList();
	    
	    addFiltersToGroup(isIndicator, filters, filterMsg);
	    
	    allFilters.put(filterMsg.group, filters);
	}
	//filters already here
	else if(filters != null){
	    //remove all the old filters from that group
	    ListNode curNode = filters.getHead();
	    FilterMessage cur;
	    while(curNode != null) {
		cur = (FilterMessage)curNode.value;
		
		//remove old filters
		if((cur.item == filterMsg.item) || (cur.item != null && cur.item.equals(filterMsg.item))) {
		    // Items match when both are null or equal. Every old filter for the item is removed
		    // before the new ones are appended, so a message replaces rather than adds.
		    updateSub = true;
		    filters.removeNode(curNode);
		}
		curNode = curNode.next;
	    } 
	    //add new filter
	    if(filterMsg != null && filterMsg.filterObject != null) {
		updateSub = true;

		addFiltersToGroup(isIndicator, filters, filterMsg);

		allFilters.put(filterMsg.group, filters);
	    }
	}
	
	return updateSub;
    }

     // ***************************
     
    /**
     * Attempt to find an available font in the list. If fonts in the list are unavailable,
     * SansSerif will be used.
     */
    private String pickAvailableFont(String possibles) {
        String chosen = "SansSerif";
        if (possibles==null) return chosen;
	String[] avail=getToolkit().getFontList();
	System.out.print("available fonts: ");
	for(int i=0;i<avail.length;i++) System.out.print(avail[i]+",");
	System.out.print("\n");
	FastStringTokenizer tokenizer=new FastStringTokenizer(possibles,",");
	while (tokenizer.hasMoreTokens()) {
	    String s = tokenizer.nextToken().trim();
	    for(int i=0;i<avail.length;i++) {
		// The first listed name that is available wins, compared without case. The toolkit's own
		// spelling is returned, and SansSerif is the fallback.
		if( s.equalsIgnoreCase(avail[i]) ) {
		    if(DEBUG) System.out.println("best available font:" + avail[i]);
		    return avail[i];
		}
	    }
	}
	return chosen;
    }

    private void applySizeSpec(String sizeSpec) throws Exception {
 	try{
 	    // The four sizing flags are first reset from the values read at init (orig, abs, invert,
 	    // ratio), so modifiers from the previous spec do not carry over. initCellOptions must
 	    // therefore run before the first applySizeSpec.
 	    properties.put(Statics.CODE_358,properties.get(Statics.CODE_360));
 	    properties.put(Statics.CODE_349,properties.get(Statics.CODE_361));
 	    properties.put(Statics.CODE_359,properties.get(Statics.CODE_363));
 	    properties.put(Statics.CODE_322,properties.get(Statics.CODE_362));
 	    
 	    // The spec has the form name^modifier^modifier..., for example "Sales^a^r2.5". The first
 	    // token is the attribute name and is not used here.
 	    FastStringTokenizer masizeside = new FastStringTokenizer(sizeSpec,"^");
	    masizeside.nextToken().trim();
	    
 	    while(masizeside.hasMoreTokens()){
 		
 		String sideSpecs = masizeside.nextToken().trim();
 		//logarithmic setting
 		if(sideSpecs.charAt(0) == 'l') {
 		    properties.put(Statics.CODE_358,new Boolean(false));
 		}
 		//absolute setting
 		else if(sideSpecs.charAt(0) == 'a') {
 		    properties.put(Statics.CODE_349,new Boolean(true));
 		}
 		//inverted setting
 		else if(sideSpecs.charAt(0) == 'i') {
 		    properties.put(Statics.CODE_359,new Boolean(true));
 		}
 		//ratio setting
 		else if(sideSpecs.charAt(0) == 'r'){
 		    //parse the value
 		    String strVal = sideSpecs.substring(1);
 		    // The ratio is clamped to [0,9], for example "r12" gives 9.0 and "r-1" gives 0.0. This
 		    // is narrower than the [0,50] accepted for tm.cell.size.ratio at init.
 		    double r = Double.valueOf(strVal);
 		    //check it's in range.
 		    if(r < 0) r = 0.0;
 		    else if (r > 9) r = 9.0;
 		    properties.put(Statics.CODE_322,new Double(r));
 		    
 		}
 	    }		
 	    //cache the original spec
 	    properties.put(Statics.CODE_303,sizeSpec);
 	}
 	catch(Exception sizeExp){
	    System.err.println("WARNING: "+"Bad formatting in size parameter: " + sizeSpec);
 	}
	
    }

    private void applyColorSpec(String colorSpec, boolean isGroupColor, boolean colorBlind,boolean enum_,boolean override,String colorPts) throws Exception {
	String colorPointName = null;
	try{
	    
 	    //special code for group coloring
 	    if(isGroupColor && colorSpec.indexOf("^") == -1) {
 		//maintain the original spec
 		properties.put(Statics.CODE_406,colorSpec);
 		
 		//clear name of group color function
 		properties.put(Statics.CODE_405,null);
 		//no other group coloring features needed
 		return;
 	    }
	    
 	    FastStringTokenizer macolorside = new FastStringTokenizer(colorSpec,"^");
	    
 	    //extract first 2 elements of the colorspec which are the name and code
 	    String colorName = macolorside.nextToken().trim();
 	    String colorClass = macolorside.nextToken().trim();
	    
 	    // scan params for enum flag and palette override
 	    boolean enumPOver = false;
	    boolean indexMode = false;
 	    while(macolorside.hasMoreTokens()){
		String sideSpecs = macolorside.nextToken().trim();
		//decide which color pt to use
		if(sideSpecs.charAt(0) == 'p') {
		    colorPointName = sideSpecs.substring(1);
		}
		//enum palette override flag
		else if(sideSpecs.charAt(0) == 'r')
		    enumPOver = true;
		//index setting
 		else if(sideSpecs.charAt(0) == 'i') {
		    indexMode = true;
		    if (isGroupColor) {
			System.out.println("ERROR: ^i is not a valid option for group colors: "+colorSpec);
		    }
 		}
 	    }
	
	    // The index and override flags are written only for cell colors, so a group color spec
	    // never changes them.
	    if (!isGroupColor) {
		properties.put(Statics.CODE_401,new Boolean(indexMode));
		properties.put(Statics.CODE_390,new Boolean(enumPOver));
	    }

	    //retrieve color function
	    NodeColorInterface myNodeColor = 
		(NodeColorInterface)properties.get("`$^@"+colorSpec);
	    // Color functions are cached per full spec string, so the same spec reuses one initialized
	    // instance. A spec that differs only in an option gets a new instance.
	    if(myNodeColor == null){
		//make a new color function
		myNodeColor = (NodeColorInterface)Statics.forName(colorClass)
		    .newInstance();
		
		// the range parameter wins; the supplied color points are the fallback
		String range;
		// Lookup order: tm.color.range.<point>, or the matching .default parameter when no point
		// is named. The colorPts argument is used only when that parameter is absent.
		if(colorPointName==null && isGroupColor) {
		    range = getParameter("tm.groupcolor.range.default");
		} else if(colorPointName==null && !isGroupColor) {
		    range = getParameter("tm.color.range.default");
		} else {
		    range = getParameter("tm.color.range." + colorPointName);
		}
		if (range==null) range = colorPts;
		if (range==null) {
		    if (colorPointName==null) {
			colorPointName = "default";
			if (isGroupColor) {
			    throw new Exception("no tm.groupcolor.range.default definition");
			}
		    }
		    throw new Exception("no tm.color.range."+
					colorPointName+" definition");
		}
		myNodeColor.init(
				 colorSpec,
				 range,
				 (Color)properties.get(Statics.CODE_324),
				 (Color)properties.get(Statics.CODE_339),
				 enum_	
				 );
		properties.put("`$^@"+colorSpec,myNodeColor);
	    }
		
	    // re-initialize with the supplied color points when overriding
	    if (override) myNodeColor.init(
		     colorSpec,
		     colorPts, 
		     (Color)properties.get(Statics.CODE_324),
		     (Color)properties.get(Statics.CODE_339),
		     enum_	
		     );
 	    

	    myNodeColor.setColorblind(colorBlind);

 	    if(isGroupColor){
 		properties.put(Statics.CODE_405,colorName);
 		properties.put(Statics.CODE_406,colorSpec);
 	    } else {
 		properties.put(Statics.CODE_304,colorName);
 		properties.put(Statics.CODE_357,colorSpec);			
 	    }
 	} catch(Exception colorExp){
	    // All failures, including a missing range definition, reach the caller as one wrapped
	    // Exception that also carries the original message.
	    throw new Exception("ERROR: "+"Bad formatting in color parameter: " + colorSpec +
				"\n" + colorExp);
 	}

    }

    private boolean applyCellText(String cellTextSpec) throws Exception {
	Object o = properties.get(Statics.CODE_346);
	// Returns false only when no cell text is set and none is requested.
	if (o==null && o==cellTextSpec) return false;
	if (cellTextSpec==null) {
	    properties.put(Statics.CODE_346,null);
	    return true;
	}

        FastVector ctModels = new FastVector(5,5);

	String text;
	int i, spos = 0, epos = 0,len;
	String justify = null;
	String fontName = (String) properties.get(Statics.CODE_347);

 	// A spec with neither braces nor a font prefix is wrapped whole, for example "TITLE" becomes
 	// "{TITLE}".
 	if (cellTextSpec.indexOf('{')==-1 && 
	    cellTextSpec.indexOf('`')==-1) {
	    // put into the right structure
	    cellTextSpec='{'+cellTextSpec+'}';
	}

	len=cellTextSpec.length();
	while (epos<len) {
	    // Lines are separated by the two characters backslash and 'n', not by a newline character.
	    // That is why the next start is epos+2.
	    epos=cellTextSpec.indexOf("\\n",spos);
	    if (epos==-1) epos=cellTextSpec.length();
	    text=cellTextSpec.substring(spos,epos);
	    spos=epos+2;
	    // check if we had a font flag
	    if ((i=text.indexOf('`'))!=-1) {
		// A line may start with "font,justify`". The font and justify values are kept for all
		// later lines until another prefix changes them.
		String pfx=text.substring(0,i);
		text=text.substring(i+1);
		int j;
		if ((j=pfx.indexOf(','))!=-1) {
		    justify=pfx.substring(j+1).trim().toLowerCase();
		    pfx=pfx.substring(0,j);
		}
		// j==0 means the prefix starts with a comma, so only the justify part is given and the
		// current font is kept. j==-1, meaning no comma, takes the whole prefix as the font name.
		if (j!=0) fontName=pfx;
	    }
	    // pull the font choice
	    String[] fns=Statics.pullFont(fontName.trim(),text.trim());
	    Font myFont = (Font) properties.get(fns[0]);
	    String searchText = fns[1];

	    // An unknown font name falls back to text.font.normal, which initFonts always defines.
	    if (myFont==null) {
		System.err.println("ERROR: unknown font: "+
				   fontName);
		myFont = (Font) properties.get("text.font.normal");
	    }
	    
	    ChoiceModel ctModel = new ChoiceModel();
	    ctModel.metrics = getFontMetrics(myFont);
	    ctModel.searchText = searchText;
	    ctModel.font = myFont;
	    ctModel.left = ctModel.metrics.getHeight();
	    ctModel.scrollY	= ctModel.metrics.getAscent();
	    ctModel.top	= ctModel.metrics.stringWidth("...");
	    ctModel.spacing = ctModel.metrics.stringWidth(" ");
	    ctModel.hyphenWidth = ctModel.metrics.stringWidth("-");
	    
	    if (justify!=null) {
		if (justify.startsWith("wrap:")) {
		    // canned justify codes
		    ctModel.open=justify.charAt(justify.length()-1)=='-';

		    // For example "wrap:3-" sets open and maxVisible 3, and "wrap:12" gives maxVisible 9.
		    // A non-numeric count leaves maxVisible as the model's default.
		    justify = (!ctModel.open) ? justify.substring(5) : justify.substring(5,justify.length()-1); 

		    try {
			ctModel.maxVisible = Integer.parseInt(justify);
			if (ctModel.maxVisible==-1 || ctModel.maxVisible>9) {
			    ctModel.maxVisible=9;
			}
		    } catch (Exception e) { }
		}
	    }

	    ctModels.addElement(ctModel);
	}
	properties.put(Statics.CODE_346, ctModels);
	return true;
    }


     
 
      
    synchronized private void notifyIfDirty(boolean forceNotify) {
	 if(computationalAttributesDirty) {
	     boolean needsRebuild=dataSet.setupAttributes(this);
	     // Code 3 is sent when the data set needs a rebuild or a notify is forced, otherwise 1.
	     // The dirty flag is cleared either way.
	     sendPOmessage(new NotifyMessage(null,(needsRebuild | forceNotify) ? 3 : 1,this));
	 }
	 computationalAttributesDirty=false;
    }
    
    private GroupNode buildTreemap(Dimension appletSize) throws Exception{
	sendPOmessage(new HCStateMessage(0));
	// The layout is given the total area, for example 800x600 gives 480000. Listeners see state
	// message 0 before the build and 1 after it.
	GroupNode rec=dataSet.buildTree(this,appletSize.width*appletSize.height);
	sendPOmessage(new HCStateMessage(1));
	return rec;
    }

    /**
     * @return 2 = val filter, 1 = indicator filter, 0 = no match of applets/SAEs in filter array
     */ 
    private int findFilterMatchLevel() {
	FastHashtable ht;
	int j,k;
	FilterMessage fm;
	DoublyLinkedList l;
	ListNode lnd;

	for (int i=2;i>0;i--) {
	    if (i==2)
		ht=(FastHashtable)properties.get(Statics.CODE_306);
	    else
		ht=(FastHashtable)properties.get(Statics.CODE_307);
	    Object[] oa=ht.getElementArray();
	    for (k=0;k<oa.length;k++) {
		if (oa[k]==null) continue;
		l=(DoublyLinkedList)(oa[k]);
		lnd=l.getHead();
		while (lnd!=null) {
		    fm=(FilterMessage)(lnd.value);
		    // Entries are matched as "appletID.SAEname" against tm.redrawFilters. Value filters
		    // are checked first, so level 2 wins over 1. The caller ensures redrawFilters is not
		    // null.
		    if (fm.appletID!=null && fm.SAEname!=null) {
			String s=fm.appletID+"."+fm.SAEname;
			for (j=0;j<redrawFilters.length;j++) {
			    if (s.equals(redrawFilters[j])) {
				// got match
				return i;
			    }
			}
		    }
		    lnd=lnd.next;
		}
	    }
	}
	return 0;
    }
     
    /* init from params */
    private void initFromParams()throws Exception {
	
	try { if("true".equalsIgnoreCase(getParameter("tm.debug.field").trim()))
	                        DEBUG=true; } catch (Exception nonfatal) { }

	if(DEBUG) {
	    System.out.println("field init...");
	}
	
	// get the size
	Dimension appletSize = waitForDimension();

	// Explicit applet.width and applet.height take precedence over the size reported by the
	// browser.
	if (appletDimFromParams) {
	    appletSize=appletDim;
	    System.out.println("override init_dim with applet_dim: w = "+appletSize.width+
			       " h = "+appletSize.height);
	    // now that we got the info, make sure the applet is the right size.
	    resizeApplet(appletDim.width,appletDim.height);
	}
	// The applet stays 0x0 while loading and is set to its real size only after setup.
	setSize(0,0);
	if(mediaTracker==null) {mediaTracker = new MediaTracker(this);}
	setLayout(null);
	
	boolean debugDM=false,debugData=false,debugPntr=false,debugGUI=false;
	try { if("true".equalsIgnoreCase(getParameter("tm.debug.DataManager").trim()))
	                            debugDM=true; } catch (Exception nonfatal) { }
	try { if("true".equalsIgnoreCase(getParameter("tm.debug.data").trim()))
	                            debugData=true; } catch (Exception nonfatal) { }
	try { if("true".equalsIgnoreCase(getParameter("tm.debug.painter").trim()))
	                            debugPntr=true; } catch (Exception nonfatal) { }
	try { if("true".equalsIgnoreCase(getParameter("tm.debug.gui").trim()))
	                            debugGUI=true; } catch (Exception nonfatal) { }

	macOs=isMacOs();

	//initialize the indicator and valueFilters structures
	properties.put(Statics.CODE_306, new FastHashtable(19));
	// Both filter tables must exist before any message arrives, because updateFilters and
	// findFilterMatchLevel read them without null checks.
	properties.put(Statics.CODE_307, new FastHashtable(19));
        properties.put(Statics.FIELDAPPLET, this);

        // now start the data loading process
        try {
	    
	    FastVector imgList=new FastVector(); // receives the images on request
	    TextReplacer macros=null;
	    // first, transform macros
	    String s;
	    Class loaderClass;
	    
	    if ((s=getParameter("tm.macros"))!=null) {
		macros=new TextReplacer(s.trim());
	    }

	    /////////////////////////////
	    // filters

	    s=getParameter("tm.redrawFilters");
	    if (s!=null) redrawFilters=Statics.parseStrings(s,",");
	    
	    String group_def_class=getParameter("tm.itfc.group_def");
	    if(group_def_class==null) group_def_class="AdvancedGroupGenerator";
	    //get group definition class
	    try {
		loaderClass=Statics.forName(group_def_class);
	    } catch (Exception ex) {
		throw new Exception("can't load class "+group_def_class);
	    }

	    // load group structure via loader
	    GroupSourceLoader groupSourceLoader = (GroupSourceLoader) loaderClass.newInstance();
	    // Autocorrect reloads the groups through this loader.
	    properties.put(Statics.CODE_305, groupSourceLoader);


	    //////////////////////////////
	    // load app params into properties
		
	    initFonts();
	    // Order matters here. initFonts must come before initCellOptions, because cell text needs
	    // the fonts. initCellOptions must come before initValueNames, because applySizeSpec copies
	    // the size flags and applyColorSpec reads the background and no-data colors that it
	    // stores.
	    initCellOptions();
	    initValueNames();

	    // This also stores the mouse-over width, which the image strip setup below reads.
	    int mode = initMouseOverOptions(mediaTracker, appletSize.width);
	    initMenuOptions(mediaTracker,groupSourceLoader);
	    initPopupNoteOptions();

	    if(DEBUG) {
		System.out.println("basic params loaded");
	    }
	    
	    // done with parsing group group definitions, make a generator
	    if(DEBUG) {
		System.out.println("Group definitions loaded");
	    }
	    dataSet=new TreeMapGenerator(debugData,groupSourceLoader,this);
		
	    // make a renderer
	    TreemapRenderer painter;
	    // A view kept from an earlier init is reused together with its renderer.
	    if (treemapView==null) {
		painter = new TreemapRenderer(this);
		//init canvas
		treemapView = new HoneycombCanvas(this,macOs,painter,dataSet);
	    }  else {
		painter = treemapView.renderer;
	    }

	    treemapView.mode = mode;
	    // if we have sample data, we dont need any data providers at all!
	    s = parseVersion(versionSpec, 4.0, "tm.sample_data.size",
					   null,     this);
	    // The loader is made on every path, since GROUP_SOURCE groups load through it.
	    try {
		String s_tmp = getParameter("tm.itfc.data_loader");
		if (s_tmp==null) s_tmp = "HTTPFlatFileDataLoaderAdv";
		loaderClass = Statics.forName(s_tmp.trim());
		System.out.println("FieldApplet using data_loader: "+s_tmp.trim());
	    } catch (Exception ex) { throw new Exception("can't load tm.itfc.data_loader class"); }
	    loader = (DataLoader) loaderClass.newInstance();
	    // Sample data replaces every data provider and loader.
	    if (s!=null) {
		generateSampleData(dataSet,groupSourceLoader,
				   Integer.parseInt(s));
	    } else {
		
 		DataManager dataManager = new DataManager();
 		DataProviderInterface dataManProvider = null;

		try{
                    
		 //load Data Provider
		 String strName = getParameter("tm.itfc.data_provider");
		 System.out.println("param: tm.itfc.data_provider = " + strName);
		 if(strName != null){
		     strName = strName.trim();
		     // have dataManager make an instance and a file loader
                     try{
                        dataManProvider = dataManager.init(strName, debugDM);
                    }catch(Exception e){
			throw new Exception("Error with 'init' call in data provider");
                    }
		     if(dataManProvider != null){
			try{
			 dataManager.load(this, dataSet, macros, 
					  0, 0, 
					  imgList, debugDM);  
			}catch(Exception e){
			    throw new Exception("Error with 'load' call in data provider");
			}
		     }
		 }//endif a data provider is specified
	     }
	     catch(Exception e2){
		 throw new Exception("Exception in data provider processing");
	     }
		 
 		// The loader is used only when no provider was named or its init returned null.
 		// tm.itfc.data_loader defaults to HTTPFlatFileDataLoaderAdv.
 		if(dataManProvider == null) {
		    System.out.println("DataProvider instance is null, reverting to data_loader");
		    // load data via data loader
		    loader.load(this, dataSet, macros, 0,0, imgList, false);
		}
		
	    } //end else for getting data via data manager/data provider pair

 	    if(DEBUG) {
		System.out.println("data loaded");
	    }
	    
	    // process the list of images returned
	    if (imgList.size()>0) {
		try {
		    String iname;
		    System.out.println("imgList.size = "+imgList.size());
		    for (int j=0;j<imgList.size();j++) {
			System.out.println("Image #"+j+": "+(String)imgList.elementAt(j));
		    }
		    // MOVER_WIDTH is set by initMouseOverOptions, which runs before this.
		    int img_ht=-1,img_w=((Integer)properties.get(Statics.MOVER_WIDTH)).intValue();
		    if( (iname=getParameter("tm.mo.img.height"))!=null) img_ht=Integer.parseInt(iname);
		    if( (iname=getParameter("tm.mo.img.width"))!=null) img_w=Integer.parseInt(iname);
		    
		    System.out.println("img_ht = "+img_ht+" img_w = "+img_w);
		    ImageStrip imgStrip = new ImageStrip(this,mediaTracker);
		    imgStrip.startLoading(imgList,img_w,img_ht,
					  getParameter("tm.mo.img.loading"),
					  getParameter("tm.mo.img.failure"));
		    properties.put(Statics.MO_IMG_STRIP,imgStrip);
		} catch (Exception e) { 
		    System.out.println("Exception: bad params for loading image");
		    System.out.println("..getMessage: "+e.getMessage());
		    e.printStackTrace();
		}
	    }
	    
	    // Group options are read after the data is loaded, followed by the functional values and
	    // the commit. Only then are attributes computed.
	    initGroupOptions(groupSourceLoader, macros, appletSize);

	    initFunctionalValues();
	    // Attributes added by the loader or by the sample data are committed before computed
	    // attributes are calculated.
	    dataSet.commitPending();

	    // compute minima and maxima, process tracking info
	    resetComputationalAttributes();
	    // This is forced, so the first notify always reports that a rebuild is needed.
	    notifyIfDirty(true);
	    
	    // recurse from leaves
	    GroupNode rec = buildTreemap(appletSize);
	    if(DEBUG) {
		System.out.println("TM generated");
	    }

	    /////////////////////////////////
	    // set up the renderer
	    painter.setModel(dataSet, debugPntr);
 		    
	    //////////////////////////////////////////////////
	    // create the rest of the display structures

	    BasicWelveTro menu;
	    // if no parameter is given, use the default
	    
	    String menu_class = getParameter("tm.itfc.menu");
	    if (menu_class==null) menu_class="welvetro.BasicWelveTro";
	    //try to load class
	    try {
		loaderClass = Statics.forName(menu_class.trim());
	    } catch (Exception ex) { throw new Exception("can't load tm.itfc.menu class"); }

	    // make an instance
	    menu = (BasicWelveTro) loaderClass.newInstance();

	    /**
	     * Load mouse over specs
	     * Demand that a cell layout be found or throw exception.
	     * The group layout spec is optional.
	     */ 
	    try {	
		//cell layout spec
 		String lStr = parseVersion(versionSpec, 4.0,
 					   "tm.cell.mo.layout",
 					   null,this);  
 		// The cell mouse-over layout is required. Its absence, or a missing tm.cell.mo.params,
 		// aborts init.
 		if(lStr == null) throw new Exception();
 		MouseOverLayout moCellLayout = new MouseOverLayout("cell.",lStr,this);
 		moCellLayout.applySettings(parseVersion(versionSpec, 4.1,
							"tm.cell.mo.params",
							null,    this).trim());
		properties.put( Statics.CODE_367, moCellLayout);		
	    }
	    catch(Exception e){
		throw new Exception("missing tm.cell.mo.layout or "+
				    "tm.cell.mo.params");
	    }

	    
	    try{
		//group layout spec
		String lStr = getParameter("tm.group.mo.layout");
		String pStr = parseVersion(versionSpec, 4.1,
					   "tm.group.mo.params",
					   null,this);  
		// The group layout is optional, but when it is given its params must be present too.
		if(lStr!=null) { 
		    MouseOverLayout moGpLayout = new MouseOverLayout("group.",lStr.trim(),this);
		    moGpLayout.applySettings(pStr.trim());
		    properties.put( Statics.CODE_366, moGpLayout);
		}	
	    } 
	    catch(Exception e){
		throw new Exception("missing tm.group.mo.layout or "+
				    "tm.group.mo.params");
	    }

	    //get hilighting class
	    Class hilighterClass;
	    try {
		String hilighter_class = getParameter("tm.itfc.hilight");
		if (hilighter_class==null) hilighter_class="BasicHilight";
		hilighterClass = Statics.forName(hilighter_class.trim());
	    } catch (Exception ex) { throw new Exception("can't load tm.itfc.hilight class"); }

	    //get spatial indexing class
	    Class spatialIndexClass;
	    try {
		String indexing_class = getParameter("tm.itfc.spatial_index");
		if (indexing_class==null) indexing_class="ExpandingSearch";
		spatialIndexClass = Statics.forName(indexing_class.trim());
	    } catch (Exception ex) { throw new Exception("can't load tm.itfc.spatial_index class"); }
	    
	    // install instances  
	    treemapView.setup(mediaTracker,
 			      appletSize, 
			      (NodeRenderer)hilighterClass.newInstance(),
			      debugGUI,
			      menu,
			      (NodeFactory)spatialIndexClass.newInstance());
			      
	    add(treemapView);
	    treemapView.reshape(0,0,appletSize.width,appletSize.height);
	    validate();

	    // if we are currently undergoing a state request, dont show the
	    // root-based view
	    if (!stateRestoring) {
		// During a pending state restore, setState chooses what is shown, not the root.
		treemapView.showGroup(rec);
	    }
	    if(DEBUG) {
		System.out.println("TM painted");
	    }

	} catch(Exception e) {
	    System.err.println("ERROR in init: "+e);
	    e.printStackTrace(); 
	}

        // make sure the applet is the right size!
	setSize(appletSize); 

	// This is reached even when the init try block failed. The applet is then sized, marked
	// running and announced with whatever was built.
	running=true;
        
	// A resize requested before running is applied now that the view exists.
	if (!initDimOk) resizeApplet(appletDim.width,appletDim.height);
	
	if(DEBUG) {
	    System.out.println("init done");
	}
	
	if(DEBUG) {
	    System.out.println("Posting FieldInitializedMessage");
	}
	// Posted last, so listeners see a fully initialized applet.
	PostOffice.post(new FieldInitializedMessage(this), postGroup);
	
    } // END METHOD INIT()

    
    // load realtime data through the given loader and add any new images to the image strip
    public long loadRealtimeData(double controlTime,
				String instanceID,
				String firstSAEName,
				DataLoader theLoader,
				String absoluteMarker,
				boolean waitRegistered,
				char nodeForTrack) {
	// lastLoadCompleted is false for the whole load. The current image count is passed so that new
	// images are numbered after the existing ones.
	setLastLoadCompleted(false); //lock.
	FastVector imgList = new FastVector(); // receives the images on request
	ImageStrip imgStrip = (ImageStrip) properties.get(Statics.MO_IMG_STRIP);
	int stripCount = 0;
	
	////////////////////////////////
	// clear the old groups and load the new

	if (imgStrip!=null) stripCount = imgStrip.getCount();
	if(theLoader.getRealtimeData(this, dataSet,
			    imgList, stripCount,
			    instanceID, controlTime,
			    firstSAEName, absoluteMarker, waitRegistered,
			    nodeForTrack,  DEBUG)){
	    // Set only when the loader reports new data.
	    NewDataPresent = theLoader;
            treemapView.repaint();

 	}
		
	///////////////////////////////////
	// process new images
	
	if (imgList.size()>0) {
	    try {
		int img_ht=-1,img_w=((Integer)properties.get(Statics.MOVER_WIDTH)).intValue();
		String iname=null;
		if( (iname=getParameter("tm.mo.img.height"))!=null) img_ht=Integer.parseInt(iname);
		if( (iname=getParameter("tm.mo.img.width"))!=null) img_w=Integer.parseInt(iname);
		if (imgStrip==null) {
		    imgStrip = new ImageStrip(this,mediaTracker);

		    imgStrip.startLoading(imgList,img_w,img_ht,
					  getParameter("tm.mo.img.loading"),
					  getParameter("tm.mo.img.failure"));
		    properties.put(Statics.MO_IMG_STRIP,imgStrip);
		} else {
		    imgStrip.addImages(imgList);
		}
	    } catch (Exception e) { }
	}
	setLastLoadCompleted(true); //unlock
        return theLoader.getCurrentServerTime();
        
    }

    
    public synchronized boolean getLastLoadCompleted()
    {
	
	return lastLoadCompleted;
    }

    public synchronized void setLastLoadCompleted(boolean b)
    {
	lastLoadCompleted = b;
    }

    
    /**
     * Get the applet dimension.
     */ 
    private Dimension waitForDimension() {
 	try {
 	    //need to ensure that dimension isn't 0x0; wait up to a second for it
	    for(int i=0; i < 10 && (appletDim.width == 0 || appletDim.height == 0); i++) {

		System.out.println(
         "WARNING: applet dimension 0: "+appletDim);
  		Thread.sleep(100);
		appletDim=getSize();
 	    }
 	} catch(InterruptedException ie) {}
	return appletDim;
    }


    private boolean readBooleanParam(boolean readFromParam,Object propKey,String paramName, boolean defVal) {
	return readBooleanParam(properties,readFromParam,propKey,paramName,defVal);
    }

    private boolean readBooleanParam(FastHashtable useProps, boolean readFromParam,Object propKey,String paramName, boolean defVal) {
	String s;

	if (readFromParam) s=getParameter(paramName); else s=paramName;

	if (s!=null) {
	    s=s.trim();
	    // "1" or anything starting with 't' or 'T' is true; any other given value is false. An
	    // absent parameter keeps the default. With readFromParam false, paramName is itself the
	    // value.
	    defVal=(s.equalsIgnoreCase("1") || s.startsWith("t") || s.startsWith("T"));
	}
	useProps.put(propKey,new Boolean(defVal));
	return defVal;
    }

    private void readDoubleParam(boolean readFromParam,Object propKey,String paramName,double defVal,double min,double max) {
	readDoubleParam(properties,readFromParam,propKey,paramName,defVal,min,max);
    }

    private void readDoubleParam(FastHashtable useProps, boolean readFromParam,Object propKey,String paramName,double defVal,
				 double min,double max) {
	String s;
	double d;
	if (readFromParam) s=getParameter(paramName); else s=paramName;
	
	if (s!=null) {
	    // Values are clamped, for example range 0..20 turns "25" into 20. A non-numeric value
	    // throws NumberFormatException.
	    d=Double.valueOf(s.trim()).doubleValue();
	    if (d>=min && d<=max) defVal=d;
	    else if (d>max) defVal=max;
	    else if (d<min) defVal=min;
	}

	useProps.put(propKey,new Double(defVal));
    }

    private void readIntParam(boolean readFromParam,Object propKey,String paramName,int defVal,int min,int max) {
	readIntParam(properties,readFromParam,propKey,paramName,defVal,min,max);
    }

    private void readIntParam(FastHashtable useProps, boolean readFromParam,Object propKey,String paramName,int defVal,int min,int max) {
	String s;
	int i;
	if (readFromParam) s=getParameter(paramName); else s=paramName;
	
	if (s!=null) {
	    i=Integer.parseInt(s.trim());
	    if (i>=min && i<=max) defVal=i;
	    else if (i>max) defVal=max;
	    else if (i<min) defVal=min;
	}
	useProps.put(propKey,new Integer(defVal));
    }

    private void readColorParam(boolean readFromParam,Object propKey,String paramName,Color defVal) {
	readColorParam(properties,readFromParam,propKey,paramName,defVal);
    }

    private void readColorParam(FastHashtable useProps, boolean readFromParam,Object propKey,String paramName,Color defVal) {
	String s;
	int i;
	if (readFromParam) s=getParameter(paramName); else s=paramName;
	
	if (s!=null) {
	    // The value is hexadecimal RGB, for example "FF0000" is red. A leading '#' is not
	    // accepted.
	    i=Integer.parseInt(s.trim(),16);
	    defVal=new Color(i);
	}
	useProps.put(propKey,defVal);
    }

    private void readStringParam(boolean readFromParam,Object propKey,String paramName,String defVal) {
	readStringParam(properties,readFromParam,propKey,paramName,defVal);
    }

    private void readStringParam(FastHashtable useProps, boolean readFromParam,Object propKey,String paramName,String defVal) {
	String s;
	if (readFromParam) s=getParameter(paramName); else s=paramName;
	
	if (s!=null) {
	    defVal=s.trim();
	}
	useProps.put(propKey,defVal);
    }

   
    
   /**
    * @hc.exception Exception Exception 
    */
    private void initGroupOptions(GroupSourceLoader groupSourceLoader,TextReplacer macros, Dimension appletSize)throws Exception
    {
	// do group labeling
	if (readBooleanParam(true,Statics.CODE_374,"tm.group.name.active",false)) {
	    RectGridIndex gridIndex;
	    gridIndex = new RectGridIndex(50,appletSize.width,appletSize.height,0,0);
	    properties.put(Statics.CODE_375,gridIndex);
	}

	int i_val=0;
	String s_val=getParameter("tm.group.label.loc.default");
	if (s_val!=null) {
	    if (s_val.trim().equalsIgnoreCase("center")) i_val=1;
	}
	properties.put(Statics.CODE_326,new Integer(i_val));
	readStringParam(true,Statics.CODE_338,"tm.group.label.font.default","text.font");
	readColorParam(true,Statics.CODE_328,"tm.group.label.color.default",Color.black);

	readColorParam(true,Statics.CODE_314,"tm.group.label.shadow.color.default",Color.black);
	readIntParam(true,Statics.CODE_315,"tm.group.label.shadow.depth.default",4,0,6);
	readBooleanParam(true,Statics.CODE_321,"tm.group.hilight.state",true);
	readColorParam(true,Statics.CODE_313,"tm.groupcell.hilight.color",Color.white);
	readColorParam(true,Statics.CODE_327,"tm.group.bg.color.default",Color.white);
	readIntParam(true,Statics.CODE_325,"tm.group.gutter.size.default",3,0,20);
	    
	/** Read in the values for the autogroup options: **/
	if (getParameter("tm.group.autogroup.name")!=null) {
	    readStringParam(true,Statics.CODE_352,"tm.group.autogroup.name","");
	}
	readIntParam(true,Statics.CODE_353,"tm.group.autogroup.min_gps",3,1,20);
		
	String s=parseVersion(versionSpec, 4.1,
			      "tm.group.autogroup.min_size", 
			      null,    this);
	// This is read through the version parser, so older specs can supply it; the value is clamped
	// to 100..10000.
	readIntParam(false,Statics.CODE_354,s,1000,100,10000);
	readIntParam(true,Statics.CODE_355,"tm.group.autogroup.depth",3,0,10);
	readIntParam(true,Statics.CODE_371,"tm.group.autogroup.min_ungrouped",10,1,100);
	readStringParam(true,Statics.CODE_384,"tm.failure_message.font",
			      (String)properties.get(Statics.CODE_338));

	/** Read the group definitions:  **/
	groupSourceLoader.loadInto(getParameter("tm.group.list").trim(), 
				   this, 
				   macros);
	    
    }
	
    private void initPopupNoteOptions() {
	//colors
	readColorParam(true,Statics.CODE_391,"tm.popup_notes.bg.color",Color.white);
	readColorParam(true,Statics.CODE_397,"tm.popup_notes.color",Color.black);
	
	//size
	readIntParam(true,Statics.CODE_392,"tm.popup_notes.height",20,5,40);
	readIntParam(true,Statics.CODE_393,"tm.popup_notes.width",100,50,200);
	readIntParam(true,Statics.CODE_394,"tm.popup_notes.distance",30,5,60);
	readStringParam(true,Statics.CODE_398,"tm.popup_notes.font","text.font");
	
	//store vector
	FastVector popupNotes = new FastVector(5,5);
	properties.put(Statics.CODE_395,popupNotes);


	String s;
		    
	if ((s=getParameter("tm.initial.cell.image"))!=null) {
	    blackboard.put("CELL_IMAGE",s);
	}
	
	// These two settings go into the blackboard, not properties, next to CELL_IMAGE.
	readIntParam(blackboard,true,Statics.CODE_403,"tm.cell.image.min_size",80,30,1000);
	readBooleanParam(blackboard,true,Statics.CODE_404,"tm.cell.image.upscale",false);


    }
	

  
    private void initValueNames()
	throws Exception
    {

	Statics.cachedTitle=getParameter("tm.mo.value_prepend");	
	if(Statics.cachedTitle == null)
	    Statics.cachedTitle="";
	Statics.cachedDescription=getParameter("tm.value.UID");
	
	// register supplied values
	int i;
	boolean gotIt=false;
	try {
	    FastStringTokenizer tokenizer=new FastStringTokenizer( getParameter("tm.value_names") ,"|");
	    String[] names;
	    names=new String[tokenizer.countTokens()];
	    for(i=0;i<names.length;i++) {
		names[i]=tokenizer.nextToken().trim();
		if (names[i].equals(Statics.cachedDescription)) gotIt=true;
	    }
	    // A UID attribute that is not among the value names is disabled, and state saving then
	    // skips tracked and selected cells.
	    if (!gotIt && Statics.cachedDescription!=null) {
		System.err.println("ERROR: Node UID '"+
				   Statics.cachedDescription+
				   "' invalid");
		Statics.cachedDescription=null;
	    }
	} catch (Exception e) {
	    throw new Exception("ERROR: problem in 'value_names' param");
	}
 
	try {
	    //apply the group
	    properties.put(Statics.CODE_302, getParameter("tm.initial.group").trim());					

	    //apply initial sizing
	    applySizeSpec(getParameter("tm.initial.size").trim());

	    //apply initial coloring
	    applyColorSpec(getParameter("tm.initial.color").trim(), false, false,false,false,null);
	    String s = getParameter("tm.initial.groupcolor");
	    // Without tm.initial.groupcolor, WEIGHTED_AVERAGE is used; it has no '^' and so takes the
	    // plain-name path in applyColorSpec.
	    if (s==null) s="WEIGHTED_AVERAGE";
	    applyColorSpec(s.trim(),true,false,false,false,null);

 	} catch(Exception exp){
	    exp.printStackTrace();
	    System.err.println(exp);
	    throw new Exception("ERROR: problem in tm.initial.group, .size, or .color setting");
 	}

    }

    
    /**
     * parse the cell and text parameters here.
     */
    private void initCellOptions() {
	int i_val=0;
	
	// default cell text model
	ChoiceModel cm = new ChoiceModel();
	FastVector ctv = new FastVector(1,1);
	ctv.addElement(cm);
	properties.put(Statics.CODE_382,ctv);

	readStringParam(true,Statics.CODE_347,"tm.cell.text.font","text.font");
	readStringParam(true,Statics.CODE_383,"tm.group.text.font","text.font");
	readColorParam(true,Statics.CODE_368,"tm.cell.text.color.bright",Color.white);
	readColorParam(true,Statics.CODE_369,"tm.cell.text.color.dark",Color.black);
	readBooleanParam(true,Statics.CODE_400,"tm.cell.text.centered",false);
	
	try {applyCellText(getParameter("tm.initial.celltext"));}
	catch (Exception e) {}
	
	readBooleanParam(true,Statics.CODE_399,"tm.group.gutter.rounded",false);

	readBooleanParam(true,Statics.CODE_408,"tm.selected_cell.hilight.enable",false);
	readColorParam(true,Statics.CODE_409,"tm.selected_cell.hilight.color",Color.yellow);
	readIntParam(true,Statics.CODE_410,"tm.selected_cell.hilight.width",1,1,5);
	readBooleanParam(true,Statics.CODE_387,"tm.cell.size.min.enforce",true);
	readBooleanParam(true,Statics.CODE_361,"tm.cell.size.abs",false);
	readBooleanParam(true,Statics.CODE_360,"tm.cell.size.orig",true); 
	readBooleanParam(true,Statics.CODE_363,"tm.cell.size.invert",false);
	readDoubleParam (true,Statics.CODE_362,"tm.cell.size.ratio",4.0,0.,50.);
	readIntParam(true,Statics.CODE_320,"tm.draw_depth",3,2,5);
	readIntParam(true,Statics.CODE_356,"tm.group.label.depth",2,0,4);
	readIntParam(true,Statics.CODE_323,"tm.cell.gutter.size",1,0,3);
	readIntParam(true,Statics.CODE_318,"tm.cell.size.min",5,0,20);
	readIntParam(true,Statics.CODE_319,"tm.cell.indicator_offset",1,0,1);
	
	readColorParam(true,Statics.CODE_324,"tm.bg.color",Color.black);
	readColorParam(true,Statics.CODE_339,"tm.color.nodata",Color.gray);
	
	readStringParam(true,Statics.CODE_309,"tm.failure_message.text","No results match your criteria.");
	readColorParam(true,Statics.CODE_340,"tm.failure_message.color",Color.black);
	readDoubleParam(true,Statics.CODE_341,"tm.color.stdev_limit",1.5,0.5,3.0);
	
	readBooleanParam(true,Statics.CODE_372,"tm.zoom.keep_aspect_ratio",false);
	
	readIntParam(true,Statics.CODE_378,"tm.cell.type",0,0,2);
	
	i_val=0;
	// Size rule for missing values: 0 unless "min" (1) or "max" (2).
	String s = getParameter("tm.cell.size.n/a");
	if(s != null) {
	    if(s.equalsIgnoreCase("min"))               i_val =1;
	    else if(s.equalsIgnoreCase("max"))  i_val =2;
	}
	properties.put(Statics.CODE_379,new Integer(i_val));
	
	// The track indicator location defaults to 3; "tl" gives 1, "tr" 2, "bl" 4 and "br" 5.
	i_val=3;
	s = getParameter("tm.cell.indicator_track.loc");
	if(s != null) {
	    if(s.equalsIgnoreCase("tl"))            i_val =1;
	    else if(s.equalsIgnoreCase("bl")) i_val =4;
	    else if(s.equalsIgnoreCase("br")) i_val =5;
	    else if(s.equalsIgnoreCase("tr")) i_val =2;
	}
	properties.put(Statics.CODE_308,new Integer(i_val));
	
	
	//BACKGROUND IMAGE
	Image img;
	if ((s=getParameter("applet.bg.image"))!=null) {
	    img=loadImage(getParameter("applet.bg.image").trim() );
	    properties.put("applet.bg.image",img);
	}

	// read the prioritized filters
	if ((s=getParameter("tm.filters.order"))!=null) {
	    properties.put(Statics.CODE_388,Statics.parseStrings(s,",",false,true));
	}
	    
    }


    private void initFonts() throws Exception {
	int font_size = 11;
	String tempFontName,s;
	tempFontName=pickAvailableFont( getParameter("tm.font.list") );
	if ((s= getParameter("tm.font.size.default"))!=null) font_size=Integer.parseInt(s);
	properties.put("text.font.normal",new Font(tempFontName, Font.PLAIN, font_size));
	properties.put("text.font.bold",new Font(tempFontName, Font.BOLD, font_size));
	properties.put("text.font.italic",new Font(tempFontName, Font.ITALIC, font_size));
	properties.put("text.font.bolditalic",new Font(tempFontName, Font.BOLD+Font.ITALIC, font_size));

	// aggregate family names
	properties.put("default.normal",new Font(tempFontName, Font.PLAIN, font_size));
	properties.put("default.bold",new Font(tempFontName, Font.BOLD, font_size));
	properties.put("default.italic",new Font(tempFontName, Font.ITALIC, font_size));
	properties.put("default.bolditalic",new Font(tempFontName, Font.BOLD+Font.ITALIC, font_size));
	
	try {
	    // load custom font choices:
	    // tm.font.names is a comma separated list of names,
	    // tm.font.size.<name> gives the size for each name
	    if ((s=getParameter("tm.font.names"))!=null) {
		FastStringTokenizer fontFFFT = new FastStringTokenizer(s,",");
		while(fontFFFT.hasMoreTokens()) {
		    String fn=fontFFFT.nextToken().trim();
		    // Each custom font name needs its own tm.font.size.<name>; a missing size fails the
		    // whole font setup.
		    int fs=Integer.parseInt( getParameter("tm.font.size."+fn) );
		    properties.put(fn+".normal",new Font(tempFontName, Font.PLAIN, fs));
		    properties.put(fn+".bold",new Font(tempFontName, Font.BOLD, fs));
		    properties.put(fn+".italic",new Font(tempFontName, Font.ITALIC, fs));
		    properties.put(fn+".bolditalic",new Font(tempFontName, Font.BOLD+Font.ITALIC, fs));
		}
	    }
	} catch (Exception tmf) {
	    throw new Exception("ERROR: problem with font_names definition");
	}
	    
    }

	
    /**
     * Read mouse over parameters for the group and cell levels:
     * distance, width, text, background and edge colors and corner images.
     *
     * @return the mouse over mode: 0 default, 1 on click, 2 none
     */ 
    private int initMouseOverOptions(MediaTracker mediaTracker, int appletWidth)  
	throws Exception
    {
	
	int i_val=0,l=0;
	Image tmpimg;
	String s,tmp;

	if ((s=getParameter("tm.mo.click"))!=null     && s.toLowerCase().charAt(0)=='t') i_val=1;
	// Only the first letter is checked. tm.mo.none is read last and wins over tm.mo.click.
	if ((s=getParameter("tm.mo.none"))!=null     && s.toLowerCase().charAt(0)=='t') i_val=2;


	// multilevel mover settings
	String[] LEVELS={"group","cell"};

	for(l=0;l<LEVELS.length;l++) {

	    tmp = parseVersion(versionSpec, 4.1,
				   "tm."+LEVELS[l]+".mo.distance", 
				   null,    this);
	    readIntParam(false,Statics.CODE_342, tmp, 10,0,20);
	    
	    tmp = parseVersion(versionSpec, 4.1,
				   "tm."+LEVELS[l]+".mo.width", 
				   null,    this);
	    // The width's upper bound is 45% of the applet width, for example 360 for an 800-pixel
	    // applet.
	    readIntParam(false,Statics.MOVER_WIDTH, tmp, 200,100,(int) (0.45F*appletWidth));

	    tmp = parseVersion(versionSpec, 4.1,
				   "tm."+LEVELS[l]+".mo.text.color", 
				   null,    this);
	    readColorParam(false,LEVELS[l]+".mo.description.text.color.normal", tmp, Color.black);

	    tmp = parseVersion(versionSpec, 4.1,
				   "tm."+LEVELS[l]+".mo.bg.color", 
				   null,    this);
	    readColorParam(false,LEVELS[l]+".mo.color.background", tmp, Color.gray); 

	    tmp = parseVersion(versionSpec, 4.1,
				   "tm."+LEVELS[l]+".mo.edge.color", 
				   null,    this);
	    readColorParam(false,LEVELS[l]+".mo.color.windowedge", tmp, Color.lightGray); 

	    
	    tmp = parseVersion(versionSpec, 4.1,
				   "tm."+LEVELS[l]+".mo.image.left", 
				   null,    this);
	    if (tmp!=null) {
		tmpimg=loadImage(tmp.trim());
		properties.put(LEVELS[l]+".mo.image.left",tmpimg);
	    }

	    tmp = parseVersion(versionSpec, 4.1,
				   "tm."+LEVELS[l]+".mo.image.right", 
				   null,    this);
	    if (tmp!=null) { 
		tmpimg=loadImage(tmp.trim());
		properties.put(LEVELS[l]+".mo.image.right",tmpimg);
	    }
	}
	
	// rating images
	if ( getParameter("tm.mo.rating.images_list")!=null) {
	    FastStringTokenizer tokenizer=new FastStringTokenizer(getParameter("tm.mo.rating.images_list"),",");
	    while (tokenizer.hasMoreTokens()) {
		String key=tokenizer.nextToken().trim();
		tmpimg=loadImage(getParameter("tm.mo.rating."+key).trim());
		properties.put(key,tmpimg);
	    }
	}
	

	return i_val;
    }


    private void initMenuOptions(MediaTracker tracker,GroupSourceLoader gsl) throws Exception{
	Object[] vals;
	String[] fns;
	String menu_items, menu_actions;

	// fonts/items/actions
	String tmp = parseVersion(versionSpec, 4.0,
				   "tm.cell.menu_items", 
				   null,    this);
	vals=gsl.readValues(tmp,this);
	properties.put(Statics.CODE_335,vals[0]);
	properties.put(Statics.CODE_336,vals[1]);
	properties.put(Statics.CODE_337,vals[2]);
	if ((menu_actions=getParameter("tm.cell.menu_actions"))!=null) {
	    fns=gsl.getFieldNames(menu_actions);
	    properties.put(Statics.CODE_370,fns);
	    if (fns.length!=((String[]) vals[0]).length)
		System.err.println("ERROR: different number of cell menu_items and cell menu_actions");
	}

	if ((tmp=getParameter("tm.cell.one_click_action"))!=null) {
	    properties.put(Statics.CODE_389,tmp);
	}
		
	if ((menu_items=parseVersion(versionSpec, 4.0,
				     "tm.group.menu_items", 
				     null,    this))!=null) {
	    vals=gsl.readValues(menu_items,this);
	    properties.put(Statics.CODE_364,vals[0]);
	    properties.put(Statics.CODE_380,vals[1]);
	    properties.put(Statics.CODE_381,vals[2]);
	}
	// group actions
	if ((menu_actions=parseVersion(versionSpec, 4.0,
				       "tm.group.menu_actions", 
				       null,    this))!=null) {
	    fns=gsl.getFieldNames(menu_actions);
	    properties.put(Statics.CODE_365,fns);
	    if (fns.length!=((String[]) vals[0]).length)
		System.err.println("ERROR: different number of group menu_items and group menu_actions");
	}
		
		

	// timing
	readBooleanParam(true,Statics.CODE_351,"tm.menu.close_on_zoom",false);
		
	readIntParam(true,Statics.CODE_311,"tm.menu.animate.time.on",200,0,200);
	readIntParam(true,Statics.CODE_312,"tm.menu.animate.time.off",100,0,200);
	readIntParam(true,Statics.CODE_310,"tm.menu.animate.fps",24,12,48);

	// tracking prefixes
	readStringParam(true,Statics.CODE_331,"tm.menu.prefix.track","Track");
	readStringParam(true,Statics.CODE_332,"tm.menu.prefix.untrack","Untrack");
		
	//colors
	readColorParam(true,"menu.text.color.normal","tm.menu.text.color",Color.black);
	readColorParam(true,"menu.text.color.highlight","tm.menu.text.hilight.color",Color.white);  
	readColorParam(true,"menu.color.highlight","tm.menu.hilight.color",Color.black); 
	readColorParam(true,"menu.color.background","tm.menu.bg.color",Color.gray);  
	readColorParam(true,"menu.color.boundary","tm.menu.edge.color",Color.darkGray);   
	readColorParam(true,"menu.text.color.disable1","tm.menu.text.disable_shadow.color",Color.darkGray);
	readColorParam(true,"menu.text.color.disable2","tm.menu.text.disable.color",Color.lightGray);

	// read the group corners
	Image img; 
	if (getParameter("tm.menu.image.left")!=null) {
	    img=loadImage(getParameter("tm.menu.image.left").trim())	 ;
	    properties.put("menu.image.left",img);
	}
	if (getParameter("tm.menu.image.right")!=null) {
	    img=loadImage(getParameter("tm.menu.image.right").trim())	 ;
	    properties.put("menu.image.right",img);
	}
		

	
    }
     
    /**
     * Create and associate all dynamic value functions defined for this applet
     */ 
    private void initFunctionalValues() {
	//retrieve array of function definitions
	String dynFuncNames = getParameter("tm.functionalValues");
	if(dynFuncNames == null)
	    return;
	
	FastVector dynFuncs = new FastVector(10,10);
	
	//parse the func names and load func defs
	String[] funcNames = Statics.parseStrings(dynFuncNames, ",");
	for(int i=0; i < funcNames.length; i++) {
	    String dynFuncDef = getParameter("tm.functionDef."+funcNames[i]);
	    DynamicDataFunction func;
	    //break down parameters for function
	    if(dynFuncDef == null) {
		System.err.println("ERROR: missing definition for "+funcNames[i]);
		continue;
	    }
	    String[] parms = Statics.parseStrings(dynFuncDef, ",");
	    
	    //create class
	    Class cls,newFunc;
	    // A function with a class that cannot be loaded is skipped, like one with a missing
	    // definition. Loaded classes are cached in properties by name.
	    if((cls = loadClassCached(parms[0])) == null) 
		continue;
	    
	    //instantiate class
	    try{
		newFunc = cls; 
		func = (DynamicDataFunction)(newFunc.newInstance());
		func.init( funcNames[i], parms, this);
		dynFuncs.addElement(func);
	    }
	    catch (Exception e) {
		System.err.println("ERROR: problem initializing DynamicDataFunction " +
				   parms[0] +
				   ": "+e);
	    }
	}
	
	if(dynFuncs.size() > 0)
	    properties.put( Statics.CODE_373, dynFuncs);
    }



    private Class loadClassCached(String className) {
	Class rc = (Class) properties.get(className);
	if (rc==null) {
	    try {
		rc = Statics.forName( className );
		properties.put(className,rc);
	    } catch (Exception e) {
		System.err.println("ERROR: can't find DynamicDataFunction class "+
				   className+": "+e);
		return null;
	    }
	}
	return rc;
    }

    /**
     * Create a number of random data points
     */
    private void generateSampleData(TreeMapGenerator dataSet, 
				    GroupSourceLoader gsl,
				    int entryCount)
	throws Exception
    {
	double[][] valueRange; // pairs of val,range for double, idx,range for enumvals
	String[][] enumTranslations;
	String[][] dateFields=null;
	int i,j,k;
	Random rnd=new Random();
	String s;
	// parse options
	if ( (s=parseVersion(versionSpec, 4.0,
		       "tm.sample_data.random", 
		       null,    this))!=null) {
	    // A fixed seed makes the sample data repeat from one load to the next.
	    rnd.setSeed(Integer.parseInt(s));
	}

	String[] t=gsl.getFieldNames(parseVersion(versionSpec, 4.0,
			       "tm.cell.menu_actions", 
			       null,    this));
	properties.put(Statics.CODE_370,t);

	int numericCount=0; 
	s=parseVersion(versionSpec, 4.0,
		       "tm.sample_data.value_defs", 
		       null,    this);
	FastStringTokenizer tokens=new FastStringTokenizer(s,"|");
	int gnvl=tokens.countTokens();
	valueRange=new double[gnvl][2];
	enumTranslations=new String[gnvl][];
	    
	// Value names are matched by position to the value definitions, so tm.value_names must list at
	// least as many names as there are definitions.
	String[] valueNames = Statics.parseStrings( getParameter("tm.value_names") , "|" );

	for(i=0;i<gnvl;i++) {
	    FastStringTokenizer tokenizer=
		new FastStringTokenizer(tokens.nextToken().trim(),",");
	    // Each value definition is "min,max" or "min,max,enumLabel". The second number is turned
	    // into a width, for example "10,50" stores [10,40], and values are drawn as 10 + r*40.
	    valueRange[i][0]=(Double.valueOf(tokenizer.nextToken().trim())).doubleValue();
	    valueRange[i][1]=(Double.valueOf(tokenizer.nextToken().trim())).doubleValue();
	    // make range from end
	    valueRange[i][1]-=valueRange[i][0];
	    
	    if (tokenizer.hasMoreTokens()) {
		// enum flag
		enumTranslations[i]=parseEnumValues(tokenizer.nextToken().trim());
		dataSet.defineAttribute(valueNames[i]+ "|TEXT|ENUM");
	    } else {
		enumTranslations[i]=null;
		// Only numeric values go into the value array, so its length is the count of definitions
		// without an enum label.
		numericCount++;
		dataSet.defineAttribute(valueNames[i] + "|NUMBER");
	    }
	}

	// define attributes and flags
	dataSet.defineAttribute("TITLE|TEXT");
	dataSet.defineAttribute("DESC|TEXT");
	    
	String s2;
	if ((s2=parseVersion(versionSpec, 4.0,
			    "tm.sample_data.optional_text", 
			    null,    this))!=null) {
	    FastStringTokenizer tokenizer;
	    tokenizer=new FastStringTokenizer(s2,"|");
	    dateFields=new String[tokenizer.countTokens()][2];
	    for (i=0;i<dateFields.length;i++) {
		// parse creating of keyval,type
		s=tokenizer.nextToken();
		// Each optional text definition is "name`TYPE". TYPE "DATE" defines a date attribute; any
		// other TYPE defines text filled as "TYPE i".
		dateFields[i][0]=s.substring(0,s.indexOf('`'));
		dateFields[i][1]=s.substring(s.indexOf('`')+1);
		if (dateFields[i][1].equals("DATE")) {
		    dataSet.defineAttribute(dateFields[i][0]+"|DATE|yyyy.MM.dd|MM.dd.yyyy");
		} else {
		    dataSet.defineAttribute(dateFields[i][0]+"|TEXT");
		}
	    }
	}
	    
	dataSet.renumberAttributes();
	

	for(i=0;i<entryCount;i++) {
	    FastHashtable map=new FastHashtable(7);
	    map.put("TITLE","Sample "+i);
	    map.put("DESC","This is a sample piece of data.");
	    if (i==37 && entryCount==38) {
		map.put("TITLE","Sam");
		map.put("DESC","Master of Python and creator of the support applets, " +
			"he would like nothing better than to spend the rest of his life " +
			"building speakers and tube amps.");
	    } else if (i==42 && entryCount==43) {
		map.put("TITLE","Alex");
		map.put("DESC","The official master of treemaps and creator of the " +
			"paradigm-shifting magnificence which is Honeycomb, he is a man " +
			"entirely without hubris.");
	    }
	    if (dateFields!=null) {
		for (j=0;j<dateFields.length;j++) {
		    if (dateFields[j][1].equals("DATE")) {
			DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd");
			Date now = new Date();
			// The random long is cut to an int number of milliseconds, so sample dates fall within
			// about ±24.8 days of now.
			Date now2=new Date( now.getTime()+ (int) rnd.nextLong());
			map.put(dateFields[j][0],fmt.format( now2 ));
		    } else {
			map.put(dateFields[j][0],dateFields[j][1]+" "+i);
		    }
		}
	    } 

	    double[] valuesFromSet=new double[numericCount];
	    int cnt=0;

	    for(j=0;j<gnvl;j++) {
		    double d = rnd.nextDouble();
		    d = d * valueRange[j][1] + valueRange[j][0];  // 0,1 range to actual
		    if (enumTranslations[j]!=null) {
			// enum, put val in range into map, store
			d=Math.round(d);
			// With no enum_values parameter the table holds just the label, and the value is
			// appended to it. For example label "Grade" with d=3 gives "Grade3".
			if (enumTranslations[j].length==1) {
			    map.put(enumTranslations[j][0],enumTranslations[j][0]+(int) d );
			} else {
			    // Index 0 holds the label, so the minimum maps to index 1. For example with min 1,
			    // d=1 gives k=1 and d=3 gives k=3. Indices past the table give "other".
			    k=((int) d)+(1-(int) valueRange[j][0]);
			    if (k<enumTranslations[j].length)
				map.put(enumTranslations[j][0],enumTranslations[j][k]);
			    else
				map.put(enumTranslations[j][0],"other");
			}
		    } else {
			valuesFromSet[cnt]=d;
			cnt++;
		    }
	    }	    
 	    try {
 		dataSet.addNode(map,valuesFromSet,null);
 	    } catch(Exception lde) {
 		System.out.println(lde);
 	    }
    
	} // loop i
    }
    
    private String[] parseEnumValues(String label) {
	String s2;
	String[] valStrings;
	int i;
	if ( (s2=getParameter("tm.sample_data.enum_values."+label))!=null) {
	    FastStringTokenizer tokenizer=
	    new FastStringTokenizer(s2,"|");
	    valStrings=new String[1+tokenizer.countTokens()];
	    
	    for(i=1;i<valStrings.length;i++) {
		valStrings[i]=tokenizer.nextToken().trim();
		// apply character substitutions
		valStrings[i]=Statics.doCharSubstitution(valStrings[i]);
	    }
	} else {
	    valStrings=new String[1];
	}
	// Slot 0 always holds the label itself and the enum values start at slot 1. generateSampleData
	// relies on this layout.
	valStrings[0]=label;
	return valStrings;
    }

}
