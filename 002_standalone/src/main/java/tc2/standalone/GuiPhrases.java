/*
 * Shows a set of phrases in a table window and lets the user open one, export a selection or
 * prepare a selection for a wiki. The constructor adds the window to the static instances list and
 * registers it with GuiMain, and a close listener undoes both. The table maps model rows to phrase
 * ids through rowPhrase. selectedPhrases turns the selected rows into phrases loaded from the
 * session, and each menu action hands that list to a static GuiPhrase helper. A plain left click
 * opens one phrase, while a popup trigger shows a menu whose selection actions are greyed out when
 * nothing is selected.
 */
package tc2.standalone;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;

import org.hibernate.Session;

import tc2.individual.Phrase;

public class GuiPhrases extends javax.swing.JFrame {

  /**
   * Shared by every window of this class; entries are added in the constructor and removed in
   * windowClosed.
   */
  static List<GuiPhrases> instances = new ArrayList<>();
  private List<Phrase> phrases;
  Session session;

  /**
   * The list and session are kept by reference, and the session serves every later lookup. Build
   * this on the event thread, as create does.
   */
  public GuiPhrases(List<Phrase> phrases, Session session) {
    instances.add(this);
    GuiMain.registerWindow(this);
    this.session = session;
    this.phrases = phrases;
    initComponents();
    addWindowListener(new java.awt.event.WindowAdapter() {

      // Fires only after the frame is disposed, which the DISPOSE_ON_CLOSE setting in
      // initComponents does when the user closes it.
      public void windowClosed(java.awt.event.WindowEvent e) {
        // a closed window is no longer kept
        instances.remove(GuiPhrases.this);
        GuiMain.deregisterWindow(GuiPhrases.this);
      }

    });
  }

