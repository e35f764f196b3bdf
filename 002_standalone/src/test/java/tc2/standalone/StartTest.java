package tc2.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;

import org.junit.Test;

/** Starts the desktop program's parts as SwingGUI.main joins them (needs a display, e.g. xvfb-run). */
public class StartTest {

    private static boolean started;

    /** Every test of this module runs in one JVM: the database, local server and main window start once. */
    public static synchronized void up() throws Exception {
        if (!started) {
            new Database();
            new SimpleServer(2001, "../../web");
            GuiMain.create();
            started = true;
        }
        EventQueue.invokeAndWait(new Runnable() { public void run() { } });
    }

    @Test
    public void startsDatabaseLocalServerAndMainWindow() throws Exception {
        up();
        assertTrue(Remote.get("http://localhost:2001/tc2/jsp/template.jsp").contains("/tc2/jsp/my_texts.jsp"));
        assertTrue(GuiMain.instance.isShowing());
        TableTexts table = GuiMain.instance.myTextsTable;
        assertEquals("title", table.getColumnName(1));
        assertEquals(GuiMain.session.createQuery("select count(*) from Text").uniqueResult(),
            (long) table.getRowCount());
    }
}
