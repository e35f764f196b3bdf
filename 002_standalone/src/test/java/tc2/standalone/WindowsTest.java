/*
 * Drives the desktop windows through their own buttons, listeners and menu items, and checks the
 * results both in the Swing components and in the database. Helpers run work on the event thread
 * and then wait for what it queued, reach private fields by reflection, find components by class
 * and button text, and answer modal dialogs from a background thread that polls the open windows.
 * db and wordsOf read through a Hibernate session of their own, so they see a value only after a
 * window has saved and committed it. All tests share the main window, GuiMain.session and the
 * static window maps and lists, so each test closes what it opens.
 */
package tc2.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.hibernate.Query;
import org.hibernate.Session;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tc2.common.POS;
import tc2.individual.Phrase;
import tc2.individual.Text;
import tc2.individual.Word;
import tc2.util.HibernateUtil;
import tc2.util.export.ExportHTML;

/** The work of the desktop client's windows, driven through their own buttons, listeners and methods. */
public class WindowsTest {

    /**
     * Each test gets a fresh folder for its export files, removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A word form no earlier run has annotated, so suggestions come only from this run. */
    static final String STEM = "w" + Long.toString(System.currentTimeMillis(), 36);

    @Before
    public void up() throws Exception {
        StartTest.up();
    }

    // ---- helpers

    /** Runs r on the event thread, then waits for what it queued there. */
    static void edt(Runnable r) throws Exception {
        // The first call runs r; the second, empty one returns only after tasks r posted with
        // invokeLater, which were queued before it, have run too.
        EventQueue.invokeAndWait(r);
        EventQueue.invokeAndWait(new Runnable() { public void run() { } });
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The first component of the class (a button: with that text) inside c. */
    static <T extends Component> T find(Container c, Class<T> cls, String text) {
        // Searches depth first; with a null text any instance of the class matches, otherwise only
        // an AbstractButton with exactly that text.
        for (Component k : c.getComponents()) {
            if (cls.isInstance(k) && (text == null || k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())))
                return cls.cast(k);
            T t = k instanceof Container ? find((Container) k, cls, text) : null;
            if (t != null) return t;
        }
        return null;
    }

    static void click(Container c, String button) throws Exception {
        // If no button has that text, b is null and doClick throws on the event thread, which
        // invokeAndWait reports to the test as an InvocationTargetException.
        final JButton b = find(c, JButton.class, button);
        edt(new Runnable() { public void run() { b.doClick(); } });
    }

    static void menu(final AbstractButton item) throws Exception {
        edt(new Runnable() { public void run() { item.doClick(); } });
    }

    /**
     * Written by answer's thread when it finds an option pane and read by tests after their click;
     * it is never cleared, so it keeps the last message seen.
     */
    static String message;

