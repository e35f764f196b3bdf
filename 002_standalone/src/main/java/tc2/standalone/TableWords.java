/*
 * Shows one phrase as an editable Swing table: a label column, then one column per word, with rows
 * for the latinised form, the part of speech and the morphemes. Cell edits reach the phrase's Word
 * objects through a model listener, while adding, deleting or marking a word changes the word list
 * and rebuilds the whole model with populateTable. The morpheme cell is drawn and edited as a
 * nested three-row table (morpheme, meaning, gloss) with one column per morpheme, and its editor
 * writes back into the word's morpheme list. A right-click stores the clicked column and screen
 * point, and the menu actions read both.
 */
package tc2.standalone;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.hibernate.Session;

import tc2.common.GlossTag;
import tc2.common.POS;
import tc2.individual.Morpheme;
import tc2.individual.Phrase;
import tc2.individual.Word;
import tc2.util.TextUtil;

class TableWords extends JTable implements ActionListener {
	Session session;
	Phrase phrase;
	/**
	 * Stays false while the constructor builds the first model, so MyListener ignores the events
	 * fired while rows and columns are added.
	 */
	boolean listen = false;
	JMenuItem menuItem1;
	JMenuItem menuItem2;
	JMenuItem menuItem3;
	JMenuItem menuItem4;
	JMenuItem menuItem1M;
	JMenuItem menuItem2M;
	JMenuItem menuItem3M;
	JPopupMenu popup;
	JPopupMenu popupMorph;
	/**
	 * The words list and the POS combo model are set before populateTable, which reads them.
	 * listen is switched on only after the table is filled, and the renderer for column 0 is set
	 * only once populateTable has created that column.
	 */
	public TableWords(Phrase phrase,Session session) {
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.setRowSelectionAllowed(true);
		this.setColumnSelectionAllowed(true);
		this.session = session;
		this.phrase = phrase;
		words = phrase.getWords();
		jComboBoxPOS.setModel(posComboBoxModel());
		jComboBoxPOS.setForeground(GuiMain.colorPos);
		populateTable();
		this.getColumnModel().getColumn(0)
				.setCellRenderer(new LabelTableCellRenderer());
		listen = true;
		popup = new JPopupMenu();
		menuItem4 = new JMenuItem("word of interest");
		menuItem4.addActionListener(this);
		popup.add(menuItem4);
		menuItem2 = new JMenuItem("add word before");
		menuItem2.addActionListener(this);
		popup.add(menuItem2);
		menuItem3 = new JMenuItem("add word after");
		menuItem3.addActionListener(this);
		popup.add(menuItem3);
		menuItem1 = new JMenuItem("delete");
		menuItem1.addActionListener(this);
		popup.add(menuItem1);

		popupMorph = new JPopupMenu();
		menuItem1M = new JMenuItem("add morpheme before");
		menuItem1M.addActionListener(this);
		popupMorph.add(menuItem1M);
		menuItem2M = new JMenuItem("add morpheme after");
		menuItem2M.addActionListener(this);
		popupMorph.add(menuItem2M);
		menuItem3M = new JMenuItem("delete");
		menuItem3M.addActionListener(this);
		popupMorph.add(menuItem3M);

		this.addMouseListener(new PopupListener());
		this.setShowHorizontalLines(false);
		this.getColumnModel().setColumnMargin(0);
		// Base row height is the height of a one-letter label plus 10 pixels of padding; the
		// morpheme row is later made taller than this.
		this.setRowHeight(new JLabel("X").getPreferredSize().height + 10);
		this.getTableHeader().setReorderingAllowed(false);
		jComboBoxPOS.setRenderer(new MyComboBoxRenderer());
	}

