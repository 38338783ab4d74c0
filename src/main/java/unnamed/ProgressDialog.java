package unnamed;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;

/**
 * Progress of an export: a status line above a bar filled to the fraction done. The worker thread
 * calls updateStatus as it goes and close when it ends, which gives the export button back.
 * Closing the window interrupts the worker.
 */
class ProgressDialog extends PopupDialog {
    SAE_ExportData sae;
    Label status;
    double fraction = 0;
    Thread processingThread;
    boolean closed = false;

    public ProgressDialog(Frame f, String title, boolean modal, Rectangle bounds, String message, SAE_ExportData sae) {
	super(f, title, modal);
	this.sae = sae;
	status = new Label(message);
	add("North", status);
	setBounds(bounds);
	addWindowListener(this);
    }

    public void noteProcessingThread(Thread thread) {
	processingThread = thread;
    }

    public void updateStatus(String message, double fraction) {
	status.setText(message);
	this.fraction = fraction;
	repaint();
    }

    public void paint(Graphics g) {
	Insets in = getInsets();
	int width = getSize().width - in.left - in.right - 20;
	g.setColor(Color.blue);
	g.fillRect(in.left + 10, in.top + 40, (int) (width * fraction), 20);
	g.setColor(Color.black);
	g.drawRect(in.left + 10, in.top + 40, width, 20);
    }

    /**
     * The worker may end before the modal show() is reached, or while it runs: the dispose is
     * queued behind it on the event thread, and show() does nothing once closed.
     */
    public void close() {
	closed = true;
	EventQueue.invokeLater(new Runnable() {
	    public void run() {
		dispose();
	    }
	});
	sae.setEnable(true);
    }

    public void show() {
	if (!closed)
	    super.show();
    }

    public void windowClosing(WindowEvent e) {
	if (processingThread != null)
	    processingThread.interrupt();
	close();
    }
}
