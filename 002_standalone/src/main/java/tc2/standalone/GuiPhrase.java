/*
 * Edits a single Phrase, one window per phrase id. create loads the phrase through the Hibernate
 * session and reuses or builds a window held in instanceMap, then shows it on the event thread.
 * Field edits are copied into the phrase and its note when a field loses focus and again when the
 * window closes, and each time both are merged into the static session. Closing also refreshes the
 * phrase's rows in open text and phrases tables and hands the session to GuiMain.nextTransaction.
 * Static helpers export phrase lists to HTML, LaTeX or XML, build wiki markup from remote ids, and
 * delete phrases after a write-permission check.
 */
package tc2.standalone;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.hibernate.Session;

import tc2.common.GlobalTag;
import tc2.individual.Morpheme;
import tc2.individual.Phrase;
import tc2.individual.Text;
import tc2.individual.Word;
import tc2.user.Permission;
import tc2.user.PermissionManager;
import tc2.user.TC2User;
import tc2.util.export.ExportHTML;
import tc2.util.export.ExportLatex;
import tc2.util.export.ExportXML;

/**
 * Dies ist ein GUI zum Bearbeiten von Phrases.
 * 
 * Es gibt für jeden Satz eine Instanz.
 * Diese werden über "create" aufgerufen. Sie tragen sich in eine Liste ein und 
 * werden daraus entfernt, wenn sie freigegeben werden.
 * Es kann aber nur eine für jede Phrase-ID existieren, darum wird 
 * zwischen Neuen und existenten unterschieden. Wenn eine Phrase geöffnet werden
 * soll, zu der schon ein Fenster existiert, so wird das existierende Fenster 
 * erneut angezeigt.
 */
public class GuiPhrase extends JFrame implements FocusListener {

    /**
     * Shared by every phrase window and replaced by each constructor, so saveMe, the close handler
     * and the menu actions all use whichever session was set last.
     */
    static Session session;
    Phrase phrase;
    /**
     * Also shared and replaced by each new window and by deletePhrases, which checks write
     * permission against this user.
     */
    static TC2User user;

    /**
     * Reads the current user id from SwingGUI; the constructor and deletePhrases use it to load
     * the TC2User.
     */
    static Integer userid() {
        return SwingGUI.userid;
    }
    /**
     * A single PermissionManager for the class; in this code only deletePhrases uses it.
     */
    private static PermissionManager pm = new PermissionManager();

    //<editor-fold defaultstate="collapsed" desc="constructor">
    public GuiPhrase(Phrase loaded, Session sess) {
        // The session must be set before the user lookup, which reads through it. The phrase must
        // be set before initComponents, which reads it for the title, fields, note and table. The
        // registration with GuiMain is undone in windowClosed.
        session = sess;
        user = (TC2User) session.get(TC2User.class, userid());
        GuiMain.registerWindow(this);
        phrase = loaded;
        initComponents();
        this.addWindowListener(new MyWindowAdapter());

    }

    //</editor-fold>
    /**
     * PID Liste der Instances.
     */
    static Map<Long, GuiPhrase> instanceMap = new HashMap<Long, GuiPhrase>();

