/*
 * Swing window for text search, plus the HQL search it runs. A click on search reads the four
 * fields, passes them to performSearch and fills the table with the result; a click on a row opens
 * that text in GuiText. create keeps one window in instance and reuses it. performSearch needs no
 * window and is also called by Get for the local server's pages.
 */
package tc2.standalone;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.hibernate.Query;
import org.hibernate.Session;

import tc2.common.Language;
import tc2.individual.Text;
import tc2.util.TextUtil;

/**
 * Window for searching texts by language, title, title translation and plain text. The results
 * are shown, newest first, in a TableTexts below the criteria; a click opens the text.
 */
public class GuiSearchText extends JFrame
{
    Session session;
    /**
     * Set on the first create and reused after; create touches it only on the event thread.
     */
    static GuiSearchText instance;

    /** Factory: one window, brought to the front at the centre of the screen on every call. */
    public static void create(final Session session) {
        // Runs on the event dispatch thread, where Swing components are to be built and shown.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (instance == null) instance = new GuiSearchText(session);
                // Hiding first makes the following setVisible(true) take effect again on a window
                // that is already showing.
                instance.setVisible(false);
                instance.setLocationRelativeTo(null);
                instance.setVisible(true);
            }
        });
    }

    public GuiSearchText(Session session) {
        GuiMain.registerWindow(this);
        this.session = session;
        initComponents();
    }

    @Override protected void finalize() throws Throwable {
        GuiMain.deregisterWindow(this);
    }

    private JTextAreaWCompletionLanguage langTextArea;
    /**
     * The instance initializer blocks set each field's colour as it is made.
     */
    private JTextField titleTextField = new JTextField() { {setForeground(GuiMain.colorText);} };
    private JTextField transTextField = new JTextField() { {setForeground(GuiMain.colorTrans);} };
    private JTextField plainTextField = new JTextField() { {setForeground(GuiMain.colorText);} };
    TableTexts table;

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Text Search");
        langTextArea = new JTextAreaWCompletionLanguage(session);
        langTextArea.setForeground(GuiMain.colorLang);
        JLabel langLabel = new JLabel("language");
        JLabel titleLabel = new JLabel("title");
        JLabel transLabel = new JLabel("title translation");
        JLabel plainLabel = new JLabel("plain text");
        JButton searchButton = new JButton("search");
        searchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // An unknown language name means no language condition, as in phrase search.
                Language lang = langTextArea.getLanguage();
                // performSearch treats the empty string as no language condition, so the other
                // criteria still apply.
                table.populate(performSearch(session, lang == null ? "" : lang.getAlpha3(),
                    titleTextField.getText(), transTextField.getText(), plainTextField.getText()));
            }
        });
        table = new TableTexts(session);
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int row = table.getSelectedRow();
                // rowText is looked up by model index, so the view row is converted first; on a
                // sorted table the two differ.
                if (row >= 0) GuiText.create(table.rowText.get(table.convertRowIndexToModel(row)), session);
            }
        });
        // As wide as the table's columns, plus the margin GuiMain gives its texts table.
        table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredSize().width + 50, 300));
        JScrollPane scrollPane = new JScrollPane(table);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Horizontally, a right-aligned column of labels sits beside a column of fields, with the
        // button and the table below spanning the width.
        layout.setHorizontalGroup(layout.createParallelGroup()
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(langLabel).addComponent(titleLabel)
                    .addComponent(transLabel).addComponent(plainLabel))
                .addGroup(layout.createParallelGroup()
                    .addComponent(langTextArea).addComponent(titleTextField)
                    .addComponent(transTextField).addComponent(plainTextField)))
            .addComponent(searchButton)
            .addComponent(scrollPane));
        GroupLayout.SequentialGroup rows = layout.createSequentialGroup();
        JLabel[] labels = { langLabel, titleLabel, transLabel, plainLabel };
        JTextField[] fields = { langTextArea, titleTextField, transTextField, plainTextField };
        // Vertically each label and its field share a baseline, and the field is held at its
        // preferred height so only the table grows.
        for (int i = 0; i < labels.length; i++) {
            rows.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(labels[i])
                .addComponent(fields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        }
        layout.setVerticalGroup(rows.addComponent(searchButton).addComponent(scrollPane));
        // pack sizes the window to the layout's preferred sizes, including the table's
        // 300-pixel-high viewport.
        pack();
    }

    /**
     * The text search, also used by the local server's search page (Get.searchTexts). Null or
     * empty criteria are left out; language is a language id (alpha3), the others match
     * substrings. Newest texts come first.
     */
    @SuppressWarnings("unchecked")
    static List<Text> performSearch(Session session, String language, String title,
            String titleTranslation, String plainText) {
        Map<String, String> parameters = new HashMap<String, String>();
        List<String> exprList = new Vector<String>();
        // Null and empty criteria add neither a condition nor a parameter, so the query never
        // names an unbound parameter.
        if (language != null && language.length() > 0) {
            exprList.add("t.language.id = :language");
            parameters.put("language", language);
        }
        String[] names = { "title", "titleTranslation", "plainText" };
        String[] values = { title, titleTranslation, plainText };
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                exprList.add("t." + names[i] + " like :" + names[i]);
                // Values are bound as parameters, wrapped in % for a substring match: title dog
                // gives t.title like :title with %dog%.
                parameters.put(names[i], "%" + values[i] + "%");
            }
        }
        // With no conditions the join is empty and the where clause is dropped, so all criteria
        // null gives from Text t order by t.lastUpdated desc.
        String conditionsStr = TextUtil.join(exprList, " and ");
        Query q = session.createQuery("from Text t"
            + ((conditionsStr.length() > 0) ? " where " + conditionsStr : "")
            + " order by t.lastUpdated desc");
        // Every name put in parameters appears in the query, and each is bound once.
        for (String name : parameters.keySet()) {
            q.setParameter(name, parameters.get(name));
        }
        return q.list();
    }
}
