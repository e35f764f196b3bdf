/*
 * Lists texts (language, title, title translation, owner, last change) in the sorted, read-only
 * table set up by TableTextsOrPhrases, keeping rowText as the id of each text in model-row order.
 * populateAll loads every Text through the Hibernate session and hands the list to populate, which
 * rebuilds rows and ids together; addTextRow, updateTextRow and removeTextRow then keep both in
 * step one text at a time. The nested renderer and model classes declared here are separate from
 * the base-class ones of the same names that the base constructor installs.
 */
package tc2.standalone;

import java.awt.Color;
import java.awt.Component;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.hibernate.Query;
import org.hibernate.Session;

import tc2.common.Language;
import tc2.individual.Text;
import tc2.user.TC2User;

@SuppressWarnings("serial")
class TableTexts extends TableTextsOrPhrases {
	/**
	 * Entry i is the id of the text in model row i, used with indexOf to map a text to its row.
	 */
	public Vector<Long> rowText = new Vector<Long>();
	/**
	 * Set to 3 in nameColumns, matching the contributor column; having no initializer of its own,
	 * the value set during the base constructor is kept.
	 */
	public int userColumnIndex;

	TableTexts(Session session) {
		super(session);
	}

	@Override
	protected void nameColumns() {
		// Qualified to the base class's model because this class declares its own MyTableModel.
		TableTextsOrPhrases.MyTableModel model = new TableTextsOrPhrases.MyTableModel();
		model.addColumn("language");
		model.addColumn("title");
		model.addColumn("translation");
		model.addColumn("contributor");
		model.addColumn("last changed");
		setModel(model);
		userColumnIndex = 3;
	}

	private Vector<Object> getRowData(Text text) {
		Vector<Object> row = new Vector<Object>();
		row.add(text.getLanguage());
		row.add(text.getTitle());
		row.add(text.getTitleTranslation());
		row.add(text.getOwner()); // owner
		row.add(text.getLastUpdated());
		return row;
	}

	/**
	 * Replaces the session that populateAll queries.
	 */
	void setSession(Session session) {
		this.session = session;
	}

	void populateAll() {
		// Loads every Text with no filter or order, since the table sorts rows by date itself.
		Query query = session.createQuery("from tc2.individual.Text");
		@SuppressWarnings("unchecked")
		List<Text> list = query.list();
		populate(list);
	}

	public void addTextRow(Text text) {
		rowText.add(text.getId());
		((TableTextsOrPhrases.MyTableModel) this.getModel()).addRow(getRowData(text));
	}

	public void updateTextRow(Text text) {
		Long id = text.getId();
		// An unknown id gives -1, so the text is appended; a known one is replaced at the same
		// index, which leaves rowText unchanged.
		int row = rowText.indexOf(id);
		if (row < 0) {
			addTextRow(text);
		} else {
			((TableTextsOrPhrases.MyTableModel) this.getModel()).removeRow(row);
			((TableTextsOrPhrases.MyTableModel) this.getModel()).insertRow(row,
					getRowData(text));
		}
	}

	public void removeTextRow(Text text) {
		Long id = text.getId();
		// No -1 check here, so the text must already be shown.
		int row = rowText.indexOf(id);
		((TableTextsOrPhrases.MyTableModel) this.getModel()).removeRow(row);
		// A Long id selects remove(Object), dropping the first matching id so later ids shift down
		// with the model rows.
		rowText.remove(id);
	}

	/**
	 * Shows a user's display name and any other non-null value as its string; a null sets no text,
	 * so the reused component keeps the text it last showed.
	 */
	class OwnerTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public void setValue(Object obj) {
			if (obj instanceof TC2User) {
				TC2User user = (TC2User) obj;
				setText(user.getDisplayName());
			} else if (obj != null) {
				setText(obj.toString());
			}
			setForeground(GuiMain.colorTrans);
		}
	}

	void populate(List<Text> listText) {
		DefaultTableModel model = (DefaultTableModel) this.getModel();
		model.setRowCount(0);
		// A fresh id list is made before the null check, so a null list leaves both rows and ids
		// empty.
		rowText = new Vector<Long>();
		if (listText == null)
			return;
		Iterator<Text> itr = listText.iterator();
		while (itr.hasNext()) {
			Vector<Object> row = new Vector<Object>();
			Text text = itr.next();
			Language language = text.getLanguage();

			String title = text.getTitle();
			String titleTranslation = text.getTitleTranslation();
			TC2User owner = text.getOwner();
			Date lastUpdated = text.getLastUpdated();
			Long id = text.getId();

			row.add(language);
			row.add(title);
			row.add(titleTranslation);
			row.add(owner);
			row.add(lastUpdated);
			rowText.add(id);
			model.addRow(row);
		}
	}

	/**
	 * Read-only model distinct from TableTextsOrPhrases.MyTableModel, which is the one nameColumns
	 * installs.
	 */
	public class MyTableModel extends DefaultTableModel {
		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	}

	class UserTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public void setValue(Object obj) {
			if (obj instanceof TC2User) {
				TC2User user = (TC2User) obj;
				setText(user.getDisplayName());
			} else if (obj != null) {
				setText(obj.toString());
			}
			setForeground(GuiMain.colorUser);
		}
	}

	class LanguageTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public void setValue(Object obj) {
			super.setValue(obj);
			setForeground(GuiMain.colorLang);
		}
	}

	/**
	 * Word-wrapping text area renderer that also enlarges a row to fit its wrapped text, in the
	 * same way as the base class's MultilineCellRenderer.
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
			// Giving the area the column width first makes getPreferredSize report the height of
			// the text wrapped at that width.
			setSize(width, getPreferredSize().height * 100);
			// Rows only grow: if a row is 16 pixels and the text needs 48, it becomes 48, and a
			// later shorter text leaves it at 48.
			if (table.getRowHeight(row) < getPreferredSize().height) {
				table.setRowHeight(row, getPreferredSize().height);
			}

			return this;
		}
	}

	/**
	 * The column colour is set in setText, which runs after the selection colours are chosen, so
	 * it also wins on selected rows.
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

	/**
	 * Shows the date in the long style of the default locale after printing it to standard output;
	 * the value must be a non-null Date.
	 */
	class LongDateTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public void setValue(Object obj) {
			super.setValue(obj);
			Date date = (Date) obj;
			System.out.println("D " + date.toString());
			setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
			setForeground(GuiMain.colorTime);
		}
	}

	class DateTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public void setValue(Object obj) {
			Date date = (Date) obj;
			setText(DateFormat.getDateInstance().format(date));
			setForeground(GuiMain.colorTime);
		}
	}

	/**
	 * Ignores the cell value and returns the same empty opaque label for every cell.
	 */
	public class BlankTableCellRenderer extends JLabel implements TableCellRenderer {
		public BlankTableCellRenderer() {
			setOpaque(true);
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			return this;
		}
	}
}
