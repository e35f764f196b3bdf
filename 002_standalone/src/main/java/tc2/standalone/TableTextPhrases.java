/*
 * Shows the phrase strings of a list of phrases in a one-column read-only table, with rowPhrase
 * holding each row's phrase id in model-row order. The constructor builds the model and renderer,
 * fills it through setRows, then sets the row height; setRows can later refill both rows and ids,
 * and the update and remove methods find a phrase's row through its id.
 */
package tc2.standalone;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.hibernate.Session;

import tc2.individual.Phrase;

@SuppressWarnings("serial")
class TableTextPhrases extends JTable {
	public Vector<Long> rowPhrase = new Vector<Long>();
	Session session;

	TableTextPhrases(List<Phrase> list, Session session) {
		this.session = session;
		DefaultTableModel model = new DefaultTableModel() {
			@Override
			public boolean isCellEditable(int rx, int cx) {
				return false;
			}
		};
		model.addColumn("<html><b>phrases</b>");
		setModel(model);
		getColumnModel().getColumn(0).setCellRenderer(new TextTableCellRenderer());

		setRows(list);

		// The margin is a third of GuiMain.fY in integer division (an fY of 10 gives 3), and the
		// height is one line of label text plus that margin.
		setRowMargin(GuiMain.fY / 3);
		JLabel label = new JLabel("X");
		setRowHeight(label.getPreferredSize().height + getRowMargin());
	}

	public void setRows(List<Phrase> rowdat) {
		getModel().setRowCount(0);
		rowPhrase.clear();
		Iterator<Phrase> itr = rowdat.iterator();
		while (itr.hasNext()) {
			Vector<Object> row = new Vector<Object>();
			Phrase phrase = itr.next();
			row.add(phrase.getPhrase());
			rowPhrase.add(phrase.getId());
			getModel().addRow(row);
		}
	}

	class TextTableCellRenderer extends HighDefaultTableCellRenderer {
		@Override
		public void setText(String text) {
			super.setText(text);
			setForeground(GuiMain.colorText);
		}
	}

	private Vector<Object> getRowData(Phrase phrase) {
		Vector<Object> row = new Vector<Object>();
		LocalRemote.findRemotePhraseId(phrase.getId(), session);
		row.add(phrase.getPhrase());
		return row;
	}

	public void updatePhraseRow(Phrase phrase) {
		Long id = phrase.getId();
		// indexOf gives -1 for an id not listed and there is no check here, so the phrase must
		// already be in the table.
		int row = rowPhrase.indexOf(id);
		getModel().removeRow(row);
		getModel().insertRow(row, getRowData(phrase));
	}

	public void removePhraseRow(Phrase phrase) {
		Long id = phrase.getId();
		int row = rowPhrase.indexOf(id);
		getModel().removeRow(row);
		// A Long argument selects remove(Object), so the first equal id is dropped and later ids
		// shift down with the model rows.
		rowPhrase.remove(id);
	}

	/**
	 * Narrows the return type so callers reach DefaultTableModel methods without a cast; this
	 * holds because the constructor installs a DefaultTableModel.
	 */
	@Override
	public DefaultTableModel getModel() {
		return (DefaultTableModel) super.getModel();
	}
}
