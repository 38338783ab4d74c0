package unnamed;

import java.awt.Graphics;
import java.awt.MediaTracker;

import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;

// /////////////////////////////////////////////////////////////////////////
// Generates a textual status/feedback indicator based on the update    //
// messages HC sends after each response.                              //
//                                                                   //
// label|separator|suffix[|T]
public class SAE_StatusBar extends SupportAppletElement
{
	/**
	 * subscribesTo compares with ==, so this is matched as one exact value, not tested bit by bit.
	 */
	int subscriptionMask = 67109888;

	String statusText; // here is the complete message to be displayed //
 
	String separator;  // separates @ visible and total             //
	String suffix;    // static suffix after total                 //
	/**
	 * When true, total is shown before visible.
	 */
	boolean swapped = false; // if T then show @ total first ... not visible //
	
	public SAE_StatusBar(SupportApplet spa, MediaTracker tracker, 
	                     String statusString)
	{
	    if (spa == null || statusString == null)       // for subclass //
	        return;                                   // //

		SAEid     = getSAEid();

		// If the parse fails, label or separator may stay null, and receivePOmessage then reports
		// nothing.
		if (parseStatusSpec(spa, statusString) == false)
		{
			System.err.println("ERROR: SupportApplet: can't parse '" + statusString + "'");
			return;
		}

	} //SAE_ Status Bar//


	/**
	 * Returns at most one element, and an empty array when "status" is absent.
	 */
	public static SupportAppletElement[] generateControls(SupportApplet spa, Object insets, MediaTracker tracker)
	{
		String paramName = spa.getParameter("status");
		SupportAppletElement[] statusBar = new SupportAppletElement[0];
		
		if (paramName != null)
		{
			statusBar = new SupportAppletElement[1];
			statusBar[0] = new SAE_StatusBar(spa, tracker, paramName);
		} //if status text param is present//
					
		return statusBar;
		
	} // generateControls for SAE_Status Bar //
	
	/*****************************************/
	public boolean subscribesTo(int messageType) {
		if(messageType != subscriptionMask)
			return false;
		else
			return true;
	}
	
	public int getSubscriptions() {
		return subscriptionMask;
	} 

	// ///////////////////////////////////////////////////////
    // This method will forward all non-mouse messages that//
    // the applet subscribes to to the appropriate place  //
	public boolean receivePOmessage(HoneycombAppletMessage m) throws Exception 
	{
	    // Expects an HCUpdateMessage. Any other type throws ClassCastException to the caller.
	    int visible = ((HCUpdateMessage)m).visible;
	    int total   = ((HCUpdateMessage)m).total;

	    // without a label or separator there is nothing to show //
	    if (label == null || separator == null)
	        return false;
    
	    // With label "Showing ", separator " of " and suffix " rows", visible 12 and total 40 give
	    // "Showing 12 of 40 rows". Swapped gives "Showing 40 of 12 rows".
	    if (swapped == false)
	        statusText = ""+ label.concat(""+visible).concat(separator).concat(""+total).concat(suffix);
	    else
	        statusText = ""+ label.concat(""+total).concat(separator).concat(""+visible).concat(suffix);

	    return true;

	} // receive message for Status Bar //


	// //////////////////////////////////////////
	// Iterate through the labels and draw each //
	protected void drawLabel(Graphics g)
	{
	    g.setFont(labelF);
	    g.setColor(labelC);

	    // if status has already been filled in, then print that! //
	    if (statusText != null)
	    {
	        int lineHgt = g.getFontMetrics().getHeight();
	        int ii = 0, jj = 0, line = 0;
	        int len = statusText.length();
	        // each literal "\n" in the text starts a new line //
	        while (jj < len)
	        {
	            // Splits on the two characters backslash and n, not on a newline character. ii
	            // skips both.
	            jj = statusText.indexOf("\\n", ii);
	            if (jj == -1)
	                jj = statusText.length();
	            g.drawString(statusText.substring(ii,jj),
	                         labelLoc.x, labelLoc.y+line*lineHgt);
	            ii = jj+2;
	            line++;
	        }
	        return;
	    }

	    // otherwise, just print the static label //
	    super.drawLabel(g);
	}
	// INTERNAL UTILITIES //
	private boolean parseStatusSpec(SupportApplet app, String statusString)
	{

        if (statusString == null)
          return  false;

		// set up a tokenizer for the label strings //
		String[] statusVals = parseTokens(statusString, "|");

		// Needs label|separator|suffix. An optional fourth part "t" swaps the order.
		if (statusVals.length < 3)
			return  false;

		parseLabel(statusVals[0]); 

	    // if labelLoc wasn't filled in, then label DEF has a problem //
	    if (labelLoc == null)
	        return false;

		separator = statusVals[1];
		suffix    = statusVals[2];

        if (statusVals.length > 3)
            if ((statusVals[3].trim()).equalsIgnoreCase("t"))
                swapped = true;

    	/* WE MADE IT THROUGH ALL THE PERILS OF PARSING! */

		return  true;
   
	} 
}
