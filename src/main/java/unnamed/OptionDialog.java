package unnamed;

import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;

/**
 * Modal notice for the FieldApplet: the lines of text above either button1 alone or button2 and
 * button3. The label of the button pressed goes back to the applet as the arg of an ACTION_EVENT.
 */
public class OptionDialog extends PopupDialog {
    FieldApplet target;

    public OptionDialog(Frame f, String dialogTitle, boolean modal, String text, boolean twoButtons,
			FieldApplet target, String button1, String button2, String button3) {
	super(f, dialogTitle, modal);
	this.target = target;
	addLines(text);
	Panel buttons = new Panel();
	String[] labels = twoButtons ? new String[] {button2, button3} : new String[] {button1};
	for (int i = 0; i < labels.length; i++) {
	    Button b = new Button(labels[i]);
	    b.addActionListener(this);
	    buttons.add(b);
	}
	add("South", buttons);
	pack();
    }

    public void actionPerformed(ActionEvent e) {
	// Disposed first, because Autocorrect rebuilds the treemap and may open another notice.
	dispose();
	target.handleEvent(new Event(e.getSource(), Event.ACTION_EVENT, e.getActionCommand()));
    }
}
