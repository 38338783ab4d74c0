package postoffice;

import java.applet.Applet;

import unnamed.FastHashtable;
import unnamed.FastVector;

/**
 * MessageCache.java 
 * 
 * A class to manage the set of newest (latest) messages sent for each 
 * "applet group." 
 */ 
 
class MessageCache { 
    // provide the basis for a lookup on group
    class MessageSet {
	/**
	 * Holder slot, so a newer message can replace the cached one in place.
	 */
	public HoneycombAppletMessage message;
    }
    
    // subscriber count and cached messages of one applet group
    class AppletGroup {
	/**
	 * Raised by subscribe and lowered by unsubscribe with no floor, so it can drop below zero.
	 */
	public volatile int subCount;
	public FastVector messages;
	
	AppletGroup() { 
	    messages = new FastVector(5,5);
	}
    }
    
    /**
     * Maps applet group name to AppletGroup. Entries are made by subscribe or by the first cached
     * message.
     */
    private FastHashtable subscriberGroups = new FastHashtable(); // bucket for messages
    
    // flag set via the setter; not read within this class
    private boolean msgCacheDestroyFlag = false;
    public void setMsgCacheDestroyFlag(boolean oper) { 
	msgCacheDestroyFlag = oper; 
	System.out.println("setting msgCacheDestroyFlag = " + oper);
    }

    /**
     * Polls every 100 ms for up to 1000 rounds, about 100 seconds, and removes the group only once
     * no subscribers remain. An interrupt stops the wait early, and the group is kept if subCount
     * is still above zero.
     */
    public void waitAndDestroy( final String ag ) { 
	// somehow make sure this is the last message in this group, to avoid race issue
	AppletGroup aGroup = (AppletGroup) subscriberGroups.get( ag ); 
	if ( aGroup != null) {
	    int i = 0;
	    while (aGroup.subCount > 0 && i < 1000) {
		System.out.println("waitAndDestroy: waiting to destory applet_group = " + ag);
		try {
		    Thread.sleep(100);
		    i++;
		} catch (InterruptedException ie) {
		    // stop waiting when interrupted
		    break;
		}
	    }
	    // only destroy if all subscribers are GONE
	    if (aGroup.subCount <= 0) {
		//Remove OK
		subscriberGroups.remove(ag);
		System.out.println("Removed mapping for applet_group: " + ag);
	    } else System.out.println("Warning: gave up waitAndDestroy, applet_group = " + 
		ag + " subCount = " + aGroup.subCount);
	}
    }
        
    /**
     *	add the subscriber to the applet group's list
     */
    public void subscribe(final String ag) {
	 System.out.println("MessageCache: subscribe ag = " + ag);
	// See if we have an AppletGroup for 'ag'
	// If not, create one...
	AppletGroup aGroup = (AppletGroup) subscriberGroups.get(ag);
	if (aGroup == null) {
	    aGroup = new AppletGroup( );
	    subscriberGroups.put( ag, aGroup );
	}
	// Increment count
	synchronized (aGroup) {
	    aGroup.subCount++;
	}
	
	System.out.println("MessageCache: current subCount = " + aGroup.subCount);
    }
    /**
     *	find all cached messages for the applets subscription list and 
     *  deliver to the filter() routine for that applet to decide if it wants
     *  it.
     */
    public void deliverToGroup(final Applet a, final int messageMask, final String ag) {
	// See if we have an AppletGroup for 'ag'
	AppletGroup aGroup = (AppletGroup) subscriberGroups.get(ag);
	// Replays cached messages to a new subscriber through its own handleEvent. Messages whose code
	// shares no bit with the mask are skipped.
	if (aGroup != null)    {
	    //For each message in the list, match against message mask,
	    //and filter... 
	    for (int i = 0; i < aGroup.messages.size(); i++) {
		    MessageSet m = (MessageSet) aGroup.messages.elementAt(i);
		    // test if messageMask values contains m.message.messageCode
		    if ((messageMask & m.message.messageCode) != 0) {
			// allow the subscribing applet to handle it (again)
			a.handleEvent(new AppletMessageEvent(a, m.message.messageCode, m.message));
		    }
	    }
	} 
	// else   Nothing to do!
    }
    /**
     *	Decrement the subscription count for the applet group
     */
    public void unsubscribe(final String ag) {
	// See if we have an AppletGroup for 'ag'
	// If not, Nothing to do!
	AppletGroup aGroup = (AppletGroup) subscriberGroups.get(ag);
	if (aGroup != null)    {
	    // Decrement ct
	    synchronized (aGroup) {
		aGroup.subCount--;
	    }
	    System.out.println("Unsubscribed: ag = " + ag + " remaining subCount = " + aGroup.subCount);
	}
    }
    /**
     *	cache the message, figuring out where it goes based on the applet_group
     */
    public void cacheMessage(HoneycombAppletMessage msg, String ag) {
	// See if we have an AppletGroup for 'ag'
	AppletGroup aGroup = (AppletGroup) subscriberGroups.get(ag);
	// A group first seen here starts with no subscribers, so messages posted before anyone
	// subscribes are still kept for later replay.
	if (aGroup == null) {
	    // Create a new MessageSet
	    MessageSet m = new MessageSet();
	    m.message = msg;
	    aGroup = new AppletGroup( );
	    aGroup.subCount = 0;
	    // Add it
	    aGroup.messages.addElement(m);
	    subscriberGroups.put(ag, aGroup);
	}
	else    // See if message exists...
	{
	    MessageSet m;
	    int i;
	    for (i = 0; i < aGroup.messages.size(); i++) {
		m = (MessageSet) aGroup.messages.elementAt(i);
		// One cached entry per messageCode and SAEid pair; a newer message overwrites the older
		// one.
		if ((msg.messageCode == m.message.messageCode) && 
		    (msg.SAEid == m.message.SAEid)) {
		    m.message = msg;
		    break;
		}
		
	    }

	    // If not, Add the key entry
	    if (i >= aGroup.messages.size())
	    {
		// Add it
		m = new MessageSet();
		m.message = msg;
		aGroup.messages.addElement(m);
	    }
	}
    }
}
