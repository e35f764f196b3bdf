/*
 * Abstract table for texts or phrases: its constructor asks the subclass for a model through
 * nameColumns, then attaches a renderer to each of columns 0 to 4, sets column widths and installs
 * a row sorter on column 4. Subclasses must therefore build at least five columns in the fixed
 * order language, text, translation, user, date, with Date values in column 4. Each renderer gives
 * its column a colour from GuiMain, and the multiline ones wrap text and grow rows to fit.
 */
package tc2.standalone;

import java.awt.Color;
import java.awt.Component;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultRowSorter;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.hibernate.Session;

import tc2.user.TC2User;

/** Base table for texts or phrases, sorted by last change, newest first
 *
 */
@SuppressWarnings("serial")
abstract class TableTextsOrPhrases extends JTable {
	/**
	 * Shared with subclasses; TableTexts runs its queries through it.
	 */
	Session session;

	public TableTextsOrPhrases(Session session) {
		this.session = session;
		// Runs before any subclass field initializer, so nameColumns must rely only on values it
		// sets itself.
		nameColumns();

		getColumnModel().getColumn(0).setCellRenderer(new LanguageTableCellRenderer());
		getColumnModel().getColumn(1).setCellRenderer(new TextTableCellRenderer());
		getColumnModel().getColumn(2).setCellRenderer(new TransTableCellRenderer());
		getColumnModel().getColumn(3).setCellRenderer(new UserTableCellRenderer());
		getColumnModel().getColumn(4).setCellRenderer(new DateTableCellRenderer());

		GuiMain.initColumnSizes(this);
		getColumnModel().getColumn(1).setMinWidth(200);
		getColumnModel().getColumn(2).setMinWidth(200);

		// With auto creation on, the sorter is built for the model already set; a later setModel
		// would make a new sorter and drop the comparator and sort keys set below.
		setAutoCreateRowSorter(true);
		((DefaultRowSorter) getRowSorter()).setComparator(4,
				new Comparator<Date>() {
					// The sorter handles null dates itself, so this sees only non-null pairs.
					@Override
					public int compare(Date date1, Date date2) {
						return date1.compareTo(date2);
					}
				});
		// Descending on column 4 puts rows changed on days 1, 3 and 2 in the order 3, 2, 1.
		List list = new ArrayList();
		list.add(new RowSorter.SortKey(4, SortOrder.DESCENDING));
		getRowSorter().setSortKeys(list);

	}

	protected abstract void nameColumns();

	public class MyTableModel extends DefaultTableModel {
		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	}

	/**
	 * Takes the class from the value in view row 0, so the table needs at least one row with a
	 * non-null value in that column.
	 */
	@Override
	public Class getColumnClass(int columnIndex) {
		return getValueAt(0, columnIndex).getClass();
	}

	/**
	 * Colour is applied inside setText, which getTableCellRendererComponent calls after picking
	 * selection colours, so the text keeps this colour when selected.
	 */
	class TextTableCellRenderer extends MultilineCellRenderer {
		@Override
		public void setText(String text) {
			super.setText(text);
			setForeground(GuiMain.colorText);
		}
	}

	class TransTableCellRenderer extends MultilineCellRenderer {
		@Override
		public void setText(String text) {
			super.setText(text);
			setForeground(GuiMain.colorTrans);
		}
	}

	class LanguageTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public void setValue(Object obj) {
			super.setValue(obj);
			setForeground(GuiMain.colorLang);
		}
	}

	class UserTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public void setValue(Object obj) {
			if (obj instanceof TC2User) {
				TC2User user = (TC2User) obj;
				setText(user.getDisplayName());
			} else {
				// no user clears what the previous row left
				super.setValue(obj);
			}
			setForeground(GuiMain.colorUser);
		}
	}


	class DateTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public void setValue(Object obj) {
			// Must receive a non-null Date; it is shown in the default date style of the default
			// locale.
			Date date = (Date) obj;
			setText(DateFormat.getDateInstance().format(date));
			setForeground(GuiMain.colorTime);
		}
	}

	/**
	 * Wrapping text area renderer that sizes itself to the column width and grows the row to the
	 * height of its wrapped text.
	 */
	public class MultilineCellRenderer extends JTextArea implements
			TableCellRenderer {
		private Color unselectedForeground;
		private Color unselectedBackground;
		protected Border noFocusBorder = new EmptyBorder(1, 2, 1, 2);

		public MultilineCellRenderer() {
			setOpaque(true);
			setBorder(noFocusBorder);
			setLineWrap(true);
			setWrapStyleWord(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object obj, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Cell values must be strings or null; any other type fails the cast.
			String str = (String) obj;
			if (isSelected) {
				super.setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			} else {
				super.setForeground(table.getForeground());
				super.setBackground(table.getBackground());
			}
			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
				if (table.isCellEditable(row, column)) {
					super.setForeground(UIManager.getColor("Table.focusCellForeground"));
					super.setBackground(UIManager.getColor("Table.focusCellBackground"));
				}
			} else {
				setBorder(noFocusBorder);
			}
			setText(str);
			int width = table.getColumnModel().getColumn(column).getWidth();
			// grow the row so the wrapped text fits
			setSize(width, getPreferredSize().height * 100);
			// Rows are only enlarged, never shrunk, so a row keeps the height of the tallest text
			// it has shown.
			if (table.getRowHeight(row) < getPreferredSize().height) {
				table.setRowHeight(row, getPreferredSize().height);
			}

			return this;
		}
	}
}
