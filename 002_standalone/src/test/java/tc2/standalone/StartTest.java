package tc2.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;

import org.junit.Test;

/** Starts the desktop program's parts as SwingGUI.main joins them (needs a display, e.g. xvfb-run). */
public class StartTest {

    @Test
    public void startsDatabaseLocalServerAndMainWindow() throws Exception {
        new Database();
        new SimpleServer(2001, "web");
        assertTrue(Remote.get("http://localhost:2001/tc2/jsp/template.jsp").contains("/tc2/jsp/my_texts.jsp"));

        GuiMain.create();
        EventQueue.invokeAndWait(new Runnable() { public void run() { } });
        assertTrue(GuiMain.instance.isShowing());
        TableTexts table = GuiMain.instance.myTextsTable;
        assertEquals("title", table.getColumnName(1));
        assertEquals(GuiMain.session.createQuery("select count(*) from Text").uniqueResult(),
            (long) table.getRowCount());
    }
}