	/**
	 * Raises each combo entry's preferred height by a quarter, for example from 16 to 20 pixels,
	 * keeping its width.
	 */
	public class MyComboBoxRenderer extends BasicComboBoxRenderer {
		MyComboBoxRenderer() {
			Dimension dim = getPreferredSize();
			setPreferredSize(new Dimension(dim.width, dim.height * 5 / 4));
		}
	}

	
	/**
	 * Builds a new model on every call, so any view state on the old model is dropped. Column 0
	 * has an empty header and holds the row labels. Each word's header is its text, shown in bold
	 * HTML when the word is the phrase's word of interest by identity.
	 */
	public void populateTable(){
		DefaultTableModel model = new DefaultTableModel() {
			// Only the label column 0 is read-only.
			public boolean isCellEditable(int row, int column) {
				// Column 0 holds the labels, so only the word columns can be edited.
				if (column > 0)
					return true;
				return false;
			}
		};
		this.setModel(model);
		model.addTableModelListener(new MyListener());
		model.addColumn("");
		Word woi = phrase.getWordOfInterest();
		for (Word w : phrase.getWords()) {
			String entry = w.getWord();
			if (w == woi) {
				entry = "<html><b>" + entry + "</b>";
			}
			model.addColumn(entry);
		}
		addWordRows(phrase);
		initColumnSizes(this);
	}
	/**
	 * Sets each column's minimum width to its header's preferred width plus GuiMain.fX. The
	 * preferred width is the wider of the header and the widest cell. For example, a header of 40
	 * with cells of 25 and 60 gives a preferred width of 60. Column 0 is also capped at its
	 * preferred width, so it never grows past its labels.
	 */
	public static void initColumnSizes(JTable table) {
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		TableColumn column = null;
		Component comp = null;
		int headerWidth = 0;
		int cellWidth=0;
		for ( int i = 0; i < model.getColumnCount(); i++) {
			cellWidth = 0;
			column = table.getColumnModel().getColumn(i);
			if (table.getTableHeader() != null) {
				comp = table.getTableHeader().getDefaultRenderer()
					 .getTableCellRendererComponent(
							 null, column.getHeaderValue(),
							 false, false, 0, 0);
				headerWidth = comp.getPreferredSize().width;
				column.setMinWidth(headerWidth + GuiMain.fX);
			}

			for (int r = 0; r < model.getRowCount(); r++) {
				// Uses the renderer for the column's class rather than getCellRenderer, so each
				// cell is measured by the width of its value's string form, not by the nested
				// morpheme table.
				comp = table.getDefaultRenderer(model.getColumnClass(i))
				.getTableCellRendererComponent(
						table, model.getValueAt(r, i),
						false, false, r, i);
				cellWidth = Math.max(cellWidth, comp.getPreferredSize().width);
			}
			column.setPreferredWidth(Math.max(cellWidth, headerWidth));
			if (i==0){
				column.setMaxWidth(column.getPreferredWidth());
			}
		}
	}




	public class MorphPanelCellRenderer extends JPanel implements TableCellRenderer {
		public MorphPanelCellRenderer() {
			this.setOpaque(true);
			this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			System.out.println("getTableCellRendererComponent");
			removeAll();
			List<Morpheme> morphs = (List<Morpheme>) value;
			for (Morpheme m : morphs) {
				add(new JLabel(m.getMorpheme() + "|"));
			}
			return this;
		}
	}

	public void columnAdded(TableColumnModelEvent e) {
		
	}

