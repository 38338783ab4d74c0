package unnamed;

import java.awt.Button;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

/**
 * Warning from the state SAE: the lines of the message above an OK button. OK or closing the
 * window disposes it and gives the SAE's controls back.
 */
class NoticeDialog extends PopupDialog {
    SAE_SaveState owner;

    public NoticeDialog(Frame f, String title, boolean modal, String message, SAE_SaveState owner) {
	super(f, title, modal);
	this.owner = owner;
	addLines(message);
	Panel buttons = new Panel();
	Button ok = new Button("OK");
	ok.addActionListener(this);
	buttons.add(ok);
	add("South", buttons);
	addWindowListener(this);
	pack();
    }

    public void actionPerformed(ActionEvent e) {
	dispose();
	owner.setEnable(true);
    }

    public void windowClosing(WindowEvent e) {
	dispose();
	owner.setEnable(true);
    }
}
