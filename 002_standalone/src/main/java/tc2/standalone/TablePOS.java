/*
 * Read-only, sortable Swing table of part-of-speech tags loaded from the given Hibernate session
 * in tag order, one row per POS with its description. The first column holds the POS objects,
 * which getColumnClass reports so that POSTableCellRenderer draws them centered in the POS colour.
 */
package tc2.standalone;

import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.hibernate.Session;

import tc2.common.POS;

class TablePOS extends JTable {

    Session session;

    /*
     * create POS tags table
     */
    @SuppressWarnings("unchecked")
    public TablePOS(Session session) {

        this.session = session;

        // make table
        MyTableModel model = new MyTableModel();
        model.addColumn("POS tag");
        model.addColumn("description");
        setModel(model);

        // set POS tags column width (very narrow)
        int width = new JLabel("   ").getPreferredSize().width; // word width
        // Narrow preferred width, three spaces wide, for the tag column.
        getColumnModel().getColumn(0).setPreferredWidth(width);


        populate();

        setAutoCreateRowSorter(true);
        setDefaultRenderer(POS.class, new POSTableCellRenderer());
    }

    @Override
    public Class getColumnClass(int column) {
        // Column class is taken from row 0; a null value there gives String.
        Object o = getValueAt(0, column);
        if (o != null) {
            return o.getClass();
        }
        return String.class;
    }

    public class MyTableModel extends DefaultTableModel {

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    class POSTableCellRenderer extends HighDefaultTableCellRenderer {

        @Override
        public void setValue(Object tag) {
            // The parent's setValue runs first, then colour and centring are applied to each
            // painted value.
            super.setValue(tag);
            setForeground(GuiMain.colorPos);
            setHorizontalAlignment(CENTER);
        }
    }

    /**
     * populate POS tags table
     */
    @SuppressWarnings("unchecked")
    void populate() {

        // Rows are cleared first, so calling populate again reloads the list instead of appending.
        DefaultTableModel model = (DefaultTableModel) getModel();

        // clear table
        model.setRowCount(0);

        // populate table
        for (POS p : (List<POS>) session.createQuery("from tc2.common.POS order by tag").list()) {
            Vector v = new Vector();
            v.add(p);
            v.add(p.getDescription());
            model.addRow(v);
        }
    }
}
