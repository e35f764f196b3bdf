/*
 * Lists phrases in a read-only five-column table and keeps rowPhrase, a list of phrase ids in the
 * same order as the model rows, so a phrase can later be found by its id. populate rebuilds rows
 * and ids together, addPhraseRow appends to both, updatePhraseRow swaps one row in place, and
 * removePhraseRow drops it from both. Row positions here are model indices, not the order the
 * sorted view shows.
 */
package tc2.standalone;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.hibernate.Session;

import tc2.individual.Phrase;

@SuppressWarnings("serial")
class TablePhrases extends TableTextsOrPhrases {
	/**
	 * Entry i holds the id of the phrase in model row i; every method that adds or removes a row
	 * changes this list at the same index.
	 */
	public Vector<Long> rowPhrase = new Vector<Long>();

	TablePhrases(Session session) {
		super(session);
	}

	/**
	 * Called from the base constructor, which then puts its renderers on columns 0 to 4 by
	 * position, so these five columns must stay in this order.
	 */
	@Override
	protected void nameColumns() {
		MyTableModel model = new MyTableModel();
		model.addColumn("language");
		model.addColumn("phrase");
		model.addColumn("translation");
		model.addColumn("contributor");
		model.addColumn("last changed");
		setModel(model);
	}

	void populate(List<Phrase> rowdat) {
		((DefaultTableModel) this.getModel()).setRowCount(0);
		rowPhrase = new Vector<Long>();
		Iterator<Phrase> itr = rowdat.iterator();
		while (itr.hasNext()) {
			Phrase phrase = itr.next();
			addPhraseRow(phrase);
		}
	}

	/**
	 *  Render phrase with color
	 */
	class PhraseTableCellRenderer extends DefaultTableCellRenderer {
		@Override
		public void setValue(Object value) {
			Phrase phrase = (Phrase) value;
			super.setValue(phrase.getPhrase());
			setForeground(GuiMain.colorText);
		}
	}

	public void addPhraseRow(Phrase phrase) {
		Vector<Object> row = new Vector<Object>();
		Long id = phrase.getId();
		row.add(phrase.getLanguage());
		row.add(phrase.getPhrase());
		row.add(phrase.getTranslation());
		// The contributor column shows the owner of the phrase's text, not a value stored on the
		// phrase.
		row.add(phrase.getText().getOwner());
		row.add(phrase.getLastUpdated());
		// The id is appended alongside the row, so indexOf(id) later gives that row's model index.
		rowPhrase.add(id);
		((MyTableModel) this.getModel()).addRow(row);
	}

	private Vector<Object> getRowData(Phrase phrase) {
		Vector<Object> row = new Vector<Object>();
		row.add(phrase.getLanguage());
		row.add(phrase.getPhrase());
		row.add(phrase.getTranslation());
		row.add(phrase.getText().getOwner());
		row.add(phrase.getLastUpdated());
		return row;
	}

	public void updatePhraseRow(Phrase phrase) {
		Long id = phrase.getId();
		// This is the model index of the phrase; an id not in the list gives -1, and a result list
		// without the phrase is left as it is.
		int row = rowPhrase.indexOf(id);
		if (row < 0)
			return;
		((MyTableModel) this.getModel()).removeRow(row);
		((MyTableModel) this.getModel()).insertRow(row, getRowData(phrase));
	}

	public void removePhraseRow(Phrase phrase) {
		Long id = phrase.getId();
		int row = rowPhrase.indexOf(id);
		if (row < 0)
			return;
		((MyTableModel) this.getModel()).removeRow(row);
		// Because id is a Long this is remove(Object), which drops the first equal id rather than
		// an index, leaving the list aligned with the shifted model rows.
		rowPhrase.remove(id);
	}
}
