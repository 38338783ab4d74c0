package postoffice;

import java.applet.Applet;
import java.awt.Event;

/*
 * AppletMessageEvent.java
 *
 * This event is created by the PostOffice and sent to the targets
 */

public class AppletMessageEvent extends Event {
    /**
     * The message code becomes the AWT event id and the message the event argument.
     */
    public AppletMessageEvent(Applet target,int id, HoneycombAppletMessage arg)
    {
        super(target, id, arg);
    }
}
