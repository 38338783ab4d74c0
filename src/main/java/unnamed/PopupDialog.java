package unnamed;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;

/**
 * Base of the popup dialogs: a Dialog that can be its own action, text, item, window and mouse
 * listener. Every listener method does nothing here; subclasses register themselves and override
 * the ones they need.
 */
public class PopupDialog extends Dialog
    implements ActionListener, TextListener, ItemListener, WindowListener, MouseListener {

    public PopupDialog(Frame owner, String title, boolean modal) {
	super(owner, title, modal);
    }

    /** Adds the lines of text, a Label each, in the center. */
    protected void addLines(String text) {
	Panel lines = new Panel(new GridLayout(0, 1));
	StringTokenizer st = new StringTokenizer(text, "\n");
	while (st.hasMoreTokens())
	    lines.add(new Label(st.nextToken()));
	add("Center", lines);
    }

    public void actionPerformed(ActionEvent e) {}
    public void textValueChanged(TextEvent e) {}
    public void itemStateChanged(ItemEvent e) {}
    public void windowOpened(WindowEvent e) {}
    public void windowClosing(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
    public void mouseClicked(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
}