  /**
   * Defers construction to the AWT event thread, so it can be called from any thread.
   */
  static public void create(final List<Phrase> phrases, final Session session) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        new GuiPhrases(phrases, session).setVisible(true);
      }
    });
  }

  private void initComponents() {
    jScrollPane = new javax.swing.JScrollPane();
    // Relies on the constructor assigning session before initComponents runs.
    table = new TablePhrases(session);

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Phrases");

    table.populate(phrases);

    // Plain clicks are handled here, and popup triggers by the separate PopupListener added below.
    table.addMouseListener(new java.awt.event.MouseAdapter() {

      public void mouseClicked(java.awt.event.MouseEvent evt) {
        tableMouseClicked(evt);
      }

    });

    jScrollPane.setViewportView(table);

    add(jScrollPane);

    popup = new JPopupMenu();

    jMenu1 = new JMenu("export");
    jMenuItem11 = new JMenuItem("HTML");
    jMenuItem12 = new JMenuItem("LaTeX");
    jMenuItem13 = new JMenuItem("XML");
    jMenuItem2 = new JMenuItem("prepare for wiki");

    jMenu1.add(jMenuItem11);
    jMenuItem11.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(java.awt.event.ActionEvent evt) {
        exportHtmlMenuItemActionPerformed(evt);
      }

    });
    jMenu1.add(jMenuItem12);
    jMenuItem12.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(java.awt.event.ActionEvent evt) {
        exportLatexMenuItemActionPerformed(evt);
      }

    });
    jMenu1.add(jMenuItem13);
    jMenuItem13.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(java.awt.event.ActionEvent evt) {
        exportXmlMenuItemActionPerformed(evt);
      }

    });

    popup.add(jMenu1);

    popup.add(jMenuItem2);
    jMenuItem2.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jMenuItem2ActionPerformed(evt);
      }

    });

    PopupListener listener2 = new PopupListener();
    table.addMouseListener(listener2);

    // pack sizes the frame first so that enforceMinSize sees real component sizes before the fixed
    // 800x500 size is applied.
    pack();

    GuiMain.enforceMinSize(this);
    setSize(new Dimension(800, 500));
  }

  public class MyTableModel extends DefaultTableModel {

    @Override
    public boolean isCellEditable(int row, int column) {
      return false;
    }
  }

  class PopupListener extends MouseAdapter {

    /**
     * Both press and release are checked because platforms differ in which of the two counts as
     * the popup trigger.
     */
    public void mousePressed(MouseEvent e) {
      maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e) {
      if (!e.isPopupTrigger()) {
        return;
      }

      Point p = new Point(e.getX(), e.getY());
      int col = table.columnAtPoint(p);
      int tableRow = table.rowAtPoint(p);
      if (tableRow < 0) {
        return;
      }
      if (col < 0) {
        return;
      }

      // The view order can differ from the model order, so view row 0 may be model row 5;
      // rowPhrase is indexed by model row.
      int row = table.convertRowIndexToModel(tableRow);
      // mark my context menu's row as the one right-clicked
      popupRow = row;

      // if there's a selection...
      if (selectedPhrases().isEmpty()) {
        // gray out options which work on a selection
        jMenu1.setEnabled(false);
        jMenuItem2.setEnabled(false);
      } else {
        jMenu1.setEnabled(true);
        jMenuItem2.setEnabled(true);
      }

      popup.show(e.getComponent(), e.getX(), e.getY());
    }

  }

  /**
   * Set on each popup trigger; the current menu actions act on the selection, not on this row.
   */
  int popupRow; // the table model row (only 1) clicked on

  /**
   * Each selected view row is turned into its model row, then its phrase id, then the phrase
   * loaded from the session. The result follows the selection order, and it is empty when nothing
   * is selected.
   */
  private Vector<Phrase> selectedPhrases() {
    Vector<Phrase> phrases = new Vector<>();
    for (int t : table.getSelectedRows()) {
      t = table.convertRowIndexToModel(t);
      Long r = table.rowPhrase.get(t);
      phrases.add((Phrase) session.get(Phrase.class, r));
    }
    return phrases;
  }

  private void exportHtmlMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
    GuiPhrase.exportHtml(selectedPhrases());
  }

  private void exportLatexMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
    GuiPhrase.exportLatex(selectedPhrases());
  }

  private void exportXmlMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
    GuiPhrase.exportXml(selectedPhrases());
  }

  private Long rPid(Phrase p) {
    return LocalRemote.findRemotePhraseId(p.getId(), session);
  }

  private void jMenuItem2ActionPerformed(ActionEvent e) {
    GuiPhrase.prepareWiki(selectedPhrases(), session);
  }

  void deleteMenuItemActionPerformed(ActionEvent evt) {
    GuiPhrase.deletePhrases(selectedPhrases(), session);
  }

  /**
   * Opens the clicked row's phrase in its own window, but only for an unmodified, non-right click
   * that lands on a cell.
   */
  private void tableMouseClicked(java.awt.event.MouseEvent evt) {
    // a right click is the popup menu's
    if (javax.swing.SwingUtilities.isRightMouseButton(evt)) {
      return;
    }
    // modified clicks are left to the table's own selection handling
    if (evt.isControlDown()) {
      return;
    }
    if (evt.isShiftDown()) {
      return;
    }
    Point p = evt.getPoint();
    int tableRow = table.rowAtPoint(p);
    int tableCol = table.columnAtPoint(p);
    // A click below the last row gives -1, which would fail the model conversion.
    if (tableRow < 0) {
      return;
    }
    if (tableCol < 0) {
      return;
    }
    int row = table.convertRowIndexToModel(tableRow);
    Long r = table.rowPhrase.get(row);
    GuiPhrase.create(r, session);
  }

  javax.swing.JMenuItem jMenuItem11;
  javax.swing.JMenuItem jMenuItem12;
  javax.swing.JMenuItem jMenuItem13;
  javax.swing.JMenu jMenu1;
  javax.swing.JMenuItem jMenuItem2;
  javax.swing.JMenuItem jMenuItem3;
  javax.swing.JPopupMenu popup;
  private javax.swing.JScrollPane jScrollPane;
  TablePhrases table;
}
