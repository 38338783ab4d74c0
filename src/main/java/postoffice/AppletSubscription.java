package postoffice;

import java.applet.Applet;

import unnamed.FastStringTokenizer;

/**
*
* AppletSubscription
*
* Keeps track of subscription info for a single Applet:
* 	- Applet
*   - Message Categories / Sub-types
*	- Applet Group
*/

class AppletSubscription {
    private Applet applet; // pointer to the applet that subscribed
    private int messageMask; // message types this applet is interested in
    private String[] groups; // applet group names
    
    /**
    *   constructor
    */
    AppletSubscription(Applet a, int mm, String gsStr) {
	// One subscription per subscribe call, so the same applet can hold several.
	this.applet = a;
	this.messageMask = mm;
	// the applet_group string consists of 1 or more "groups." Parse 
	// comma separated list of group names from "Applet_group" string
	FastStringTokenizer fst = new FastStringTokenizer(gsStr, ","); 
	// one slot per token
	groups = new String[fst.countTokens()];
	for (int g = 0; g < groups.length; g++)
	{
	    groups[g] = fst.nextToken();
	}
    }
    /*
    *	getApplet returns handle to the Applet
    */
    public Applet getApplet() {
	return this.applet;
    }
    /*
    *	get the message mask
    */
    public int getMessageMask() {
	return this.messageMask;
    }
    /*
    * determine if this applet is interested in the message based on the applet_group(s) found there
    */
    public boolean matchesAnyGroup(String ag) {
	// find any overlap between ag and groups
	for (int g = 0; g < groups.length; g++)
	{
	    // Whole-name test within the comma separated list. Group "g1" matches "g1,g2" but not "g10".
	    if (("," + ag + ",").indexOf("," + groups[g] + ",") != -1) return true;
	}
	return false;
    }
    /*
    *	get the parsed applet group names
    */
    public String[] getGroups() {
	return this.groups;
    }
    
}
