package unnamed;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Component;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.PostOffice;
import postoffice.TrackingMessage;

// ///////////////////////////////////////////////////////
// This class creates and controls the 'tracking'     //
// HoneyComb support applet item. It implements buttons //
// that post tracking 'REMOVE' messages               //
public class SAE_Tracking extends SupportAppletElement
{
    Button primaryButton, 
           secondaryButton=null;
    String buttonLabel;

    /**
     * Replaced by the applet passed to the public constructor. The protected constructor keeps
     * this instance.
     */
    SupportApplet owner = new SupportApplet();

 protected SAE_Tracking()
 {
    // for subclasses //
 }

    public SAE_Tracking(SupportApplet spa, MediaTracker tracker, String trackingSpec)
    {
        if (spa == null || trackingSpec == null)       // for subclass //
            return;                                   // //

        owner = spa;
        SAEid        = getSAEid();

        if (parseTrackingSpec(spa, trackingSpec) == false)
        {
            System.err.println("ERROR: SupportApplet: can't parse '" + trackingSpec + "'");
            return;
        }

    }//constructor for tracking////

    public static SupportAppletElement[] generateControls(SupportApplet spa,Object insets,MediaTracker tracker)
    {
        String trackingSpec = spa.getParameter("tracking");
        SupportAppletElement[] controls = new SupportAppletElement[0];
		
        if (trackingSpec != null)
        {
            controls = new SupportAppletElement[1];
            controls[0] = new SAE_Tracking(spa, tracker, trackingSpec);
        }
        return controls;
    }

    // #### REDEFINED FROM SUPPORTAPPLETELEMENT #### //
    // //////////////////////////////////////////////////////////
    // This method will indicate whether the support applet     //
    // tracks the indicated control or not.                     //
    public boolean usesControl(Object controlObj)
    {
        // Without this check a null argument would match an unset secondaryButton, which is also
        // null.
        if (controlObj == null)
            return  false;

        if (controlObj == primaryButton || controlObj == secondaryButton)
            return  true;

        else
            return  false;

    } // usesControl //


    // #### REDEFINED FROM SUPPORTAPPLETELEMENT #### //
    // ///////////////////////////////////////////////
    // This method will get the main control whose  //
    // state will be used to modify the SupportApplet //
    // in some way.                                //
    public Component getPrimaryControl()
    {
        return  primaryButton;
    } // getPrimaryControl //


    // #### REDFINED FROM SUPPORTAPPLETELEMENT #### //
    // /////////////////////////////////////////////////////////
    // This method should be implemented to be called whenever//
    // the command is an action.                             //
    public void action(SupportApplet app, Object supportApplet_command, Object string_command)
    {
        // Both buttons post REMOVE. The flag tells the receiver whether the primary button was
        // pressed.
        if (supportApplet_command == primaryButton)
        {
            postMessage("REMOVE", true);
        }
        else if (supportApplet_command == secondaryButton)
        {
            postMessage("REMOVE", false);
        }
        
    }// action //
    
	// ///////////////////////////////////////////////////////
    // Since this class needs to fire off 2 messages a lot,//
    // set up a simple routine to do simple msgs          //
	protected void postMessage(String message, boolean first)
	{
		// Only "REMOVE" is posted. Any other string is ignored.
		if (message.equals("REMOVE"))
		{
		    PostOffice.post(new TrackingMessage(message, first), owner.getGroup());
		}
	}

    // Control the desired state of the button //
    public void setEnable(boolean isEnabled) {
        // Affects only the primary button.
        if (primaryButton != null)
            primaryButton.setEnabled(isEnabled);
    }

 
    // - - - - - - - - - - - - - - - - INTERNAL UTILITY METHODS - - - - - - - - - - - - - - -  //

    // deal with setting up the button def line in the popup def. string //
    // > label|button label^LOCAL RECT|button label^LOCAL RECT  //
    private boolean parseTrackingSpec(Applet app, String trackingSpec)
    {
        if (trackingSpec == null)
            return  false;

        /* set up a tokenizer for the label strings */
        String[]  trackingStrings = parseTokens(trackingSpec, "|");

        // Needs exactly three parts: label|label^RECT|label^RECT. An empty part skips its label or
        // button, so "|Remove^RECT|" gives only a primary button.
        if (trackingStrings.length != 3)
            return  false;
        if (trackingStrings[0].length() > 0)
            parseLabel(trackingStrings[0]);
        if (trackingStrings[1].trim().length() > 0)
        {
            // Each button part must be "label^rectangle". A null rectangle fails the whole parse.
            String[] buttonDef = parseTokens(trackingStrings[1],"^");
            buttonLabel = buttonDef[0].trim();

            Rectangle dimensions = parseRectangle(buttonDef[1]);
            if (dimensions != null)
            {
                primaryButton = addButtonControl(app, buttonLabel, dimensions);
                primaryButton.setVisible(true);
            }
            else
            {
                System.out.println("Tracking Param Error: Invalid button location" );
                return false;
            }
        }

        if (trackingStrings[2].trim().length() > 0)
        {
            String[] buttonDef = parseTokens(trackingStrings[2], "^");
            // buttonLabel is overwritten, so it ends up holding the last parsed button label.
            buttonLabel = buttonDef[0].trim();

            Rectangle dimensions = parseRectangle(buttonDef[1]);
            if (dimensions != null)
            {
                secondaryButton = addButtonControl(app, buttonLabel, dimensions);
                secondaryButton.setVisible(true);
            }
            else
            {
                System.out.println("Tracking Param Error: Invalid button location" );
                return false;
            }
        }


        /* WE MADE IT THROUGH ALL THE PERILS OF PARSING!  */
        return  true;

    }//parseTrackingSpec//



}// class SAE_Tracking//
