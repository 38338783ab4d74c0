package postoffice;

import java.applet.Applet;

import unnamed.FastHashtable;
import unnamed.FastVector;
import unnamed.FieldApplet;
import unnamed.HoneycombApplet;

/**
 *
 * PostOffice.java 
 * 
 * Class used to manage subscriptions and dispatch messages from FieldApplet
 * to SAE's. 
 * 
 * A singleton 
 * 
 */

public class PostOffice {
    private FastVector messageMaps = new FastVector(5,5);
    /**
     * During class initialization instance is still null, so getInstance builds the single object
     * here. Later calls return that same object.
     */
    private static PostOffice instance = getInstance(); 
    /**
     * Field initializers run in order, so messageCache and the later fields are set only once the
     * constructor runs inside getInstance.
     */
    private MessageCache messageCache = new MessageCache();
    private FastHashtable subscriberList = new FastHashtable(12); // to display all subscribers list
    private int subscriberIdCounter; // suffix for generating subscriberIDs
    private StatsThread statsThread; // to keep track of time and do periodic roll call
    private Applet fieldApplet; // the FieldApplet that subscribed, if any
    
    /**
     *	subscribe: Add a new subscription entry
     */
    public static void subscribe(Applet appletRequesting, int messageMask, String ag)
    {
	// Every static entry point forwards to the one instance.
	instance.addSubscriber(appletRequesting, messageMask, ag);
    }
    /**
     *	unsubscribe: Remove ALL subscribed events for the applet
     */
    public static int unsubscribe(Applet appletRequesting)
    {
	// A mask of 0 removes every subscription of the applet.
	return instance.removeSubscriber(appletRequesting, 0);
    }
    /**
     *	unsubscribe: Remove subscribed event for the applet using the messageMask
     */
    public static int unsubscribe(Applet appletRequesting, int messageMask)
    {
	return instance.removeSubscriber(appletRequesting, messageMask);
    }

    /**
     *	post: Dispatch the new message to all subscribers
     */
    public static void post(HoneycombAppletMessage message, String ag)
    {
	instance.dispatch(message, ag);
    }
    
    private static synchronized PostOffice getInstance () {
	if (instance != null)
	    return instance;
	else return new PostOffice();
    };
     
    protected PostOffice()
    {
	// do Nothing          
    }
    
    /**
     *	addSubscriber: Add a new subscription entry
     */
    protected void addSubscriber(Applet appletRequesting, int messageMask, String ag)
    {
	// a place to squirrel away the field_applet if it subscribes here, so we call
	//  a 'deathwatch' routine from that 
	if (appletRequesting instanceof FieldApplet) {
	    // Kept so its later unsubscribe can wait for and drop the cached groups.
	    fieldApplet = appletRequesting;
	    System.out.println("found FieldApplet subscribing: " + appletRequesting);
	}
	// keep this applet on global subscriberList used for diagnostics (per group, below)
	
	// Create a new AppletSubscription object
	AppletSubscription m = new AppletSubscription(appletRequesting, messageMask, ag);
	// put it in the subscription list
	messageMaps.addElement(m);
	System.out.println("subscribe: new mm, applet = " + appletRequesting + 
	    " msgMask = " + Integer.toHexString(messageMask));
	// Now update the MessageCache
	String[] groups = m.getGroups();
	// Each listed group gets its count raised and its cached messages replayed to the new
	// subscriber.
	for (int i = 0; i < groups.length; i++) {
	    // process each ag for this AppletSubscription
	    // Increment message group count, and filter new groups messages
	    addToSubscriberList(appletRequesting, groups[i]);
	    messageCache.subscribe(groups[i]);
	    messageCache.deliverToGroup(appletRequesting, messageMask, groups[i]);
	}
    }
    
    /**
     *	removeSubscriber: Remove all the subscription entries, or a if messageMask > 0, the one
     *	that matches the applet.
     */
    protected int removeSubscriber(Applet appletRequesting, int messageMask)
    {
	int removeCnt = 0;
	// Remove all matching entries
	for (int i = 0; i < messageMaps.size() ; i++) {
	    AppletSubscription m = (AppletSubscription) messageMaps.elementAt(i);
	    // if there isn't a masked applet, or it is the one we are looking for
	    if ((messageMask <= 0) || (m.getMessageMask() == messageMask))
	    {
		// see directly if it is our applet_requesting
		if (m.getApplet() == appletRequesting) {
		    messageMaps.removeElementAt(i);
		    // Step back so the element shifted into slot i is not skipped.
		    i--;
		    removeCnt++;
		    System.out.println("removed messageMap element, removeCnt = " + removeCnt);
		    
		    String[] groups = m.getGroups();
		    for (int j = 0; j < groups.length; j++) {
			// process each ag for this AppletSubscription
			// Decrement message group count
			
			// remove from subscriberList too
			removeFromSubscriberList(appletRequesting, groups[j]);
			
			messageCache.unsubscribe(groups[j]);
			if (appletRequesting instanceof FieldApplet) {
			    if (appletRequesting == fieldApplet) {
				System.out.println("found FieldApplet unsubscribing: " + appletRequesting);
				// Blocks the caller for up to about 100 seconds per group while subscribers
				// remain.
				messageCache.waitAndDestroy(groups[j]);
			    }
			}
		    }
		}
	    }
	}
	return removeCnt;
    }

