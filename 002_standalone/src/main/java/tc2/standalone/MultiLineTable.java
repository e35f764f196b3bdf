package tc2.standalone;

import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * The table MultiLineBasicTableUI paints: it tells the height of a text wrapped at a width.
 */
public class MultiLineTable extends JTable {

    public int getHeight(String text, int width) {
        JTextArea area = new JTextArea(text);
        area.setFont(getFont());
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setSize(width, Short.MAX_VALUE);
        return area.getPreferredSize().height;
    }
}
