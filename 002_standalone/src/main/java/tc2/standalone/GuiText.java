/*
 * Edits one text record in a window: its language, title, title translation, sharing group, public
 * flag, plain text, attached note, and a table of its phrases. The static create method runs on
 * the Swing event thread and reuses a window from instanceMap keyed by text id. The constructor
 * loads or builds the text through the shared Hibernate session, then initComponents builds the
 * fields, menus, buttons and layout. When a field loses focus its value is written back into the
 * text and saveMe merges and flushes; closing the window does this for every field, then the
 * window leaves the map. Buttons send the text as JSON through InterfaceJson or split the plain
 * text into new phrases, and a left click on a phrase row opens it in GuiPhrase, first offering to
 * build words for a phrase that has none.
 */
package tc2.standalone;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableCellRenderer;

import org.hibernate.Session;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import tc2.common.GlobalTagSet;
import tc2.common.Language;
import tc2.individual.Morpheme;
import tc2.individual.Phrase;
import tc2.individual.Text;
import tc2.individual.Word;
import tc2.user.PermissionManager;
import tc2.user.TC2Group;
import tc2.user.TC2User;

public class GuiText extends JFrame
        implements FocusListener
{

    private static PermissionManager pm = new PermissionManager();
    /**
     * One window per text id, so create() brings up the open window instead of building a second
     * one. A new text goes in under the id it gets when it is saved.
     */
    static Map<Long, GuiText> instanceMap = new HashMap<Long, GuiText>();
    /**
     * Static and reassigned by every constructor, so all open windows use the session passed to
     * the most recently built one.
     */
    public static Session session;
    private Text txt;
    private tc2.user.TC2User user;
    /**
     * Loaded by text id in initComponents; saveMe merges it together with the text.
     */
    Note note;
    javax.swing.JMenu jMenu1;
    javax.swing.JMenuItem jMenuItem11;
    javax.swing.JMenuItem jMenuItem12;
    javax.swing.JMenuItem jMenuItem13;
    javax.swing.JMenuItem jMenuItem2;
    javax.swing.JMenuItem jMenuItem3;
    javax.swing.JPopupMenu popup;
    /**
     * Model index of the row under the last popup trigger, set by PopupListener before the menu
     * shows.
     */
    int popupRow;
    private javax.swing.JComboBox groupComboBox;
    private javax.swing.JButton createPhrasesButton;
    private javax.swing.JScrollPane jScrollPaneNotes;
    private javax.swing.JScrollPane jScrollPaneText;
    private javax.swing.JScrollPane jScrollPanePhrases;
    private tc2.standalone.JTextAreaWCompletionLanguage langTextArea;
    private javax.swing.JTree phrasesTree;
    private javax.swing.JTextArea notesArea;
    private javax.swing.JTextArea plainTextTextArea;
    private javax.swing.JRadioButton publicRadioButton;
    private javax.swing.JTextField titleTextField;
    private javax.swing.JTextField titleTranslationTextField;
    private javax.swing.JButton uploadButton;
    private javax.swing.JPanel textPhrasesPanel;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JSplitPane splitPane2;
    /**
     * Its rowPhrase list maps a model row index to a phrase id; selectedPhrases and
     * tableMouseClicked load phrases through it.
     */
    TableTextPhrases phrasesTable;
    javax.swing.JPanel panel1;

    /**
     * The current user's id is read from SwingGUI; the constructor loads the TC2User with it.
     */
    static Integer userid()
    {
        return SwingGUI.userid;
    }

    /**
     * With tid null a new text is built and saved by the constructor, and the id it gets becomes
     * the map key; otherwise an open window for tid is reused and not rebuilt.
     */
    public static void create(Long tid, Session s)
    {
        java.awt.EventQueue.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                GuiText gui = null;
                if (tid != null)
                {
                    gui = instanceMap.get(tid);
                }
                if (gui == null)
                {
                    gui = new GuiText(tid, s);
                    instanceMap.put(tid == null ? gui.txt.getId() : tid, gui);
                }

                // Hiding and then showing again re-centres the window and shows it anew, whether
                // it was just built or already open.
                gui.setVisible(false);
                gui.setLocationRelativeTo(null);
                gui.setVisible(true);
            }
        });
    }

    /**
     * The static session is set first because every later step reads it. A null tid makes a new
     * text with newTxt; otherwise the text is loaded by id, and Hibernate's get gives null when no
     * row has that id. On null an error dialog shows and the frame is left with no components and
     * no close listener.
     */
    public GuiText(Long tid, Session s)
    {
        session = s;
        // The user must be loaded before newTxt, which sets it as owner, and before
        // groupsComboBoxModel, which reads its groups.
        user = (TC2User) session.get(TC2User.class, userid());
        GuiMain.registerWindow(this);
        if (tid == null)
        {
            newTxt();
        } else
        {
            txt = (Text) session.get(Text.class, tid);
        }
        if (txt == null)
        {
            JOptionPane.showMessageDialog(null, "", "text not found", JOptionPane.ERROR_MESSAGE);
            return;
        }
        initComponents();

        addWindowListener(new MyWindowAdapter());
    }

    /**
     * Writes every field back and saves on closing, then forgets the window once it is closed.
     */
    class MyWindowAdapter extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent e)
        {
            // save the text and its note on close
            txt.setTitle(titleTextField.getText());
            txt.setTitleTranslation(titleTranslationTextField.getText());
            Language language = langTextArea.getLanguage();
            // Only a non-null language from the completion field replaces the stored one.
            if (language != null)
            {
                txt.setLanguage(language);
            }
            txt.setGroup((TC2Group) groupComboBox.getSelectedItem());
            txt.setPublic(publicRadioButton.isSelected());
            txt.setPlainText(plainTextTextArea.getText());
            note.setText(notesArea.getText());
            // Saved before the main window's row is refreshed, so the row shows the stored values.
            saveMe();
            GuiMain.instance.myTextsTable.updateTextRow(txt);
            GuiMain.nextTransaction(session);
        }

        @Override
        public void windowClosed(WindowEvent e)
        {
            // a closed window is forgotten, so the text opens anew
            instanceMap.values().remove(GuiText.this);
            GuiMain.deregisterWindow(GuiText.this);
        }
    }

    /**
     * merge copies the objects' state into the session and flush writes the pending changes. The
     * text is skipped once it is null, which the delete action sets before disposing; the note is
     * merged regardless.
     */
    public void saveMe()
    {
        if (txt != null)
        {
            session.merge(txt);
        }
        session.merge(note);
        session.flush();
    }

    /**
     * Fields come first because initTextPhrasesPanel places jScrollPanePhrases, jScrollPaneText
     * and jScrollPaneNotes, and the layout needs the buttons and splitPane built before it. Each
     * editable field registers this frame as focus listener, so focusLost copies it back.
     */
    private void initComponents()
    {
        // create the components before setting up the GUI layout

        javax.swing.JLabel langLabel = new javax.swing.JLabel("language");
        langTextArea = new JTextAreaWCompletionLanguage(session);
        // Assumes the text has a language; newTxt gives new texts "und".
        langTextArea.setText(txt.getLanguage().getCannonName());
        langTextArea.addFocusListener(this);
        langTextArea.setForeground(GuiMain.colorLang);

        javax.swing.JLabel titleLabel = new javax.swing.JLabel("title");
        titleTextField = new javax.swing.JTextField(txt.getTitle());
        titleTextField.addFocusListener(this);
        titleTextField.setForeground(GuiMain.colorText);

        javax.swing.JLabel titleTranslationLabel = new javax.swing.JLabel("title translation");
        titleTranslationTextField = new javax.swing.JTextField(txt.getTitleTranslation());
        titleTranslationTextField.addFocusListener(this);
        titleTranslationTextField.setForeground(GuiMain.colorTrans);

        javax.swing.JLabel groupComboboxLabel = new javax.swing.JLabel("share with group");
        groupComboBox = new javax.swing.JComboBox();
        groupComboBox.setModel(groupsComboBoxModel());
        groupComboBox.setSelectedItem(txt.getGroup());
        groupComboBox.addFocusListener(this);
        groupComboBox.setForeground(GuiMain.colorGrp);


        javax.swing.JLabel publicRadiobuttonLabel = new javax.swing.JLabel("publish text");
        publicRadioButton = new javax.swing.JRadioButton("", txt.isPublic());
        publicRadioButton.addFocusListener(this);

        plainTextTextArea = new javax.swing.JTextArea(txt.getPlainText(), 5, 20);
        plainTextTextArea.addFocusListener(this);
        plainTextTextArea.setForeground(GuiMain.colorText);
        jScrollPaneText = new javax.swing.JScrollPane(plainTextTextArea);


        // Must precede notesArea, which shows the note's text, and initTextPhrasesPanel, which
        // styles notesArea.
        note = Note.findTextNote(txt.getId(), session);
        notesArea = new javax.swing.JTextArea(note.getText(), 5, 20);
        notesArea.addFocusListener(this);
        jScrollPaneNotes = new javax.swing.JScrollPane(notesArea);


        jScrollPanePhrases = new javax.swing.JScrollPane();
        jScrollPanePhrases.setBackground(Color.WHITE);
        jScrollPanePhrases.setOpaque(true);

        // Disposing fires windowClosed after windowClosing, which is what removes the window from
        // instanceMap.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // For a new text the id comes from the save in newTxt.
        this.setTitle("Text (" + txt.getId() + ")");

        textPhrasesPanel = new JPanel();

        // init menus
        initMenus();

        // init buttons
        initButtons();

        // init text and phrases panels
        initTextPhrasesPanel();

        // now the layout of components on the frame
        javax.swing.JSeparator jSeparator2 = new javax.swing.JSeparator();
        javax.swing.JSeparator jSeparator = new javax.swing.JSeparator();

        // Horizontally: separators, button row, a trailing-aligned label column next to a field
        // column, and the split pane.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        getContentPane().setLayout(layout);

        layout.setHorizontalGroup(
                layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                .addGroup(
                layout.createParallelGroup()
                .addComponent(jSeparator2)
                .addComponent(jSeparator)
                .addGroup(layout.createSequentialGroup()
                .addComponent(uploadButton)
                .addComponent(createPhrasesButton))
                .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(titleTranslationLabel)
                .addComponent(langLabel)
                .addComponent(titleLabel)
                .addComponent(groupComboboxLabel)
                .addComponent(publicRadiobuttonLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup()
                .addComponent(publicRadioButton)
                .addComponent(langTextArea)
                .addComponent(groupComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(titleTextField)
                .addComponent(titleTranslationTextField)))
                .addComponent(splitPane))));
        // Vertically: each label on one baseline row with its field, then separator, split pane,
        // separator and the buttons.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(langLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(langTextArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(titleLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(titleTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(titleTranslationLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(titleTranslationTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(groupComboboxLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(groupComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(publicRadiobuttonLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(publicRadioButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(splitPane)
                .addComponent(jSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup()
                .addComponent(uploadButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(createPhrasesButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

        // Width is set before pack, and enforceMinSize runs after pack, once the packed size is
        // known.
        GuiMain.mySetPreferredWidth(this, 100);
        pack();
        GuiMain.enforceMinSize(this);
        setLocationRelativeTo(null);
    }

    @Override
    public void focusGained(FocusEvent e)
    {
    }

    /**
     * Copies only the component that lost focus, into the text or, for the notes area, into the
     * note, then saves. Returns at once when the text has been deleted.
     */
    @Override
    public void focusLost(FocusEvent e)
    {
        Object o = e.getSource();
        if (txt == null)
        {
            return;
        }
        if (o == titleTextField)
        {
            txt.setTitle(titleTextField.getText());
        } else if (o == titleTranslationTextField)
        {
            txt.setTitleTranslation(titleTranslationTextField.getText());
        } else if (o == langTextArea)
        {
            // Same rule as on close: a null language leaves the stored one in place.
            Language language = langTextArea.getLanguage();
            if (language != null)
            {
                txt.setLanguage(language);
            }
        } else if (o == groupComboBox)
        {
            txt.setGroup((TC2Group) groupComboBox.getSelectedItem());
        } else if (o == publicRadioButton)
        {
            txt.setPublic(publicRadioButton.isSelected());
        } else if (o == plainTextTextArea)
        {
            txt.setPlainText(plainTextTextArea.getText());
        } else if (o == notesArea)
        {
            note.setText(notesArea.getText());
        }
        // Runs for every source, including ones without a branch above.
        saveMe();
    }

    /**
     * Builds the right-click menu of the phrases table: an export submenu (HTML, LaTeX, XML), wiki
     * preparation and delete, each acting on selectedPhrases.
     */
    private void initMenus()
    {
        // right click popup menu for the phrases table
        popup = new javax.swing.JPopupMenu();
        jMenu1 = new javax.swing.JMenu("export");
        jMenuItem11 = new javax.swing.JMenuItem("HTML");
        jMenuItem12 = new javax.swing.JMenuItem("LaTeX");
        jMenuItem13 = new javax.swing.JMenuItem("XML");
        jMenuItem2 = new javax.swing.JMenuItem("prepare for wiki");
        jMenuItem3 = new javax.swing.JMenuItem("delete");

        jMenu1.add(jMenuItem11);
        jMenuItem11.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                exportHtmlMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem12);
        jMenuItem12.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                exportLatexMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem13);
        jMenuItem13.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                exportXmlMenuItemActionPerformed(evt);
            }
        });
        popup.add(jMenu1);

        popup.add(jMenuItem2);
        jMenuItem2.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItem2ActionPerformed(evt);
            }
        });

        popup.add(jMenuItem3); // delete
        jMenuItem3.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                deleteMenuItemActionPerformed(evt);
            }
        });
    }

    /**
     * Checks both press and release because Swing reports the popup trigger on press on some
     * platforms and on release on others.
     */
    class PopupListener extends java.awt.event.MouseAdapter
    {
        @Override
        public void mousePressed(java.awt.event.MouseEvent e)
        {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(java.awt.event.MouseEvent e)
        {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(java.awt.event.MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                java.awt.Point point = new java.awt.Point(e.getX(), e.getY());
                int col = phrasesTable.columnAtPoint(point);
                int row = phrasesTable.rowAtPoint(point);
                // Clicks outside any cell show no menu.
                if (row < 0)
                {
                    return;
                }
                if (col < 0)
                {
                    return;
                }
                // The table may be sorted, so the view row is mapped to the model row.
                row = phrasesTable.convertRowIndexToModel(row);
                popupRow = row;
                // All actions need a selection, so with none the items are shown disabled and not
                // hidden.
                if (selectedPhrases().isEmpty())
                {
                    jMenu1.setEnabled(false);
                    jMenuItem2.setEnabled(false);
                    jMenuItem3.setEnabled(false);
                } else
                {
                    jMenu1.setEnabled(true);
                    jMenuItem2.setEnabled(true);
                    jMenuItem3.setEnabled(true);
                }

                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Example: first phrase id 42 and suffix "html" give "tc2_export_p42+.html"; an empty vector
     * gives "tc2_export_p+.html".
     */
    private String filename(Vector<Phrase> p, String suffix)
    {
        String filename = "";
        if (!p.isEmpty())
        {
            filename = p.get(0).getId() + "";
        }
        filename = "tc2_export_p" + filename + "+." + suffix;
        return filename;
    }

    /**
     * Each selected view row is mapped to its model row, then through rowPhrase to an id, and the
     * phrase is loaded fresh from the session; order follows getSelectedRows.
     */
    private Vector<Phrase> selectedPhrases()
    {
        Vector<Phrase> v = new Vector<Phrase>();
        for (int r : phrasesTable.getSelectedRows())
        {
            r = phrasesTable.convertRowIndexToModel(r);
            Long phraseId = phrasesTable.rowPhrase.get(r);
            Phrase phrase = (Phrase) session.get(Phrase.class, phraseId);
            v.add(phrase);
        }
        return v;
    }

    private void exportHtmlMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {
        GuiPhrase.exportHtml(selectedPhrases());
    }

    private void exportLatexMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {
        GuiPhrase.exportLatex(selectedPhrases());
    }

    private void exportXmlMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {
        GuiPhrase.exportXml(selectedPhrases());
    }

    /**
     * Looks up, through LocalRemote, the remote phrase id stored for this phrase's local id.
     */
    private Long rPid(Phrase p)
    {
        return LocalRemote.findRemotePhraseId(p.getId(), session);
    }

    private void jMenuItem2ActionPerformed(java.awt.event.ActionEvent evt)
    {
        GuiPhrase.prepareWiki(selectedPhrases(), session);
    }

    private void deleteMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {
        GuiPhrase.deletePhrases(selectedPhrases(), session);
    }

    /**
     * Removes the local-remote entry for the text id and, for each phrase, the one under the
     * negated phrase id, then deletes the text and its row in the main table. txt is set to null
     * before dispose, so saveMe and focusLost skip the text from then on.
     */
    private void jMenuItem3TextActionPerformed(java.awt.event.ActionEvent evt)
    {
        // delete the text
        try
        {
            if (txt.getId() == null)
            {
                // Only a text that was never saved has a null id; the checked exception is
                // rethrown unchecked below.
                throw new SimpleServerException("no text to delete");
            }
            LocalRemote.deleteLocalId(txt.getId(), session);
            for (Phrase p : txt.getPhrases())
            {
                LocalRemote.deleteLocalId(-p.getId(), session);
            }
            session.delete(txt);
            GuiMain.instance.myTextsTable.removeTextRow(txt);
            txt = null;
            dispose();
        } catch (SimpleServerException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private void initButtons()
    {
        uploadButton = new javax.swing.JButton("upload text");
        createPhrasesButton = new javax.swing.JButton("create Phrases");
        uploadButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                uploadButtonActionPerformed(evt);
            }
        });
        createPhrasesButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                createPhrasesButtonActionPerformed(evt);
            }
        });
    }

    /**
     * Builds {"text": {...}} with the text fields and an array of phrase id and phrase pairs, then
     * hands it to InterfaceJson.
     */
    private void uploadButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            JSONObject jsonTop = new JSONObject();
            JSONObject json = new JSONObject();
            jsonTop.put("text", json);
            json.put("id", txt.getId());
            json.put("title", txt.getTitle());
            json.put("titleTransl", txt.getTitleTranslation());
            // The language goes out as its three-letter code.
            json.put("iso639", txt.getLanguage().getAlpha3());
            json.put("plaintext", txt.getPlainText());
            json.put("public", txt.isPublic());
            // The group id is sent as a string.
            json.put("group", "" + txt.getGroup().getId());
            JSONArray jArray = new JSONArray();
            for (Phrase p : txt.getPhrases())
            {
                JSONObject jP = new JSONObject();
                jP.put("id", p.getId());
                jP.put("phrase", p.getPhrase());
                jArray.add(jP);
            }
            json.put("phrases", jArray);

            try
            {
                StringWriter reply = new StringWriter();
                // textSet writes its reply into a local StringWriter; the same JSON object is then
                // passed to textSetServer.
                InterfaceJson.textSet(jsonTop, new PrintWriter(reply), session);
                InterfaceJson.textSetServer(jsonTop, session);
            } catch (SimpleServerException ex)
            {
                String m = ex.getMessage();
                // This one server message is replaced with advice to make a local copy; any other
                // message shows as is.
                if (m.equals("No permission to modify this text"))
                {
                    m = "No permission to upload this text.\nMake a local copy first.";
                }
                javax.swing.JOptionPane.showMessageDialog(this, m, "", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        } finally
        {
            // The cursor is restored and the beep sounds whether or not the upload failed.
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            java.awt.Toolkit.getDefaultToolkit().beep();
        }
        // Reached only when no unchecked exception escaped the block above.
        GuiMain.instance.myTextsTable.updateTextRow(txt);
    }

    /**
     * Splits at every single ?, ., ;, ! or newline and prints each piece. Example: "Hi. Yo!" gives
     * "Hi" and " Yo", since Pattern.split drops trailing empty strings and keeps leading spaces.
     */
    public final class sentenceSplitter
    {

        private String REGEX = "[\\?\\.;!\n]";

        public String[] split(String text)
        {
            java.util.regex.Pattern P = java.util.regex.Pattern.compile(REGEX);
            String[] sentences = P.split(text);

            for (int i = 0; i < sentences.length; i++)
                System.out.println(sentences[i]);
            return sentences;
        }
    }

    public final class MarkSentenceSplitter
    {

        /**
         * The + makes a run of marks one separator, so "Wait?! Ok" gives "Wait" and " Ok" with no
         * empty piece between.
         */
        private String REGEX = "[\\?\\.;!\n]+";

        /**
         * Splits a plaintext into a Vector of sentences
         */
        public Vector<String> split(String text)
        {
            java.util.regex.Pattern p = java.util.regex.Pattern.compile(REGEX);
            return new Vector<String>(java.util.Arrays.asList(p.split(text)));
        }
    }

    /**
     * Lists the sentences SentenceSplitter finds, numbered, and adds one phrase per sentence only
     * on Yes. The finally block saves, flushes and reloads the table even when the user declines.
     */
    private void createPhrasesButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        try
        {
            SentenceSplitter sentenceSplitter = new SentenceSplitter();
            Vector<String> sentences = sentenceSplitter.split(plainTextTextArea.getText());
            String s = "Typecraft found " + sentences.size() + " phrase(s).\n"
                    + "Do you want to proceed?\n";
            int i = 1;
            for (String x : sentences)
            {
                s += "\n" + i++ + ". " + x;
            }
            // No, Cancel and closing the dialog all skip adding phrases.
            if (JOptionPane.showConfirmDialog(this, s) != JOptionPane.YES_OPTION)
            {
                return;
            } else
            {
                if (sentences != null)
                {
                    for (String st : sentences)
                    {
                        Phrase p = new Phrase();
                        p.setPhrase(st);
                        p.setTranslation("");
                        // Every new phrase gets the global tag set with id 1.
                        p.setGlobalTagset((GlobalTagSet) session.get(GlobalTagSet.class, 1L));
                        p.setText(txt);
                        txt.addPhrase(p);
                    }
                }
            }
        } finally
        {
            session.save(txt);
            session.flush();
            phrasesTable.setRows(txt.getPhrases());
            setPhrasesSize();
        }
    }

    /**
     * The group with id 1 is always first, followed by each of the user's groups in the order
     * getGroups returns them.
     */
    private DefaultComboBoxModel groupsComboBoxModel()
    {
        TC2Group group = (TC2Group) session.get(TC2Group.class, 1);
        TC2Group[] initialGroups =
        {
            group
        };
        DefaultComboBoxModel groupModel = new DefaultComboBoxModel(initialGroups);
        for (TC2Group g : user.getGroups())
        {
            groupModel.addElement(g);
        }
        return groupModel;
    }

    /**
     * Phrases sit above the text in splitPane2, and that pair sits above the notes in splitPane.
     */
    private void initTextPhrasesPanel()
    {


        javax.swing.JLabel textTitle = new javax.swing.JLabel("text");
        GuiMain.embolden(textTitle);

        panel1 = new JPanel();
        javax.swing.BoxLayout b1 = new javax.swing.BoxLayout(panel1, javax.swing.BoxLayout.Y_AXIS);
        panel1.setLayout(b1);
        panel1.add(jScrollPanePhrases);
        JPanel panel2 = new JPanel();
        panel2.setLayout(new javax.swing.BoxLayout(panel2, javax.swing.BoxLayout.Y_AXIS));
        panel2.add(textTitle);
        panel2.add(jScrollPaneText);


        notesArea.setToolTipText("add notes here");
        notesArea.setForeground(java.awt.Color.GREEN);


        splitPane2 = new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT, panel1, panel2);
        splitPane = new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT, splitPane2, jScrollPaneNotes);
        // The phrases and text panes share extra height equally.
        splitPane2.setResizeWeight(0.5);
        splitPane.setResizeWeight(1.0); // extra space goes to the text and phrases, not the notes

        // The table gets two mouse listeners: a plain click opens the phrase, and PopupListener
        // handles the menu.
        phrasesTable = new TableTextPhrases(txt.getPhrases(), session);
        phrasesTable.addMouseListener(
        new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                tableMouseClicked(e);
            }
        });
        jScrollPanePhrases.setViewportView(phrasesTable);


        PopupListener popupListener = new PopupListener();
        phrasesTable.addMouseListener(popupListener);
        // Needs phrasesTable, so it comes after the table exists.
        setPhrasesSize();
    }

    /**
     * The phrases pane gets room for the table plus one more row and 2 pixels. Example: row height
     * 16 and a 10-row table of height 160 give h = 178, preferred height min(178, 88) = 88 and
     * minimum min(178, 56) = 56; a 1-row table gives 34 for both. The text pane's minimum copies
     * the phrases pane's.
     */
    public void setPhrasesSize()
    {
        java.awt.Dimension size = phrasesTable.getPreferredSize();
        int w = size.width;


        int h = size.height;

        int extraH = phrasesTable.getRowHeight();

        // room for one more row plus a small margin
        h += extraH + 2;

        jScrollPanePhrases.setPreferredSize(new java.awt.Dimension(w, Math.min(h, (11 * extraH) / 2)));
        jScrollPanePhrases.setMinimumSize(new java.awt.Dimension(w, Math.min(h, (7 * extraH) / 2)));
        jScrollPaneText.setMinimumSize(jScrollPanePhrases.getMinimumSize());

        // The split panes are rebuilt to the new preferred sizes, so a call after adding phrases
        // resizes the panes.
        splitPane.resetToPreferredSizes();
    }

    /**
     * Runs before any component exists: owner is the loaded user, group id 1, language "und" and
     * empty strings. The save and flush give the text the id that create uses as map key and the
     * title shows.
     */
    public void newTxt()
    {
        txt = new Text();
        txt.setOwner(user);
        TC2Group group = (TC2Group) session.get(TC2Group.class, 1);
        txt.setGroup(group);
        Language language = (Language) session.get(Language.class, "und");
        txt.setLanguage(language);
        txt.setTitle("");
        txt.setTitleTranslation("");
        txt.setPlainText("");
        session.save(txt);
        session.flush();
    }

    public class SentenceSplitter
    {

        /**
         * Multiline: the first branch takes the shortest text ending in one or more of ? . ; !
         * that is followed by whitespace; the second takes what is left up to the line's end. "."
         * does not cross newlines, so no sentence spans two lines.
         */
        private final String REGEX = "(?m)\\s*(.+?[\\?\\.;!]+)\\s+" + "|\\s*(.+?)\\s*$";

        /**
         * Example: "Hi there. How are you? Fine" gives "Hi there.", "How are you?" and "Fine",
         * marks kept and outer spaces trimmed. Empty text gives an empty vector.
         */
        public Vector<String> split(String text)
        {
            Vector<String> sentences = new Vector<String>();
            Pattern patt = Pattern.compile(REGEX);
            Matcher matcher = patt.matcher(text);
            while (matcher.find())
            {
                String input = text.substring(matcher.start(), matcher.end());
                sentences.add(input.trim());
            }
            return sentences;
        }
    }

    /**
     * Only a plain left click opens a phrase; ctrl and shift clicks only change the selection.
     */
    final void tableMouseClicked(MouseEvent e)
    {
        // a right click is the popup menu's
        if (javax.swing.SwingUtilities.isRightMouseButton(e))
        {
            return;
        }
        if (e.isControlDown())
        {
            return;
        }
        if (e.isShiftDown())
        {
            return;
        }

        // The click has already selected the cell, so the selected row and column are the ones
        // clicked.
        int row = phrasesTable.getSelectedRow();
        int col = phrasesTable.getSelectedColumn();
        if (row < 0)
        {
            return;
        }
        if (col < 0)
        {
            return;
        }
        row = phrasesTable.convertRowIndexToModel(row);
        Long id = phrasesTable.rowPhrase.get(row);
        Phrase p = (Phrase) session.get(Phrase.class, id);
        boolean launchPhraseWindow = true;
        // A phrase with no words is first built up; if the user cancels there, no window opens.
        if (p.getWords().size() == 0)
        {
            launchPhraseWindow = prepareEmptyPhrase(p);
        }

        if (launchPhraseWindow)
        {
            GuiPhrase.create(id, session);
        }
    }

    /**
     * Choice 0 builds words with suggestions, 1 builds them from the tokens alone, and Cancel or
     * closing the dialog (-1) returns false so no phrase window opens.
     */
    private static boolean prepareEmptyPhrase(Phrase p)
    {
        boolean openWindow = true;
        String message = "You can choose between the following options:\n"
                + "1. To insert full forms automatically (recommended)."
                + "\nUse the input mask below to separate affixes from word stems."
                + "\nInsert hyphens \"-\" or spaces \" \" to indicate morpheme or word boundaries and then click OK.\n\n"
                + "2. To insert words manually into the table."
                + "\nClick Cancel and an empty table will appear.";
        Object[] options =
        {
            "Automatic", "Manual", "Cancel"
        };
        int choice = JOptionPane.showOptionDialog(null,
                message,
                "TypeCraft wants to know",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null, options, options[2]);

        if (choice == 0)
        {
            // Automatic
            preparePhraseAutomatic(true, p);
        } else if (choice == 1)
        {
            //  Manual
            preparePhraseAutomatic(false, p);
        } else
        {
            openWindow = false;
        }
        return openWindow;
    }

    /**
     * Sets the text colour on every setText, which the table calls for each cell it paints.
     */
    class TextTableCellRenderer extends DefaultTableCellRenderer
    {
        @Override
        public void setText(String value)
        {
            super.setText(value);
            setForeground(GuiMain.colorText);
        }
    }

    /**
     * Builds words for a phrase from its text split on runs of spaces. With useGuesser false every
     * entry of words is null, so every word is built from its token. The array from autocomplete
     * is indexed in step with tokens, so it must not be longer than tokens. New words are appended
     * to the phrase's existing list.
     */
    private static void preparePhraseAutomatic(boolean useGuesser, Phrase p)
    {
        // Empty text still yields one token, "", since split returns the whole string when nothing
        // matches, so it gets one word with an empty form and one empty morpheme.
        String phraseText = p.getPhrase().trim();
        String[] tokens = phraseText.split(" +");
        // The suggestions are looked up by word form, as built below: "walk-ed," is sought as
        // "walked".
        String[] forms = new String[tokens.length];
        for (int i = 0; i < tokens.length; ++i)
        {
            // Trailing runs of . , ; and the ideographic comma and full stop are cut, then hyphens
            // removed.
            forms[i] = tokens[i].replaceAll("[.,;、。]+$", "");
            forms[i] = forms[i].replaceAll("-", "");
        }
        String lang3 = p.getText().getLanguage().getAlpha3();
        Word words[] = new Word[tokens.length];
        if (useGuesser)
        {
            // Replaces the all-null array, so its length is what the loop below walks.
            words = InterfaceJson.autocomplete(lang3, forms, session);
        }
        List<Word> wordsList = p.getWords();
        for (int i = 0; i < words.length; ++i)
        {
            Word theWord = words[i];
            if (theWord != null)
            {
                wordsList.add(theWord);
            } else
            {
                // Hyphens are kept here to split morphemes: "walk-ed," gives morphemes "walk" and
                // "ed" and form "walked".
                String s = tokens[i].replaceAll("[.,;、。]+$", "");
                String[] morphs = s.split("-");
                String form = s.replaceAll("-", "");
                Word w = new Word();
                wordsList.add(w);
                w.setPhrase(p);

                w.setLatin(form);
                // The word's text is its hyphen-free latin form.
                w.setWord(w.getLatin());

                List<Morpheme> morphemes = w.getMorphemes();
                for (String morph : morphs)
                {
                    Morpheme m = new Morpheme();
                    morphemes.add(m);
                    m.setMorpheme(morph);
                }
            }
        }
        // Stores the same list the words were added to.
        p.setWords(wordsList);
    }

    public void doSize()
    {
    }

    /**
     * Wraps a phrase so that a list or combo box shows the phrase text, via toString.
     */
    class PhraseItem
    {
        Phrase p;

        public PhraseItem(Phrase phrase)
        {
            p = phrase;
        }

        public Phrase getPhrase()
        {
            return p;
        }

        @Override
        public String toString()
        {
            return p.getPhrase();
        }
    }
}
