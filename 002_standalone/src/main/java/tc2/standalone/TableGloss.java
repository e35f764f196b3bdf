/*
 * Read-only, sortable Swing table of gloss tags loaded from the given Hibernate session in tag
 * order. The first column holds the GlossTag objects themselves, so getColumnClass reports their
 * class and the gloss renderer draws them centered in the gloss colour, growing row heights as
 * needed; the second holds descriptions.
 */
package tc2.standalone;

import java.awt.Component;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.hibernate.Session;

import tc2.common.GlossTag;

class TableGloss extends JTable {

    Session session;

    /*
     * create gloss tags table
     */
    @SuppressWarnings("unchecked")
    public TableGloss(Session session) {

        this.session = session;

        // make table
        MyTableModel model = new MyTableModel();
        model.addColumn("gloss tag");
        model.addColumn("description");
        setModel(model);

        // set gloss column width 
        int width = new JLabel("   ").getPreferredSize().width; // word width
        // A preferred width of three spaces keeps the tag column narrow, leaving the rest to the
        // description.
        getColumnModel().getColumn(0).setPreferredWidth(width);

        populate();

        setAutoCreateRowSorter(true);
        setDefaultRenderer(GlossTag.class, new GlossTableCellRenderer());
    }

    @Override
    public Class getColumnClass(int column) {
        // The class comes from row 0, so sorting and renderer choice follow the first row's value;
        // a null there falls back to String.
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

    class GlossTableCellRenderer extends DefaultTableCellRenderer {

        public GlossTableCellRenderer() {
        }

        @Override
        public void setValue(Object tag) {
            super.setValue(tag);
            // Colour and alignment are set again for each value, since one renderer instance
            // paints every cell.
            setForeground(GuiMain.colorGloss);
            setHorizontalAlignment(CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object tag, boolean isSelected, boolean hasFocus, int row, int col) {

            Component c = super.getTableCellRendererComponent(table, tag, isSelected, hasFocus, row, col);

            // scale row height to fit contents
            if (table.getRowHeight(row) < this.getPreferredSize().height) {
                table.setRowHeight(row, this.getPreferredSize().height);
            }

            return c;
        }
    }

    /**
     * populate gloss tags table
     */
    @SuppressWarnings("unchecked")
    void populate() {

        // Rows are cleared before reloading, so calling populate again refreshes from the session
        // instead of appending.
        DefaultTableModel model = (DefaultTableModel) getModel();

        // clear table
        model.setRowCount(0);

        // populate table
        for (GlossTag g : (List<GlossTag>) session.createQuery("from tc2.common.GlossTag order by tag").list()) {
            Vector v = new Vector();
            v.add(g);
            v.add(g.getDescription());
            model.addRow(v);
        }
    }
}