	/**
	 * Screen location of the last popup trigger. The morpheme actions convert it into coordinates
	 * of the nested table.
	 */
	Point popupPoint = null;
	class PopupListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		/**
		 * Called on both press and release because platforms differ on which mouse event is the
		 * popup trigger. Clicks on the label column show no menu.
		 */
		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				Point point = new Point(e.getX(),e.getY());
				int col = columnAtPoint(point);
				int row = rowAtPoint(point);
				popupPoint = e.getLocationOnScreen();
				if (col<1){
					return; // do not generate popup for column 0
				}
				popupCol = col;
				// On the morpheme row, editing starts before the menu opens, so the nested table
				// exists and is on screen when a morpheme action needs its position.
				if (row==2){
					editCellAt(row, col);
					popupMorph.show(e.getComponent(),e.getX(), e.getY());
				}
				else{
					popup.show(e.getComponent(),e.getX(), e.getY());
				}
			}
		}
	}
	/**
	 * View column of the last popup. Column 1 is word 0, so actions subtract 1. Column reordering
	 * is disabled, so view and model columns match.
	 */
	int popupCol;
	/**
	 * Appends a column for one word, holding its latinised form, POS and morpheme list in row
	 * order.
	 */
	public void addWordRow(Word w) {
		Vector col = new Vector();
		col.add(w.getLatin());
		col.add(w.getPOS());
		col.add(w.getMorphemes());
		this.getModel().addColumn(w.getWord(), col);
	}
	/**
	 * Each row starts with a bold label for column 0, followed by one value per word in list
	 * order, which keeps the values lined up with the word columns from populateTable.
	 */
	public void addWordRows(Phrase p) {
		Vector lat = new Vector();
		Vector pos = new Vector();
		Vector mor = new Vector();
		lat.add("<html><b>latinised</b>");
		pos.add("<html><b>POS</b>");
		mor.add("<html><b>morpheme</b>");
		for (Word w : p.getWords()) {
			lat.add(w.getLatin());
			pos.add(w.getPOS());
			mor.add(w.getMorphemes());
		}
		getModel().addRow(lat);
		getModel().addRow(pos);
		getModel().addRow(mor);
		// The morpheme row is three base rows high plus 10 pixels, for example 3 × 26 + 10 = 88,
		// to fit the nested three-row table.
		setRowHeight(2, 3 * getRowHeight() + 10);
	}
	TextCellRenderer textRend = new TextCellRenderer();
	TransCellRenderer transRend = new TransCellRenderer();
	GlossCellRenderer glossRend = new GlossCellRenderer();
	POSTableCellRenderer posRend = new POSTableCellRenderer();
	MorphCellRenderer mRend = new MorphCellRenderer();
	MorphLabelsCellRenderer mLabelsRend = new MorphLabelsCellRenderer();

	/**
	 * Word cells get a renderer for their row. The morpheme row's label cell gets a three-label
	 * table. The other label cells fall back to the column's renderer.
	 */
	public TableCellRenderer getCellRenderer(int row, int column) {
		if (row == 0 && column > 0) {
			return textRend;
		} else if (row == 1 && column > 0) {
			return posRend;
		} else if (row == 2 && column > 0) {
			return mRend;
		} else if (row == 2 && column == 0) {
			return mLabelsRend;
		}
		return super.getCellRenderer(row, column);
	}


	DefaultComboBoxModel posComboBoxModel() {
		return GuiWord.posComboBoxModel(session);
	}

	class POSTableCellRenderer extends HighDefaultTableCellRenderer {
		public void setValue(Object value) {
			super.setValue(value);
			setForeground(GuiMain.colorPos);
		}
	}
	JComboBox jComboBoxPOS = new JComboBox();
	DefaultCellEditor posEd = new DefaultCellEditor(jComboBoxPOS);

	DefaultCellEditor latinEd = new DefaultCellEditor(new JTextField() {
		{
			setForeground(GuiMain.colorText);
		}
	});
	/* for the morphology cell */
	MyEditor morphEd = new MyEditor();
	/* cell last asked for an editor */
	int editRow;
	int editCol;
	
	/**
	 * Records which cell asked for an editor, then picks a text field, the POS combo or the nested
	 * morpheme editor by row.
	 */
	public TableCellEditor getCellEditor(int row, int col) {
		editRow = row;
		editCol = col;
		if (row == 0 && col > 0) {
			return latinEd;
		} else if (row == 1 && col > 0) {
			return posEd;
		} else if (row == 2 && col > 0) {
			return morphEd; // morphology cell
		}
		return super.getCellEditor(row, col);
	}


	static int bmw;
	static int bmw2;
	JComponent bmwComp1 = null;

	public class MyTableModel extends DefaultTableModel {
		public boolean isCellEditable(int r, int c) {
			return true;
		}
	}



	/* add the listener */
	class MyListener implements TableModelListener {
		/**
		 * Copies an edited cell into word column − 1 of the phrase. Adding a column fires a
		 * structure event whose first row is -1, and adding a row fires an event whose column is
		 * -1. Both are filtered out, so only single-cell updates reach the words. The POS cell's
		 * value is cast to POS, so it must come from the combo.
		 */
		public void tableChanged(TableModelEvent e) {
			/* this occurs during initialisation, so we need to wait... */
			if (!listen) {
				return;
			}
			int row = e.getFirstRow();
			int column = e.getColumn();
			if (row<0){
				return;
			}
			if (column<0){
				return;
			}
			TableModel model = (TableModel) e.getSource();
			Object data = model.getValueAt(row, column);
			switch (row) {
			case 0:
				/* latinised */
				phrase.getWords().get(column - 1).setLatin((String) data);
				return;
			case 1:
				/* POS */
				phrase.getWords().get(column - 1).setPOS((POS) data);
				return;
			case 2:
				/* morphology */
				phrase.getWords().get(column - 1).setMorphemes((List<Morpheme>) data);
				return;
			default:
			}
		}
	}
	/**
	 * Lets callers use addRow and addColumn directly. It requires that every model set on this
	 * table is a DefaultTableModel.
	 */
	public DefaultTableModel getModel() {
		return (DefaultTableModel) super.getModel();
	}

	class LabelTableCellRenderer extends HighDefaultTableCellRenderer {
		public void setValue(Object value) {
			super.setValue(value);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		  // Menu items are matched by identity and turned into word indexes. For example, a popup
		  // on column 3 gives word 2: "add word before" inserts at index 2 and "add word after" at
		  // index 3.
		  JMenuItem source = (JMenuItem)(e.getSource());
		if (source==menuItem1){
			actionDelete(popupCol-1);
		}
		else if (source==menuItem2){
			actionAdd(popupCol-1);
		}
		else if (source==menuItem3){
			// The model column popupCol is the word index one past the clicked word, so the new
			// word lands after it.
			actionAdd(popupCol);
		}
		else if (source==menuItem4){
			actionWOI(popupCol-1);
		}
		else if (source==menuItem1M){
			actionAddMorph(popupCol-1,false);
		}
		else if (source==menuItem2M){
			actionAddMorph(popupCol-1,true);
		}
		else if (source==menuItem3M){
			actionDeleteMorph(popupCol-1);
		}
	}
	public void myRepaint() {
		this.repaint();
	}

	/**
	 * Removes the word at the given index and rebuilds the table. When the last word is removed,
	 * only the label column remains.
	 */
	public void actionDelete(int column) {
		Word w = words.get(column);
		words.remove(w);
		populateTable();
	}
	/* delete a morpheme from a word, if empty add one anyway */
	public void actionDeleteMorph(int column){
		// Requires the morpheme row to be in editing with MyEditor, which the popup listener
		// arranges.
		Word w = words.get(column);
		JTable morphTable = ((MyEditor) this.getCellEditor()).getComponent();
		Point p = popupPoint;
		// Moves popupPoint itself, not a copy, from screen coordinates to the nested table's
		// coordinates, so columnAtPoint returns the index of the clicked morpheme.
		p.translate(-morphTable.getLocationOnScreen().x, -morphTable.getLocationOnScreen().y);
		int col = morphTable.columnAtPoint(p);
		List<Morpheme> ms= w.getMorphemes();
		Morpheme toRemove = w.getMorphemes().get(col);
		ms.remove(toRemove);
		// Keeps at least one blank morpheme, so the word still has a column to edit.
		if (ms.isEmpty()){
			ms.add(new Morpheme());
		}
		// Ends editing so the changed list is returned as the cell value and written to the word
		// through MyListener.
		getCellEditor().stopCellEditing();
	}
	/* add a morpheme to a word */
	public void actionAddMorph(int column, boolean after) {
		Word w = words.get(column);
		JTable morphTable = ((MyEditor) this.getCellEditor()).getComponent();
		Point p = popupPoint;
		p.translate(-morphTable.getLocationOnScreen().x, 
				-morphTable.getLocationOnScreen().y);
		int col = morphTable.columnAtPoint(p);
		int colPosn = col;
		if (after) {
			colPosn++;
		}
		List<Morpheme> ms= w.getMorphemes();
		ms.add(colPosn, new Morpheme());
		getCellEditor().stopCellEditing();
	}
	public void removeCol(int col) {
		this.removeColumn(getColumnModel().getColumn(col));
	}
	/**
	 * The new word has one blank morpheme and the text "NEW", so its morpheme cell has a column to
	 * edit. Valid indexes run from 0 to the number of words.
	 */
	public void actionAdd(int column) {
		Word w = new Word();
		w.addMorpheme(new Morpheme());
		w.setWord("NEW");
		words.add(column, w);
		populateTable();
	}
	/**
	 * After the rebuild, the chosen word's header is shown in bold.
	 */
	public void actionWOI(int column) {
		phrase.setWordOfInterest(words.get(column));
		populateTable();
	}


	/**
	 * Builds a new nested table each time editing starts, backed by the morpheme list taken from
	 * the cell. The nested table's edits change those Morpheme objects and that list.
	 */
	public class MyEditor extends AbstractCellEditor implements TableCellEditor {
		List<Morpheme> morphs;
		JTable table;

		public Object getCellEditorValue() {
			// If a nested cell is still being edited, its text is saved into the morpheme before
			// the list is returned. The gloss row's editor is a completion area and the other rows
			// use text fields.
			Component comp = table.getEditorComponent();
			if (comp != null && innerRow==2) { // gloss cell selected
				updateMorph(innerRow,innerColumn, 
						((JTextAreaWCompletionListGloss) table.getEditorComponent()).getGlossList());
			} else 
				if (comp != null) {
				updateMorph(innerRow,innerColumn,
						((JTextField) table.getEditorComponent()).getText());
			}
			return this.morphs;
		}

		public class InnerListen implements TableModelListener {
			/**
			 * Sends each nested cell change to the morpheme for that column, with the row choosing
			 * which field to set.
			 */
			public void tableChanged(TableModelEvent e) {
				int row = e.getFirstRow();
				int column = e.getColumn();
				TableModel model = (TableModel) e.getSource();
				String columnName = model.getColumnName(column);
				Object data = model.getValueAt(row, column);
				updateMorph(row, column, data);
			}
		}

		/**
		 * Row 0 is the morpheme text, row 1 its meaning and row 2 its gloss tags. The column is
		 * the morpheme index in morphs.
		 */
		public void updateMorph(int row, int column, Object data) {
			switch (row) {
			case 0:
				/* morph */
				morphs.get(column).setMorpheme((String) data);
				return;
			case 1:
				/* meaning */
				morphs.get(column).setMeaning((String) data);
				return;
			case 2:
				/* gloss */
				morphs.get(column).setGloss((List<GlossTag>) data);
				return;
			default:
			}
		}

		JTable getComponent() {
			return this.table;
		}
		public JTable getTable(List<Morpheme> morphs) {
			// The nested table's getCellEditor stores innerRow and innerColumn, which
			// getCellEditorValue uses to know which field to save.
			table = new JTable() {
				public TableCellRenderer getCellRenderer(int row, int col) {
					if (row == 0) {
						return textRend;
					} else if (row == 1) {
						return transRend;
					} else if (row == 2) {
						return glossRend;
					}
					return super.getCellRenderer(row, col);
				}
				MyInnerEditor gloss = new MyInnerEditor();
				DefaultCellEditor morphEd = new DefaultCellEditor(
						new JTextField() {
							{
								setForeground(GuiMain.colorText);
							}
						});
				DefaultCellEditor transEd = new DefaultCellEditor(
						new JTextField() {
							{
								setForeground(GuiMain.colorTrans);
							}
						});

				public TableCellEditor getCellEditor(int row, int col) {
					innerRow = row;
					innerColumn = col;
					if (row == 0) {
						return morphEd;
					} else if (row == 1) {
						return transEd;
					} else if (row == 2) {
						return gloss;
					}
					return super.getCellEditor(row, col);
				}
			};
			DefaultTableModel model = new DefaultTableModel() {
				public boolean isCellEditable(int row, int col) {
					return true;
				}
			};
			Vector row1 = new Vector();
			Vector row2 = new Vector();
			Vector row3 = new Vector();
			// One column per morpheme, with rows filled in the order that updateMorph expects.
			for (Morpheme m : morphs) {
				model.addColumn("");
				row1.add(m.getMorpheme());
				row2.add(m.getMeaning());
				row3.add(m.getGloss());
			}
			model.addRow(row1);
			model.addRow(row2);
			model.addRow(row3);
			table.setModel(model);
			table.setTableHeader(null);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setRowSelectionAllowed(true);
			table.setColumnSelectionAllowed(true);
			model.addTableModelListener(new InnerListen());
			table.setShowHorizontalLines(false);
			table.setRowHeight(new JLabel("X").getPreferredSize().height + 10);
			bmwComp1 = table;
			return table;
		}
		/**
		 * Grows the outer row to the nested table's preferred height, never shrinking it, so every
		 * morpheme row is visible while editing.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			morphs = (List<Morpheme>) value;
			JTable subtable = getTable(morphs);
			if ((table
					.getRowHeight(row)) < subtable.getPreferredSize().height) {
				table.setRowHeight(row, subtable.getPreferredSize().height);
			}
			return subtable;
		}
		int innerRow;
		int innerColumn;
		public class MyInnerEditor extends AbstractCellEditor implements
		TableCellEditor {

			/**
			 * Area created by the last getArea call. getCellEditorValue reads the gloss tags from
			 * it.
			 */
			JTextAreaWCompletionListGloss glossArea;

			/**
			 * Each edit gets a new completion area, prefilled with the cell's tags joined with "."
			 * by TextUtil.join.
			 */
			public JTextAreaWCompletionListGloss getArea(List<GlossTag> tags) {
				glossArea = new JTextAreaWCompletionListGloss(session);
				glossArea.setText(TextUtil.join(tags, "."));
				return glossArea;
			}
			public Object getCellEditorValue() {
				return glossArea.getGlossList();
			}
			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, int row, int column) {
				return getArea((List<GlossTag>) value);
			}
		}
	}
	class TextCellRenderer extends DefaultTableCellRenderer {
		public void setValue(Object value) {
			super.setValue(value);
			setForeground(GuiMain.colorText);
		}
	}
	class TransCellRenderer extends DefaultTableCellRenderer {
		public void setValue(Object value) {
			super.setValue(value);
			setForeground(GuiMain.colorTrans);
		}
	}
	/**
	 * Shows the gloss tag list as one string joined with ".", the same form the gloss editor
	 * starts from.
	 */
	class GlossCellRenderer extends DefaultTableCellRenderer {
		public void setValue(Object value) {
			super.setValue(TextUtil.join((List<GlossTag>) value, "."));
			setForeground(GuiMain.colorGloss);
		}
	}
	/* used for rendering relevant stuff */
	public class MorphCellRenderer extends JTable implements TableCellRenderer {
		public MorphCellRenderer() {
			this.setOpaque(true);
			this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			this.setShowHorizontalLines(false);
		}

		public TableCellRenderer getCellRenderer(int row, int col) {
			if (row == 0) {
				return TableWords.this.textRend;
			} else if (row == 1) {
				return TableWords.this.transRend;
			} else if (row == 2) {
				return TableWords.this.glossRend;
			}
			return super.getCellRenderer(row, col);
		}
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Rebuilds its own model from the list on every paint call, one column per morpheme.
			List<Morpheme> morphs = (List<Morpheme>) value;
			DefaultTableModel model = new DefaultTableModel();
			Vector row1 = new Vector();
			Vector row2 = new Vector();
			Vector row3 = new Vector();
			for (Morpheme m : morphs) {
				model.addColumn("");
				row1.add(m.getMorpheme());
				row2.add(m.getMeaning());
				row3.add(m.getGloss());
			}
			model.addRow(row1);
			model.addRow(row2);
			model.addRow(row3);
			this.setModel(model);
			this.setTableHeader(null);
			this.revalidate();
			this.repaint();
			this.setRowHeight(new JLabel("X").getPreferredSize().height + 10);
			// Raises the outer row to three of its own rows if it is shorter, never shrinking it.
			int pref = 3 * this.getRowHeight();
			if (table.getRowHeight(row) < pref) {
				table.setRowHeight(row, pref);
			}
			return this;
		}
	}
	/**
	 * Draws the label cell of the morpheme row as three bold labels that line up with the nested
	 * table's rows. The cell's value is ignored.
	 */
	public class MorphLabelsCellRenderer extends JTable implements TableCellRenderer {
		public MorphLabelsCellRenderer() {
			this.setOpaque(true);
			this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			this.setShowHorizontalLines(false);
		}
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			DefaultTableModel model = new DefaultTableModel();
			Vector row1 = new Vector();
			Vector row2 = new Vector();
			Vector row3 = new Vector();
			model.addColumn("");
			row1.add("<html><b>morpheme</b>");
			row2.add("<html><b>meaning</b>");
			row3.add("<html><b>gloss</b>");
			model.addRow(row1);
			model.addRow(row2);
			model.addRow(row3);
			this.setModel(model);
			this.setTableHeader(null);
			this.setRowHeight(new JLabel("X").getPreferredSize().height + 10);
			// Uses the same three-row height as MorphCellRenderer, so the labels and morpheme
			// cells stay aligned.
			int pref = 3 * this.getRowHeight();
			if (table.getRowHeight(row) < pref) {
				
				table.setRowHeight(row, pref);
			}
			return this;
		}
	}
	public void doIt(int row, int column) {
		
	}
	public void makeEditedEvent(int row, int column) {
	}
	/**
	 * Indexed by word column minus 1. It is filled from phrase.getWords() in the constructor and
	 * changed by the add and delete actions.
	 */
	List<Word> words;
}
