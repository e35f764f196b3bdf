/*
 * Renders a table cell as a word-wrapping text area and makes the row tall enough for the wrapped
 * text. getTableCellRendererComponent sets colours and border from selection and focus, fills in
 * the text, and sizes itself to the column width to learn its wrapped height. It then raises the
 * row height if the row is shorter.
 */
package tc2.standalone;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class MultilineCellRenderer extends JTextArea implements TableCellRenderer {

    private Color unselectedForeground;
    private Color unselectedBackground;
    protected Border noFocusBorder = new EmptyBorder(1, 2, 1, 2);

    public MultilineCellRenderer() {
        super();
        setOpaque(true);
        setBorder(noFocusBorder);
        setLineWrap(true);
        setWrapStyleWord(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row,
            int column)
    {
        if (isSelected) {
            super.setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        } else {
            super.setForeground(table.getForeground());
            super.setBackground(table.getBackground());
        }
        
        if (hasFocus) {
            setBorder( UIManager.getBorder("Table.focusCellHighlightBorder") );
            // Focus colours replace the selection colours only when the focused cell is editable.
            if (table.isCellEditable(row, column)) {
                super.setForeground( UIManager.getColor("Table.focusCellForeground") );
                super.setBackground( UIManager.getColor("Table.focusCellBackground") );
            }
        } else {
            setBorder(noFocusBorder);
        }
        // An empty (null) cell shows no text.
        setText(value == null ? "" : value.toString());
        // A fixed width with a very tall height lets the text area compute its preferred height at
        // that width. Rows that are already taller are left alone, so rows only ever grow.
        setSize(table.getColumnModel().getColumn(column).getWidth(), getPreferredSize().height*100);
        if (table.getRowHeight(row) < getPreferredSize().height) {
            table.setRowHeight(row, getPreferredSize().height);
        }
        return this;
    }
    
}
