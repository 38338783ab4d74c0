package unnamed;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;

import org.junit.Test;

/**
 * site/autogroup.html does not fit its view: a warning dialog offers Autocorrect and Ignore while
 * the page starts.
 */
public class AutogroupTest {

    private Page page;

    /** Opens the page on another thread, as the dialog holds up the start until it is answered. */
    private Thread open() {
        Thread t = new Thread(() -> {
            try {
                page = new Page("site/autogroup.html");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        return t;
    }

    /**
     * Waits for the warning dialog, checks its buttons and presses the one labelled press, once the
     * opening thread waits in the dialog: a dialog closed before that would hold it up for good.
     */
    private static void answer(Thread opener, String buttons, String press) throws Exception {
        OptionDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof OptionDialog && w.isShowing()) dialog = (OptionDialog) w;
        }
        assertNotNull("no warning dialog", dialog);
        String labels = "";
        Button pressed = null;
        for (Component c : ((Container) dialog.getComponent(1)).getComponents()) {
            labels += ((Button) c).getLabel() + " ";
            if (((Button) c).getLabel().equals(press)) pressed = (Button) c;
        }
        assertEquals(buttons, labels.trim());
        for (int i = 0; i < 100 && !waitsInDialog(opener); i++) Thread.sleep(50);
        Button b = pressed;
        EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, press)));
        for (int i = 0; i < 100 && dialog.isShowing(); i++) Thread.sleep(50);
    }

    /** Whether t waits in the modal loop of a dialog's show(), where closing the dialog frees it. */
    private static boolean waitsInDialog(Thread t) {
        StackTraceElement[] stack = t.getStackTrace();
        for (StackTraceElement f : stack)
            if (f.getClassName().equals("java.awt.WaitDispatchSupport")) return stack[0].getMethodName().equals("wait");
        return false;
    }

    @Test
    public void ignoreKeepsTheGroupsAndClearsTheWarning() throws Exception {
        Thread t = open();
        try {
            answer(t, "Autocorrect Ignore", "Ignore");
            t.join(20000);
            assertFalse(page.canvas.overflowWarned);
            assertNull(page.treemap.properties.get(Statics.AUTOCORRECT));
            assertFalse(GroupingTest.hasAutoGroup(page.canvas.rootNode, "AutoGroup"));
        } finally {
            t.join(20000);
            if (page != null) page.close();
        }
    }

    @Test
    public void autocorrectRegroupsWithAnAutomaticGroupThatFitsTheView() throws Exception {
        Thread t = open();
        try {
            answer(t, "Autocorrect Ignore", "Autocorrect");
            t.join(20000);
            EventQueue.invokeAndWait(() -> {});  // the regrouping runs on the event thread
            assertEquals("AutoGroup", page.treemap.properties.get(Statics.AUTOCORRECT));
            assertTrue(GroupingTest.hasAutoGroup(page.canvas.rootNode, "AutoGroup"));
            Rectangle view = new Rectangle(page.canvas.getSize());
            for (DataNode cell : page.treemap.dataSet.leaves)
                assertTrue(cell.getData("TITLE") + " " + cell.shape, view.contains(cell.shape));
        } finally {
            t.join(20000);
            if (page != null) page.close();
        }
    }
}
