/*
 * Table cell renderer that renders like the default one but makes a row taller whenever the
 * rendered cell needs more height than the row currently has.
 */
package tc2.standalone;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class HighDefaultTableCellRenderer extends DefaultTableCellRenderer {
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)  {
		Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Rows only grow: with a row height of 16 and a preferred height of 32 the row becomes 32,
		// while a taller row is left as it is.
		if ( table.getRowHeight(row) < getPreferredSize().height) {
			table.setRowHeight(row, getPreferredSize().height );
		}
		return tableCellRendererComponent;
	}
}