    /**
     * Entweder gibt es eine existente Instanz, welche auch immer das gleiche
     * Phrase-Objekt besitzen wird, oder eine neue, welche eines übernimmt,
     * oder gar keine (wenn die Phrase nicht existiert).
     */
    public static void create(final Long pid, final Session session) {
        // The phrase is loaded on the caller's thread before anything is queued; a null result
        // means no such phrase, so no window is built or shown.
        final Phrase phrase = (Phrase) session.get(Phrase.class, pid);
        if (phrase == null)
            return;
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                GuiPhrase window = instanceMap.get(pid);
                if (window == null) {
                    window = new GuiPhrase(phrase, session);
                    instanceMap.put(pid, window);
                }
                // Hiding and then showing again brings an existing window back to the front, and
                // passing null centers it on the screen.
                window.setVisible(false);
                window.setLocationRelativeTo(null);
                window.setVisible(true);
            }
        });
    }
    
    
    //<editor-fold defaultstate="collapsed" desc="init gui">
    private void initComponents() {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Phrase (" + phrase.getId()+ ")");
        // Order matters: initLines and initWordTable create the labels, fields, table and scroll pane
        // that the layout below uses.
        initMenuBar();

        initButton();
        initLines();
        initWordTable();

        // The note for this phrase id seeds the notes area, and the focus listener on that area
        // makes notes save on focus loss just like the fields.
        note = Note.findPhraseNote(phrase.getId(), session);
        notesArea = new JTextArea(note.getText(), 5, 20);
        this.notesArea.addFocusListener(this);
        final JScrollPane jScrollPaneNotes = new JScrollPane(notesArea);
        notesArea.setToolTipText("add notes here");
        notesArea.setForeground(Color.GREEN);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,jScrollPaneWords,jScrollPaneNotes);
        Dimension preferredSize = jScrollPaneWords.getPreferredSize();
        // Only the height is overridden and the preferred width is kept: for example, if
        // GuiMain.fY is 12, the words pane asks for (12+3)*10 = 150 pixels.
        jScrollPaneWords.setPreferredSize(new Dimension(preferredSize.width, (GuiMain.fY+3)*10));

        GroupLayout jPanel1Layout = new GroupLayout(this.getContentPane());

        jPanel1Layout.setAutoCreateGaps(true);
        jPanel1Layout.setAutoCreateContainerGaps(true);
        this.getContentPane().setLayout(jPanel1Layout);
        // Horizontally, the split spans the full width. Above it, the labels form one
        // right-aligned column and the fields form a second column. The validity combo is kept at
        // its preferred size beside the phrase field. Vertically, there are four baseline-aligned
        // rows followed by the split.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup().addComponent(split)
                    .addGroup(jPanel1Layout.createSequentialGroup().addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(constrParamsLabel).addComponent(constrDescLabel).addComponent(translationLabel).addComponent(phraseLabel)).addGroup(jPanel1Layout.createParallelGroup().addComponent(constrDescTextField).addComponent(translationTextField).addGroup(jPanel1Layout.createSequentialGroup().addComponent(constrParamsButton).addComponent(constrParamsListLabel)).addGroup(jPanel1Layout.createSequentialGroup().addComponent(validityComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(phraseTextField)))));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createSequentialGroup().addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(phraseLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(validityComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(phraseTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(translationLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(translationTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(constrParamsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(constrParamsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(constrParamsListLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(constrDescLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(constrDescTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addComponent(split));

        // pack must run before the width check below, because the table only has a real size after
        // layout.
        this.pack();

        // When the columns want more width than the table got, auto-resize is turned off so the
        // columns keep their width and the scroll pane scrolls sideways instead.
        if (table.getPreferredSize().width > table.getSize().width) {
            table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        }
        table.setFillsViewportHeight(true);

        // Applied after pack, so the minimum is based on the laid-out window.
        GuiMain.enforceMinSize(this);
        this.setLocationRelativeTo(null);
    }

    /**
     * Wraps this window's phrase in a one-element list, so the static list-based export, wiki and
     * delete helpers serve the menu unchanged.
     */
    private List<Phrase> listify(Phrase p) {
        List<Phrase> li = new ArrayList<Phrase>();
        li.add(p);
        return li;
    }

    private JMenuBar jMenuBar;
    private JMenu jMenu0;
    private JMenu jMenu1;
    private javax.swing.JMenuItem jMenuItem3;
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JMenuItem jMenuItem11;
    private javax.swing.JMenuItem jMenuItem12;
    private javax.swing.JMenuItem jMenuItem13;
    private javax.swing.JMenuItem jMenuItem4;

    /**
     * Builds the options menu: an export submenu with HTML, LaTeX and XML entries, then prepare
     * for wiki, delete and open text. Every action passes this window's phrase.
     */
    private void initMenuBar() {
        jMenuBar = new JMenuBar();
        jMenu0 = new JMenu("options");

        jMenu1 = new JMenu("export");
        jMenuItem11 = new JMenuItem("HTML");
        jMenuItem12 = new JMenuItem("LaTeX");
        jMenuItem13 = new JMenuItem("XML");
        jMenuItem2 = new JMenuItem("prepare for wiki");
        jMenuItem3 = new JMenuItem("delete");
        jMenuItem4 = new JMenuItem("open text");
        jMenuItem11.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                exportHtml(listify(phrase));
            }
        });
        jMenu1.add(jMenuItem11);
        jMenuItem12.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                exportLatex(listify(phrase));
            }
        });
        jMenu1.add(jMenuItem12);
        jMenuItem13.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                exportXml(listify(phrase));
            }
        });
        jMenu1.add(jMenuItem13);
        jMenu0.add(jMenu1);
        jMenuItem2.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                prepareWiki(listify(phrase), session);
            }
        });
        // The remote id is checked once, while the menu is built, so a phrase without one keeps
        // the wiki item disabled for the life of this window.
        if (rPid() == null)
            jMenuItem2.setEnabled(false);
        jMenu0.add(jMenuItem2);
        jMenuItem3.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                deletePhrases(listify(phrase),session);
            }
        });
        jMenu0.add(jMenuItem3);
        jMenuItem4.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // Opens the window for the text that owns this phrase, through GuiText's own
                // create.
                GuiText.create(phrase.getText().getId(), session);
            }
        });
        jMenu0.add(jMenuItem4);
        jMenuBar.add(jMenu0);
        setJMenuBar(jMenuBar);
    }
    //</editor-fold>

    /**
     * remote phrase id
     */
    private Long rPid() {
        // Queries LocalRemote on each call; null means no remote id is recorded for this phrase.
        return LocalRemote.findRemotePhraseId(phrase.getId(), session);
    }

    /**
     * Suggests a file name from the first phrase's id: for example, id 42 with ext "xml" gives
     * "tc2_export_p42+.xml", and an empty list gives "tc2_export_p+.xml".
     */
    private static String filename(List<Phrase> phrases, String ext) {
        String id = "";
        if (!phrases.isEmpty())
            id = phrases.get(0).getId() + "";
        return "tc2_export_p" + id + "+." + ext;
    }

    //<editor-fold defaultstate="collapsed" desc="export">
    public static void exportHtml(List<Phrase> phrases) {
        // The save dialog starts in the tmp directory under the root, and cancelling returns
        // without writing. The file holds the header, then each phrase followed by a br tag, then
        // the footer. An IOException is only logged, not shown to the user.
        String htmlExt = "html";

        String defDir = File.separator + "tmp";
        JFileChooser chooser = new JFileChooser(new File(defDir));
        chooser.setSelectedFile(new File(filename(phrases, htmlExt)));
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
            return;
        File selFile = chooser.getSelectedFile();
        try {
            FileWriter fw = new FileWriter(selFile);
            ExportHTML exportHTML = new ExportHTML(true, "Generated in TypeCraft.");
            fw.write(exportHTML.exportHTMLHeader());
            for (Phrase w : phrases) {
                fw.write(exportHTML.exportPhrase(w) + "<br>");
            }
            fw.write(exportHTML.exportHTMLFooter());
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(GuiPhrase.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
    }

    /**
     * Same dialog flow as the HTML export. Each phrase's LaTeX is written straight after the
     * previous one with no separator, and there is no header or footer.
     */
    public static void exportLatex(List<Phrase> phrases) {
        String latExt = "tex";

        String defDir = File.separator + "tmp";
        JFileChooser chooser = new JFileChooser(new File(defDir));
        chooser.setSelectedFile(new File(filename(phrases, latExt)));
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
            return;
        File selFile = chooser.getSelectedFile();
        try {
            FileWriter fw = new FileWriter(selFile);
            ExportLatex export = new ExportLatex();
            for (Phrase p : phrases) {
                fw.write(export.exportPhrase(p));
            }
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(GuiPhrase.class.getName()).log(
                    Level.SEVERE, null, ex);
        }

    }

    /**
     * Same dialog flow as the other exports. Each phrase appends itself under the root element
     * from ExportXML.createPhrasesXML, and the root's whole document is then written
     * pretty-printed.
     */
    public static void exportXml(List<Phrase> phrases) {
        String xmlExt = "xml";

        String defDir = File.separator + "tmp";
        JFileChooser chooser = new JFileChooser(new File(defDir));
        chooser.setSelectedFile(new File(filename(phrases, xmlExt)));
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
            return;
        File selFile = chooser.getSelectedFile();
        try {
            FileWriter fw = new FileWriter(selFile);
            
            Element root = ExportXML.createPhrasesXML();
            for (Phrase p : phrases) {
                p.toXML(root);
            }
            OutputFormat format = OutputFormat.createPrettyPrint();
            XMLWriter writer = new XMLWriter(fw, format);
            writer.write(root.getDocument());
            writer.close();
            
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(GuiPhrase.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
    }
    //</editor-fold>

    public static void deletePhrases(List<Phrase> phrases, Session session) {
        // Runs in two passes. The first checks each phrase's text and write permission and removes
        // the phrase from its text. A SimpleServerException on any phrase skips the second pass,
        // shows the message, and rolls back the session so that earlier removals in the loop are
        // undone as well. The second pass then updates any open tables and windows.
        try {
            // Set here too, since the text window's popup may delete before any phrase window is built.
            user = (TC2User) session.get(TC2User.class, userid());
            for (Phrase p : phrases) {
                Text ct = p.getText();
                if (ct == null)
                    throw new SimpleServerException("text not found (deleted already?)");
                
                if (!pm.hasPermission(Permission.write, user, ct))
                    throw new SimpleServerException("no permission to modify this text");
                
                try {
                    // A failure to drop the local-to-remote id mapping is only logged, and the
                    // deletion goes on.
                    LocalRemote.deleteLocalPhraseId(p.getId(), session);
                } catch (SimpleServerException ex) {
                    Logger.getLogger(GuiPhrase.class.getName()).log(Level.SEVERE, null, ex);
                }

                // The phrase leaves its text through the text's phrase collection, and saving the
                // text persists that change.
                ct.getPhrases().remove(p);
                session.save(ct);
            }
            for (Phrase p : phrases) {
                // Each phrase's row is removed from its text's open window, if there is one, and
                // from every open phrases list.
                GuiText guiText = GuiText.instanceMap.get(p.getText().getId());
                if (guiText != null) {
                    guiText.phrasesTable.removePhraseRow(p);
                }
                for (GuiPhrases guiPhrases : GuiPhrases.instances) {
                    guiPhrases.table.removePhraseRow(p);
                }
                // The deleted phrase's own window goes too, so it is never saved on close.
                GuiPhrase guiPhrase = instanceMap.remove(p.getId());
                if (guiPhrase != null) {
                    guiPhrase.dispose();
                }
            }
        } catch (SimpleServerException ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage(), "error deleting phrases", JOptionPane.ERROR_MESSAGE);
            // A fresh transaction is begun right after the rollback, so the shared session stays
            // usable for later edits.
            session.getTransaction().rollback();
            session.beginTransaction();
        }
    }

    /**
     * Same lookup as the instance rPid, but for any phrase and session passed in.
     */
    private static Long rPid(Phrase phrase, Session session) {
        return LocalRemote.findRemotePhraseId(phrase.getId(), session);
    }

    /**
     * Builds one Phrase tag per phrase from its remote id. If any phrase has no remote id, the
     * whole request is cancelled with a message and no partial markup is shown. For example,
     * remote ids 7 and 9 give "<Phrase>7</Phrase>" and "<Phrase>9</Phrase>" on two lines.
     */
    public static void prepareWiki(List<Phrase> phrases, Session session) {
        String wiki = "";
        for (Phrase p : phrases) {
        Long rpid = rPid(p, session);
        //not sync'd?
        if (rpid == null) {
            JOptionPane.showMessageDialog(null, "Please upload text to server first");
            return; //cancel
        }
        String wikiFor1Phrase = "\n<Phrase>" + rpid + "</Phrase>";
        wiki += wikiFor1Phrase;
        }

        // Each tag was prefixed with a newline, so only the first one is dropped; an empty list
        // leaves an empty string.
        wiki = wiki.replaceFirst("\n", "");
        final JTextArea result = new JTextArea(wiki);
        result.setEditable(false);

        JPanel dialog = new JPanel();
        dialog.setLayout(new BoxLayout(dialog, BoxLayout.PAGE_AXIS));
        JLabel info = new JLabel("Insert this inside a wiki article:");
        // The GroupLayout stacks the hint label above a read-only text area, so the markup can be
        // selected and copied from the dialog.
        GroupLayout dialogLayout = new GroupLayout(dialog);
        dialogLayout.setAutoCreateGaps(true);
        dialog.setLayout(dialogLayout);
        dialogLayout.setHorizontalGroup(
                dialogLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(info).addComponent(result));
        dialogLayout.setVerticalGroup(
                dialogLayout.createSequentialGroup().addComponent(info).addComponent(result));

        JOptionPane.showMessageDialog(null, dialog, "", JOptionPane.INFORMATION_MESSAGE);
    }

    private void initButton() {
    }

    /**
     * Maps a combo symbol back to its Validity by comparing symbols. An unknown symbol throws, so
     * each symbol in the combo model must match some Validity's symbol.
     */
    private Phrase.Validity validity(String symbol) {
        for (Phrase.Validity v : Phrase.Validity.values()) {
            if (v.symbol.equals(symbol)) {
                return v;
            }
        }
        throw new RuntimeException("invalid Phrase.Validity");
    }

    class MyWindowAdapter extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            // Every field is copied here, not only one, because the last edit may not have lost
            // focus before the window closed.
            phrase.setPhrase(phraseTextField.getText());
            phrase.setValidity(validity((String)validityComboBox.getSelectedItem()));
            phrase.setTranslation(translationTextField.getText());
            phrase.setConstructionDescription(constrDescTextField.getText());
            note.setText(notesArea.getText());
            saveMe();
            
            GuiText guiText = GuiText.instanceMap.get(phrase.getText().getId());
            if (guiText != null)
                guiText.phrasesTable.updatePhraseRow(phrase);
            for (GuiPhrases guiPhrases : GuiPhrases.instances)
                guiPhrases.table.updatePhraseRow(phrase);
            
            // Runs after the merges and the row updates, so GuiMain.nextTransaction sees the
            // edited phrase and note.
            GuiMain.nextTransaction(session);
        }

        @Override
        public void windowClosed(WindowEvent e) {
            // removes the map entry and the GuiMain registration that the constructor added
            instanceMap.values().remove(GuiPhrase.this);
            // This is also reached when deletePhrases disposes the window; the map entry is
            // already gone by then, and removing by value is then a no-op.
            GuiMain.deregisterWindow(GuiPhrase.this);
        }
    }

    /**
     * The labels and fields are seeded from the phrase. Each editable field gets this window as
     * focus listener, so edits are stored on focus loss, and the colors come from GuiMain.
     */
    private void initLines() {
        phraseLabel = new JLabel("phrase");
        translationLabel = new JLabel("translation");
        constrParamsLabel = new JLabel("construction parameters");
        constrDescLabel = new JLabel("construction description");
        phraseTextField = new JTextField(phrase.getPhrase());
        translationTextField = new JTextField(phrase.getTranslation());
        constrDescTextField = new JTextField(phrase.getConstructionDescription());

        constrParamsListLabel = new JLabel(this.globtagsStr());
        validityComboBox = new JComboBox();
        constrParamsButton = new JButton("change");

        phraseTextField.addFocusListener(this);
        phraseTextField.setForeground(GuiMain.colorText);

        // These four symbols go through validity() on focus loss and on close, so each must be
        // some Validity's symbol. The current selection is set from the phrase's own symbol.
        validityComboBox.setModel(new DefaultComboBoxModel(new String[]{"", "*", "?", "#"}));
        validityComboBox.setSelectedItem(phrase.getValidity().symbol);
        validityComboBox.addFocusListener(this);
        translationTextField.addFocusListener(this);
        translationTextField.setForeground(GuiMain.colorTrans);

        constrParamsListLabel.setForeground(GuiMain.colorConstr);

        constrParamsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                constrParamsButtonActionPerformed(evt);
            }
        });
        constrDescTextField.addFocusListener(this);
        constrDescTextField.setForeground(GuiMain.colorConstr);

    }

    //<editor-fold defaultstate="collapsed" desc="focus listener">
    public void focusGained(FocusEvent e) {
    }

    /**
     * The event source decides which single property is copied into the phrase or note. saveMe
     * then merges both, whichever one changed.
     */
    public void focusLost(FocusEvent e) {
        Object source = e.getSource();
        if (source == phraseTextField)
            phrase.setPhrase(phraseTextField.getText());
        else if (source == validityComboBox)
            phrase.setValidity(validity((String)validityComboBox.getSelectedItem()));
        else if (source == translationTextField)
            phrase.setTranslation(translationTextField.getText());
        else if (source == constrDescTextField)
            phrase.setConstructionDescription(constrDescTextField.getText());
        else if (source == notesArea)
            note.setText(notesArea.getText());
        saveMe();
    }
    //</editor-fold>

    public void saveMe() {
        // Both objects are merged into the static session. Nothing is committed here; that happens
        // around GuiMain.nextTransaction when the window closes.
        session.merge(phrase);
        session.merge(note);
    }

    private void constrParamsButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Opens the construction parameter editor with the phrase's global tagset and this window.
        GuiConstrParams.open(phrase.getGlobalTagset(), this, session);
    }

    /**
     * Replaces the phrase's constructions with the selected item of each combo box, where an empty
     * selection means none. The set is cleared first so that deselected tags drop out. The change
     * is only merged at the next focus loss or on close.
     */
    public void applyConstructionParams(List<JComboBox> clist) {
        Set<GlobalTag> constructions = phrase.getConstructions();
        constructions.clear();
        for (JComboBox jcb : clist) {
            if (!jcb.getSelectedItem().equals(""))
                constructions.add((GlobalTag) jcb.getSelectedItem());
        }
        constrParamsListLabel.setText(globtagsStr());
    }

    /**
     * Prefixes each construction tag with a dash in set iteration order: for example, tags A and B
     * give "-A-B", and no tags give an empty string.
     */
    public String globtagsStr() {
        String str = "";
        for (GlobalTag gt : phrase.getConstructions()) {
            str += "-" + gt;
        }
        return str;
    }

    private JScrollPane jScrollPaneWords;
    private JLabel phraseLabel;
    private JLabel translationLabel;
    private JLabel constrParamsLabel;
    private JLabel constrDescLabel;
    private JTextField phraseTextField;
    private JTextField translationTextField;
    private JTextField constrDescTextField;
    private javax.swing.JLabel constrParamsListLabel;
    private javax.swing.JButton constrParamsButton;
    private JComboBox validityComboBox;
    /**
     * JTree stuff
     */
    private JTree phrasesTree;

    /**
     * Shows the phrase's words; it is built from the same phrase and session as this window.
     */
    private TableWords table;

    private void initWordTable() {
        jScrollPaneWords = new javax.swing.JScrollPane();
        // The words are shown in a TableWords inside a scroll pane.
        table = new TableWords(phrase, session);
        jScrollPaneWords.setViewportView(table);
    }
    
    /**
     * Edited text is copied into note on focus loss and on close, and note is merged together with
     * the phrase by saveMe.
     */
    JTextArea notesArea;
    Note note;
    
    /**
     * Shows the word and, only when a POS is set, the POS in brackets: for example, word "x" with
     * POS "N" gives "x [N]".
     */
    String treeDispWord(Word w) {
        return w.getWord() + (w.getPOS() == null ? "" : " [" + w.getPOS() + "]");
    }

    /**
     * Shows the morpheme, a space, and its glosses joined by dots: for example, "m" with glosses
     * PL and DEF gives "m PL.DEF".
     */
    String treeDispMorph(Morpheme m) {
        return m.getMorpheme() + " " + tc2.util.TextUtil.join(m.getGloss(), ".");
    }

    //<editor-fold defaultstate="collapsed" desc="tree wrappers">
    class MorphemeTreeItem {

        Morpheme morph;

        public MorphemeTreeItem(Morpheme morph) {
            this.morph = morph;
        }

        public Morpheme getMorpheme() {
            return morph;
        }

        @Override
        public String toString() {
            // A JTree draws a node's label from toString, so this wrapper shows the morpheme text
            // built by treeDispMorph.
            return treeDispMorph(morph);
        }
    }

    class WordTreeItem {

        Word word;

        public WordTreeItem(Word word) {
            this.word = word;
        }

        public Word getWord() {
            return word;
        }

        @Override
        public String toString() {
            // A JTree draws a node's label from toString, so this wrapper shows the word text
            // built by treeDispWord.
            return treeDispWord(word);
        }
    }
    //</editor-fold>
}