    /** Answers the next modal dialog: a String presses that button, a File approves the file chooser with it, null cancels it. */
    static void answer(final Object how) {
        // A thread of its own is needed because the dialog is modal and blocks the click on the
        // event thread until it is answered, so answer must be called before the click that opens
        // it.
        new Thread() {
            public void run() {
                // Polls at most 400 times, 50 ms apart (about 20 seconds), and then gives up
                // without answering.
                for (int i = 0; i < 400; i++) {
                    for (final Window w : Window.getWindows()) {
                        // The first showing JDialog found is answered and the thread ends; other
                        // windows are skipped.
                        if (!(w instanceof JDialog) || !w.isShowing()) continue;
                        JOptionPane p = find(w, JOptionPane.class, null);
                        final JFileChooser c = find(w, JFileChooser.class, null);
                        if (p != null) message = String.valueOf(p.getMessage());
                        // The answer is posted to the event thread, where Swing components must be
                        // changed.
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                // With no file chooser, how is taken as a button text and the
                                // first button showing it is clicked.
                                if (c == null) find(w, AbstractButton.class, (String) how).doClick();
                                else if (how == null) c.cancelSelection();
                                else { c.setSelectedFile((File) how); c.approveSelection(); }
                            }
                        });
                        return;
                    }
                    try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                }
            }
        }.start();
    }

    /** One value as committed to the database, read through a session of its own. */
    static Object db(String hql, Object... params) {
        // A separate session reads only committed rows; the parameters fill the positional
        // placeholders in order, starting at index 0.
        Session f = HibernateUtil.getSessionFactory().openSession();
        try {
            Query q = f.createQuery(hql);
            for (int i = 0; i < params.length; i++) q.setParameter(i, params[i]);
            return q.uniqueResult();
        } finally {
            f.close();
        }
    }

    static void close(final Window w) throws Exception {
        // Sends WINDOW_CLOSING as a click on the title bar's close button would, so the window's
        // closing listener runs and saves.
        edt(new Runnable() { public void run() { w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)); } });
    }

    static void focusLost(final java.awt.event.FocusListener l, final Component c) throws Exception {
        // Calls the listener directly with a FOCUS_LOST event from c; the focus itself does not
        // move.
        edt(new Runnable() { public void run() { l.focusLost(new FocusEvent(c, FocusEvent.FOCUS_LOST)); } });
    }

    static void clickRow(final JTable t, final int viewRow, final java.awt.event.MouseListener l) throws Exception {
        edt(new Runnable() {
            public void run() {
                // The row is selected first because the click handlers read the selection; the
                // click goes to the table's own listeners when l is null, otherwise only to l.
                t.changeSelection(viewRow, 0, false, false);
                MouseEvent e = new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false);
                if (l == null) t.dispatchEvent(e); else l.mouseClicked(e);
            }
        });
    }

    /** A new text as a user makes it: "new text", language, title and text typed, "create Phrases" answered Yes. */
    static GuiText newTextWithPhrases(final String title, final String plain) throws Exception {
        click(GuiMain.instance, "new text");
        // The newest text has the highest id, and "new text" registers its window in instanceMap
        // under that id.
        final GuiText g = GuiText.instanceMap.get(GuiMain.session.createQuery("select max(id) from Text").uniqueResult());
        edt(new Runnable() {
            public void run() {
                ((JTextField) get(g, "langTextArea")).setText("English");
                ((JTextField) get(g, "titleTextField")).setText(title);
                ((JTextArea) get(g, "plainTextTextArea")).setText(plain);
            }
        });
        // The text window is itself the focus listener; each field's focus loss stores that
        // field's value.
        for (String f : new String[] { "langTextArea", "titleTextField", "plainTextTextArea" })
            focusLost(g, (Component) get(g, f));
        // The confirmation of "create Phrases" is modal, so its answer is set up before the click.
        answer("Yes");
        click(g, "create Phrases");
        return g;
    }

    static Text txt(GuiText g) {
        return get(g, "txt");
    }

    /** A click on a phrase row; an empty phrase is answered "Automatic" or "Manual". */
    static GuiPhrase openPhrase(GuiText g, int row, String how) throws Exception {
        if (how != null) answer(how);
        clickRow(g.phrasesTable, row, null);
        return GuiPhrase.instanceMap.get(g.phrasesTable.rowPhrase.get(row));
    }

    // ---- the windows

    @Test
    public void newTextIsSavedOnFocusLossAndCloseAndListed() throws Exception {
        // An empty plain text makes no phrases.
        final GuiText g = newTextWithPhrases("new " + STEM, "");
        Long id = txt(g).getId();
        final JTextField trans = get(g, "titleTranslationTextField");
        edt(new Runnable() { public void run() { trans.setText("tr " + STEM); } });
        focusLost(g, trans);
        // focus loss writes into the open transaction
        assertEquals("tr " + STEM, GuiMain.session.createSQLQuery("select title_translation from tc2text where id = ?")
            .setLong(0, id).uniqueResult());
        final JTextArea notes = get(g, "notesArea");
        edt(new Runnable() { public void run() { notes.setText("note " + STEM); ((AbstractButton) get(g, "publicRadioButton")).setSelected(true); } });
        // Closing commits the title, language, group, public flag and note, which db then reads.
        close(g);
        Text t = (Text) db("from Text where id = ?", id);
        assertEquals("new " + STEM, t.getTitle());
        assertEquals("eng", t.getLanguage().getAlpha3());
        assertEquals(1, t.getGroup().getId().intValue());
        assertTrue(t.isPublic());
        // A text's note is stored under the text id; a phrase's note uses the negated phrase id,
        // as the phrase test checks.
        assertEquals("note " + STEM, db("select text from Note where id = ?", id));
        TableTexts table = GuiMain.instance.myTextsTable;
        // Column 1 of the text's model row shows its title.
        assertEquals("new " + STEM, table.getModel().getValueAt(table.rowText.indexOf(id), 1));

        // a click in the texts table opens the text
        GuiText.instanceMap.remove(id);
        clickRow(table, table.convertRowIndexToView(table.rowText.indexOf(id)), null);
        assertTrue(GuiText.instanceMap.get(id).isShowing());
        close(GuiText.instanceMap.get(id));
    }

    @Test
    public void createPhrasesSplitsSentences() throws Exception {
        // The stop in "3.5" is followed by a digit and ends no sentence, and the last part without
        // a final mark still becomes a phrase, so three phrases come out.
        GuiText g = newTextWithPhrases("split " + STEM, "Hi there. Pi is 3.5 ok.\nNo mark here");
        assertEquals(3, g.phrasesTable.getRowCount());
        assertEquals("Pi is 3.5 ok.", g.phrasesTable.getValueAt(1, 0));
        close(g);
        // Closing the text window commits all three phrases.
        assertEquals(3L, db("select count(*) from Phrase p where p.text.id = ?", txt(g).getId()));
    }

    @Test
    public void phraseWindowEditsAreSavedAndSuggestedLater() throws Exception {
        GuiText g = newTextWithPhrases("annotate " + STEM, "The dogs " + STEM + "-ed home.");
        // An empty phrase asks whether to annotate automatically or manually; "Manual" fills
        // nothing in.
        final GuiPhrase p = openPhrase(g, 0, "Manual");
        final TableWords t = get(p, "table");
        // hyphens split morphemes, the final stop is dropped
        assertEquals(4, p.phrase.getWords().size());
        // The hyphen is dropped from the word form but splits it into two morphemes.
        assertEquals(STEM + "ed", p.phrase.getWords().get(2).getWord());
        assertEquals(2, p.phrase.getWords().get(2).getMorphemes().size());

        final JTextField translation = get(p, "translationTextField");
        edt(new Runnable() {
            public void run() {
                translation.setText("Hundene gikk hjem.");
                ((JComboBox) get(p, "validityComboBox")).setSelectedItem("?");
                ((JTextField) get(p, "constrDescTextField")).setText("intransitive");
                p.notesArea.setText("phrase note");
                // latinised and POS through the table's model, as the cell editors do
                t.getModel().setValueAt("hund", 0, 2);
                t.getModel().setValueAt(GuiMain.session.get(POS.class, 2L), 1, 3);
            }
        });
        focusLost(p, translation);
        // meaning and gloss of the first morpheme of the third word, through the morpheme editor
        edt(new Runnable() {
            public void run() {
                // Row 2 opens the morpheme editor, an inner table with one column per morpheme;
                // inner row 1 takes the meaning and inner row 2 the gloss, and "past.3sg" becomes
                // two gloss tags. The inner edit is stopped before the outer one so the values
                // reach the word.
                t.editCellAt(2, 3);
                JTable inner = (JTable) t.getEditorComponent();
                inner.setValueAt("go", 1, 0);
                inner.editCellAt(2, 0);
                ((JTextField) inner.getEditorComponent()).setText("past.3sg");
                inner.getCellEditor().stopCellEditing();
                t.getCellEditor().stopCellEditing();
            }
        });
        // popups: add a word after the last, type its latinised form, mark the third word, delete the first
        popup(t, 4, t.menuItem3);
        edt(new Runnable() { public void run() { t.getModel().setValueAt("now", 0, 5); } });
        popup(t, 3, t.menuItem4);
        popup(t, 1, t.menuItem1);
        edt(new Runnable() { public void run() { t.getModel().setValueAt("hjem", 0, 3); } });
        // morpheme popups on the second word ("dogs"): add before, add after, delete the first
        morphPopup(t, 1, t.menuItem1M);
        morphPopup(t, 1, t.menuItem2M);
        morphPopup(t, 1, t.menuItem3M);
        // construction parameters: "change", one tag on level 0, "ok"
        click(p, "change");
        GuiConstrParams c = null;
        // The construction window has no field in the phrase window, so it is found among the
        // showing windows.
        for (Window w : Window.getWindows())
            if (w instanceof GuiConstrParams && w.isShowing()) c = (GuiConstrParams) w;
        final JComboBox level0 = c.panel.jComboBoxes.get(0);
        edt(new Runnable() { public void run() { level0.setSelectedIndex(1); } });
        click(c, "ok");
        // The label shows each chosen tag after a "-".
        assertEquals("-" + level0.getItemAt(1), ((javax.swing.JLabel) get(p, "constrParamsListLabel")).getText());
        close(p);

        Long pid = p.phrase.getId();
        Phrase saved = (Phrase) db("from Phrase where id = ?", pid);
        assertEquals("Hundene gikk hjem.", saved.getTranslation());
        // The validity "?" is stored as UNKNOWN.
        assertEquals(Phrase.Validity.UNKNOWN, saved.getValidity());
        assertEquals("intransitive", saved.getConstructionDescription());
        assertEquals("phrase note", db("select text from Note where id = ?", -pid));
        assertEquals(1L, db("select count(*) from Phrase p join p.constructions c where p.id = ?", pid));
        // The stem word's first morpheme keeps POS V, the meaning "go" and two gloss tags from
        // "past.3sg".
        Object[] row = (Object[]) db("select w.POS.tag, m.meaning, count(g) from Word w join w.morphemes m join m.gloss g"
            + " where w.phrase.id = ? and w.word = ? and m.morpheme = ? group by w.POS.tag, m.meaning", pid, STEM + "ed", STEM);
        assertEquals("V", row[0]);
        assertEquals("go", row[1]);
        assertEquals(2L, row[2]);
        assertEquals(STEM + "ed", db("select p.wordOfInterest.word from Phrase p where p.id = ?", pid));
        // "NEW" is the form of the added word, and "The" is gone.
        assertEquals("dogs hund|" + STEM + "ed|home hjem|NEW now|", wordsOf(pid));
        assertEquals(2L, db("select count(*) from Morpheme m where m.word.phrase.id = ? and m.word.word = 'dogs'", pid));

        // Automatic: a later phrase of the same language gets the earlier annotation of the word
        GuiText g2 = newTextWithPhrases("suggest " + STEM, "Cats " + STEM + "-ed. Cats " + STEM + "-ed.");
        GuiPhrase auto = openPhrase(g2, 0, "Automatic");
        // Automatic fills the stem word with the POS and meaning of the earlier phrase of the same
        // language; Manual leaves its POS null.
        Word w = auto.phrase.getWords().get(1);
        assertEquals("V", w.getPOSTag());
        assertEquals("go", w.getMorphemes().get(0).getMeaning());
        GuiPhrase manual = openPhrase(g2, 1, "Manual");
        assertNull(manual.phrase.getWords().get(1).getPOS());
        close(auto);
        close(manual);
        close(g2);
        close(g);

        // a gloss typed into the last segment before other text is completed where it is typed
        final JTextAreaWCompletionList gloss = new JTextAreaWCompletionList(java.util.Arrays.asList("DEF", "PL"));
        // The caret stands right after "PL.", so the typed D starts a new segment; the completion
        // inserts the rest of the tag there and selects it, leaving "ef" selected before the X.
        edt(() -> { gloss.setText("PL.X"); gloss.setCaretPosition(3); gloss.replaceSelection("D"); });
        assertEquals("PL.DefX", gloss.getText());
        assertEquals("ef", gloss.getSelectedText());
    }

    static String wordsOf(Long pid) {
        Session f = HibernateUtil.getSessionFactory().openSession();
        try {
            String s = "";
            // Each word adds its form, a space, its latinised form and "|", e.g. "dogs hund|".
            for (Word w : ((Phrase) f.get(Phrase.class, pid)).getWords()) s += w.getWord() + " " + w.getLatin() + "|";
            // When the stem word's latinised form equals its form, its entry shrinks to the form
            // followed by "|", which the expected string assumes.
            return s.replace(" " + STEM + "ed|", "|");
        } finally {
            f.close();
        }
    }

    /** A popup item of the words table on word column col, as its popup listener leaves it. */
    static void popup(final TableWords t, final int col, final AbstractButton item) throws Exception {
        edt(new Runnable() {
            public void run() {
                // popupCol is set as the popup listener would set it, and the item is passed as
                // the source of the action event.
                t.popupCol = col;
                t.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getText()));
            }
        });
    }

    /** A morpheme popup item on the first morpheme of column col: the editor runs and the click point lies on it. */
    static void morphPopup(final TableWords t, final int col, final AbstractButton item) throws Exception {
        edt(new Runnable() {
            public void run() {
                // The morpheme editor is opened and laid out in one event task, so in the next
                // task its cell rectangle and screen position are valid.
                t.editCellAt(2, col);
                t.getEditorComponent().validate();
            }
        });
        edt(new Runnable() {
            public void run() {
                JTable inner = (JTable) t.getEditorComponent();
                Rectangle r = inner.getCellRect(0, 0, true);
                Point p = inner.getLocationOnScreen();
                // The popup point lies one pixel inside the first morpheme cell, in screen
                // coordinates.
                p.translate(r.x + 1, r.y + 1);
                t.popupPoint = p;
                t.popupCol = col;
                t.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getText()));
            }
        });
    }

    @Test
    public void exportWikiAndDeleteFromEveryWindow() throws Exception {
        final GuiText g = newTextWithPhrases("export " + STEM, "One " + STEM + ". Two. Three. Four.");
        final GuiPhrase p = openPhrase(g, 0, "Manual");
        // The files are created empty, so a length above zero shows that an export wrote to them.
        File html = tmp.newFile("p.html"), tex = tmp.newFile("p.tex"), xml = tmp.newFile("p.xml");
        // phrase window menu
        answer(html);
        menu((AbstractButton) get(p, "jMenuItem11"));
        assertTrue(new String(Files.readAllBytes(html.toPath()), "UTF-8").contains("One " + STEM));
        // text window popup on the selected rows: LaTeX, XML, and "prepare for wiki" on phrases never uploaded
        edt(new Runnable() { public void run() { g.phrasesTable.setRowSelectionInterval(0, 1); } });
        answer(tex);
        menu(g.jMenuItem12);
        assertTrue(tex.length() > 0);
        answer(xml);
        menu(g.jMenuItem13);
        assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<original>Two.</original>"));
        // Phrases that were never uploaded get a message dialog, which "OK" closes and whose text
        // answer stores.
        answer("OK");
        menu(g.jMenuItem2);
        assertEquals("Please upload text to server first", message);
        // a cancelled chooser writes nothing
        answer(null);
        menu(g.jMenuItem12);
        // A cancelled chooser leaves no file with the default export name in the working
        // directory.
        assertFalse(new File("tc2_export_p" + p.phrase.getId() + "+.tex").exists());
        // phrase results popup
        GuiPhrases.create(txt(g).getPhrases(), GuiMain.session);
        edt(new Runnable() { public void run() { } });
        // The results window just created is the last one in GuiPhrases.instances.
        final GuiPhrases results = GuiPhrases.instances.get(GuiPhrases.instances.size() - 1);
        edt(new Runnable() { public void run() { results.table.setRowSelectionInterval(0, 0); } });
        answer(html);
        menu(results.jMenuItem11);
        assertTrue(html.length() > 0);

        // delete from the phrase window's menu: the lists and the phrase window drop it
        Long first = p.phrase.getId();
        // Deleting from the phrase window removes the phrase from the text's table and from the
        // results table, and disposes the window.
        menu((AbstractButton) get(p, "jMenuItem3"));
        assertFalse(g.phrasesTable.rowPhrase.contains(first));
        assertFalse(results.table.rowPhrase.contains(first));
        assertFalse(p.isDisplayable());
        // delete from the text window's popup (the next two rows)
        edt(new Runnable() { public void run() { g.phrasesTable.setRowSelectionInterval(0, 1); } });
        // Rows 0 and 1 are now "Two." and "Three.", so only "Four." is left.
        menu(g.jMenuItem3);
        assertEquals(1, g.phrasesTable.getRowCount());
        close(g);
        assertEquals(1L, db("select count(*) from Phrase p where p.text.id = ?", txt(g).getId()));
        assertEquals("Four.", db("select p.phrase from Phrase p where p.text.id = ?", txt(g).getId()));
    }

    @Test
    public void textAndPhraseSearchFindAndOpen() throws Exception {
        GuiText g = newTextWithPhrases("search " + STEM, "Big " + STEM + "-s here.");
        GuiPhrase p = openPhrase(g, 0, "Manual");
        final TableWords t = get(p, "table");
        edt(new Runnable() {
            public void run() {
                // Column 2 is the stem word; inner column 1 is its second morpheme "s", which gets
                // the meaning "many" and the gloss PL that the phrase search asks for.
                t.getModel().setValueAt(GuiMain.session.get(POS.class, 1L), 1, 2);
                t.editCellAt(2, 2);
                JTable inner = (JTable) t.getEditorComponent();
                inner.setValueAt("many", 1, 1);
                inner.editCellAt(2, 1);
                ((JTextField) inner.getEditorComponent()).setText("PL");
                inner.getCellEditor().stopCellEditing();
                t.getCellEditor().stopCellEditing();
            }
        });
        close(p);
        close(g);
        Long tid = txt(g).getId(), pid = p.phrase.getId();

        // text search: language and title, a click on the result opens the text
        click(GuiMain.instance, "text search");
        final GuiSearchText st = GuiSearchText.instance;
        edt(new Runnable() {
            // The search finds the text although the language is typed in lower case.
            public void run() {
                ((JTextField) get(st, "langTextArea")).setText("english");
                ((JTextField) get(st, "titleTextField")).setText("search " + STEM);
            }
        });
        click(st, "search");
        assertEquals(1, st.table.getRowCount());
        // Removing the map entry makes the click below open the text again.
        GuiText.instanceMap.remove(tid);
        clickRow(st.table, 0, null);
        assertTrue(GuiText.instanceMap.get(tid).isShowing());
        close(GuiText.instanceMap.get(tid));

        // phrase search on every level, results open their phrase
        click(GuiMain.instance, "phrase search");
        final GuiSearchPhrase sp = GuiSearchPhrase.instance;
        edt(new Runnable() {
            public void run() {
                String[][] typed = { { "langTextArea", "english" }, { "phraseStringTextField", STEM },
                    { "wordTextField", STEM + "s" }, { "posTextArea1", "N" }, { "morphTextField", "s" },
                    { "morphMeaningTextField", "many" }, { "glossTextArea1", "PL" } };
                for (String[] f : typed) ((JTextField) get(sp, f[0])).setText(f[1]);
            }
        });
        // The results window the search adds will sit at this index of the list.
        int before = GuiPhrases.instances.size();
        click(sp, "search");
        // One more idle wait, for the results window the search queued.
        edt(new Runnable() { public void run() { } });
        GuiPhrases results = GuiPhrases.instances.get(before);
        assertEquals(1, results.table.getRowCount());
        GuiPhrase.instanceMap.remove(pid);
        // a right click is the popup menu's and opens no phrase
        edt(() -> results.table.dispatchEvent(new MouseEvent(results.table, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON3)));
        assertNull(GuiPhrase.instanceMap.get(pid));
        clickRow(results.table, 0, null);
        GuiPhrase opened = GuiPhrase.instanceMap.get(pid);
        assertTrue(opened.isShowing());
        // a phrase window closes while a result list without its phrase is open
        GuiPhrases.create(new java.util.Vector<Phrase>(), GuiMain.session);
        edt(new Runnable() { public void run() { } });
        close(opened);
        assertFalse(opened.isDisplayable());
        // a closed result list is let go
        close(results);
        assertFalse(GuiPhrases.instances.contains(results));

        // gloss rules: "and" needs both tags on one morpheme, "or" either
        JSONObject spec = new JSONObject();
        // Every other search field is given as an empty string; only the phrase text, gloss tags 1
        // and 2 and their operators take part.
        for (String k : new String[] { "language", "constr_desc", "transl_string", "exact_word", "pos1", "pos2", "pos3",
                "exact_morph", "meaning", "gloss3" }) spec.put(k, "");
        spec.put("phrase_string", STEM);
        spec.put("gloss1", "1");
        spec.put("gloss2", "2");
        spec.put("gloss12op", "and");
        spec.put("gloss23op", "and");
        spec.put("gtlevels", "0");
        // With "and" no morpheme of this phrase carries both tags, so nothing matches; with "or"
        // one tag is enough and the phrase is found.
        assertEquals(0, sp.performSearch(spec).size());
        spec.put("gloss12op", "or");
        spec.put("gloss23op", "or");
        assertEquals(1, sp.performSearch(spec).size());
    }

    @Test
    public void tagTablesAndAbout() throws Exception {
        click(GuiMain.instance, "POS tags");
        // Each tag table has one row per POS or gloss tag in the database.
        assertEquals(db("select count(*) from POS"), (long) rightTable().getRowCount());
        click(GuiMain.instance, "gloss tags");
        assertEquals(db("select count(*) from GlossTag"), (long) rightTable().getRowCount());
        click(GuiMain.instance, "about");
        assertTrue(find((Container) GuiMain.instance.jSplitPane.getRightComponent(), JTextArea.class, null).getText()
            .startsWith("This is the standalone TypeCraft GUI"));
    }

    static JTable rightTable() {
        // The right side holds a scroll pane whose view is the tag table.
        return (JTable) ((JScrollPane) GuiMain.instance.jSplitPane.getRightComponent()).getViewport().getView();
    }

    @Test
    public void configSaveCancelAndHardReset() throws Exception {
        // appProperties is read first and written back in finally, since the test changes it.
        byte[] props = Files.readAllBytes(Paths.get("appProperties"));
        try {
            click(GuiMain.instance, "config");
            // The config pane is the main window's configScrollPane field.
            final GuiConfig c = get(GuiMain.instance, "configScrollPane");
            typeWidth(c, "-3");
            answer("OK");
            click(c, "save");
            // "-3" is refused with a message, and the field goes back to "120".
            assertEquals("please enter a positive whole number", message);
            assertEquals("120", c.maxWidthTextField.getText());
            // a width and a font size: saved to appProperties and applied (the main window is built anew)
            typeWidth(c, "90");
            // Saving with the width 90 and the font size 14 writes both to appProperties and
            // applies them.
            edt(new Runnable() { public void run() { ((JSpinner) get(c, "fontSizeField")).setValue(14); } });
            answer("OK");
            click(c, "save");
            assertEquals("Configuration settings changed", message);
            assertEquals(90, ExportHTML.getMaxWidth());
            assertEquals(14, UIManager.getFont("TextArea.font").getSize());
            String saved = new String(Files.readAllBytes(Paths.get("appProperties")), "UTF-8");
            assertTrue(saved.contains("htmlMaxWidth=90") && saved.contains("fontSize=14"));
            // cancel drops what was typed
            final GuiConfig c2 = get(GuiMain.instance, "configScrollPane");
            typeWidth(c2, "77");
            click(c2, "cancel");
            assertEquals("90", c2.maxWidthTextField.getText());
            // hard reset loads defaultProperties
            click(c2, "hard reset");
            // A hard reset loads the default properties again: width 120 and font size 12.
            assertEquals(120, ExportHTML.getMaxWidth());
            assertEquals(12, UIManager.getFont("TextArea.font").getSize());
            assertTrue(new String(Files.readAllBytes(Paths.get("appProperties")), "UTF-8").contains("htmlMaxWidth=120"));
        } finally {
            Files.write(Paths.get("appProperties"), props);
        }
    }

    static void typeWidth(final GuiConfig c, final String w) throws Exception {
        edt(new Runnable() { public void run() { c.maxWidthTextField.setText(w); } });
    }

    @Test
    public void textsTablePopupDeletesTextPhrasesAndPairs() throws Exception {
        GuiText g = newTextWithPhrases("delete " + STEM, "A. B.");
        close(g);
        final Text t = txt(g);
        final Session s = GuiMain.session;
        // The text is paired under its own id; the phrase pair is stored under the negated phrase
        // id, as the count query shows.
        s.save(LocalRemote.pair(t.getId(), 9000L + t.getId()));
        s.save(LocalRemote.phrasePair(t.getPhrases().get(0).getId(), 9000L));
        GuiMain.nextTransaction(s);
        assertEquals(2L, db("select count(*) from LocalRemote where localId in (?, ?)", t.getId(), -t.getPhrases().get(0).getId()));
        final GuiMain m = GuiMain.instance;
        edt(new Runnable() {
            public void run() {
                // popupRow is set to the text's model row as the popup would set it before
                // "delete".
                m.popupRow = m.myTextsTable.rowText.indexOf(t.getId());
                m.actionPerformed(new ActionEvent(m.menuItem2, ActionEvent.ACTION_PERFORMED, "delete"));
            }
        });
        assertFalse(m.myTextsTable.rowText.contains(t.getId()));
        assertEquals(0L, db("select count(*) from Text where id = ?", t.getId()));
        assertEquals(0L, db("select count(*) from Phrase p where p.text.id = ?", t.getId()));
        // Deleting the text removes its phrases and both pairs.
        assertEquals(0L, db("select count(*) from LocalRemote where localId in (?, ?)", t.getId(), -t.getPhrases().get(0).getId()));
    }

    @Test
    public void windowsKeepTheirPackedSize() throws Exception {
        edt(new Runnable() {
            public void run() {
                JFrame f = new JFrame();
                f.add(new JTextArea(5, 20));
                f.pack();
                java.awt.Dimension packed = f.getSize();
                // Shrinking to half size snaps back to the packed size; doubling keeps the double
                // width but brings the height back to the packed height.
                GuiMain.enforceMinSize(f);
                GuiMain.enforceMaxSizeY(f);
                f.setSize(packed.width / 2, packed.height / 2);
                f.dispatchEvent(new java.awt.event.ComponentEvent(f, java.awt.event.ComponentEvent.COMPONENT_RESIZED));
                assertEquals(packed, f.getSize());
                f.setSize(packed.width * 2, packed.height * 2);
                f.dispatchEvent(new java.awt.event.ComponentEvent(f, java.awt.event.ComponentEvent.COMPONENT_RESIZED));
                assertEquals(new java.awt.Dimension(packed.width * 2, packed.height), f.getSize());
                f.dispose();
            }
        });
    }
}