    /**
     *	dispatch: Dispatch the new message to all subscribers
     */
    protected void dispatch(HoneycombAppletMessage message, String ag)
    {
	// For each message subscription, check to see if the subscriber is
	// interested in this applet_group, and who wants this type of message
	for (int i = 0; i < messageMaps.size() ; i++)
	{
	    // A subscriber gets the message only if its mask shares a bit with the code and one of its
	    // groups is one of the comma separated names in ag.
	    AppletSubscription m = (AppletSubscription) messageMaps.elementAt(i);                
	    // test if applet_group values overlap ag
	    // test if messageMask values contains message.messageCode
	    // use "indexOf" logic in matchesAnyGroup, &= logic below
	    if (((m.getMessageMask() & message.messageCode) != 0) && 
		(m.matchesAnyGroup(ag))) {
		// forward the event to the subscribing applet
		AppletMessageEvent evt = new AppletMessageEvent(m.getApplet(), message.messageCode, message);		
		// Delivery is synchronous; each handleEvent runs on the posting thread before the next
		// subscriber.
		m.getApplet().handleEvent(evt);
	    }
	}
	// Add to MessageCache as part of dispatch
	messageCache.cacheMessage(message, ag);
	
    }

    /**
    *   maintain a subscriberList, complete with group and ID lists
    */
    protected void addToSubscriberList(Applet appletRequesting, String ag)
    {
	// get the hashtable for this group name
	FastHashtable groupTable = (FastHashtable) subscriberList.get(ag);
	// Tables are keyed by the single group name passed in.
	if (groupTable == null) {
	    groupTable = new FastHashtable(12); // create a new one
	}
	// put applet into group table using "ID" property as unique key
	String appletID = ((HoneycombApplet) appletRequesting).getID();
	// if there ain't no id, then make one up
	if (appletID == null || appletID.equals("") ) {
	    // Generated IDs run subscriberID-0, subscriberID-1, and are written back so later removal
	    // finds the same key.
	    appletID = "subscriberID-" + Integer.toString(subscriberIdCounter++);
	    // forward this ID back into the applet, so it can send it back up
	    ((HoneycombApplet) appletRequesting).setID(appletID);
	    System.out.println("generated new subscriber ID: " + appletID);
	}
	// add applet to group list using ID as key
	groupTable.put(appletID, appletRequesting);
	// put it back in subscriberList
	subscriberList.put(ag, groupTable);
	System.out.println("added applet to subscriberList: " + appletID + " size= " + groupTable.size());
	// start a thread if we don't have one
	if (statsThread == null) {
	    statsThread = new StatsThread(instance);
	    statsThread.start();
	}
	
    }
    
    protected void removeFromSubscriberList(Applet appletRequesting, String ag)
    {
	// get the hashtable for this group name
	FastHashtable groupTable = (FastHashtable) subscriberList.get(ag);
	// Emptied group tables stay in subscriberList.
	if (groupTable != null) {
	    String appletID = ((HoneycombApplet) appletRequesting).getID();
	    // remove this applet from the group's table
	    groupTable.remove(appletID);
	    // NO putting it back in subscriberList, if we don't have to
	    System.out.println("removed applet from subscriberList: " + appletID + " size= " + groupTable.size());
	}
    }
    /*
     * go through all groups in the subscriberList 
     * and announce ourself to all applets listed
     */
    public void subscriberRollCall() {
	Object[] groups = subscriberList.getKeyArray();
	for (int i = 0; i < groups.length; i++) {
	    FastHashtable groupTable = (FastHashtable) subscriberList.get(groups[i]);
	    Object[] appletIDs = groupTable.getKeyArray();
	    // variation on 'for all elements at key...' 
	    for (int j = 0; j < appletIDs.length; j++) {
		Applet target = (Applet) groupTable.get(appletIDs[j]);  
		String id = ((HoneycombApplet) target).getID();
		try {
		    // this should tell us if it's a stale ref or not,
		    // NOT caught by the subscribe/unscubscribe actions
		    // retrieve all the state from this applet, 
		    Object[] state = ((HoneycombApplet) target).getState();
		    // just report the # of objects in return value, for now.
		    System.out.println("subscriberRollCall: found applet ID = " + id + 
			", num state objs = " + state.length);
		} catch (Exception e) {
		    System.out.println("Error getting state from applet ID = " + id);
		    e.printStackTrace();
		}
	    }
	}
    }
    
    /**
     * Called when the stats thread exits; the cleared list and null thread let the next
     * subscription start a new thread.
     */
    public void closeStats() {
	statsThread = null;
	subscriberList = new FastHashtable(12);
    }
}
