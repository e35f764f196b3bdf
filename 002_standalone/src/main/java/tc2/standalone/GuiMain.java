/*
 * Builds and runs the standalone client's main window. It is a split pane with a column of buttons
 * on the left, and the right side is swapped between the user's texts table, the POS and gloss tag
 * tables, the config pane and an info page. Everything shares one static Hibernate session that is
 * kept inside an open transaction. Data-changing actions end in nextTransaction, which commits,
 * stamps lastCommitMillis and begins the next transaction, and the close handler reads that stamp
 * before closing the session and exiting. A static instance field and a set of registered
 * components let restart and updateComponentTrees tear down open windows and the two search
 * dialogs. The texts table opens a text on click and offers a popup whose choices actionPerformed
 * applies to the model row remembered in popupRow.
 */
package tc2.standalone;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.hibernate.Session;

import tc2.common.Language;
import tc2.individual.Phrase;
import tc2.individual.Text;
import tc2.user.TC2User;
import tc2.util.HibernateUtil;

public class GuiMain extends JFrame implements ChangeListener, ActionListener {

    /**
     * Opened once when the class loads and shared by every table and action in this file; the
     * constructor begins its first transaction and nextTransaction opens a new one after each
     * commit.
     */
    static Session session = HibernateUtil.getSessionFactory().openSession();
    /**
     * Reassigned by each constructor call, so after restart it refers to the newly built frame;
     * static helpers such as remoteLogin reach the texts table and config pane through it.
     */
    public static GuiMain instance;
    /**
     * Read on every call rather than cached, so it reflects the current value of SwingGUI.userid;
     * actionDetach uses it to look up the new owner of a detached text.
     */
    static Integer userid() {
        return SwingGUI.userid;
    }

    /**
     * Construction is queued on the AWT event thread, so instance changes only when the queued
     * runnable runs, not when create returns.
     */
    public static void create() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new GuiMain().setVisible(true);
            }
        });
    }
    
    /**
     * Shared foreground colours; the language and translation renderers below paint with colorLang
     * and colorTrans.
     */
    public static Color colorGloss = new Color(0x404000);
    public static Color colorPos = new Color(0x902090);
    public static Color colorTrans = new Color(0x000090);
    public static Color colorConstr = new Color(0x204020);
    public static Color colorText = new Color(0x000030);
    public static Color colorLang = new Color(0xd06000);
    public static Color colorGrp = new Color(0xd0a010);
    public static Color colorUser = new Color(0x007000);
    public static Color colorTime = new Color(0x700000);
    
    /**
     * Order matters: instance is assigned and the transaction begun before initComponents, because
     * the tables built there receive the session and the texts table is populated at once; the
     * properties are loaded before any component is built.
     */
    public GuiMain() {
        instance = this;
        session.beginTransaction();
        GuiConfig.loadProps("appProperties");
        initComponents();
    }
    
    protected void finalize() throws Throwable {
    }

    /**
     * Membership uses Component identity, so registering the same component twice keeps one entry.
     */
    static Set<Component> windows = new HashSet<Component>();

    public static void registerWindow(Component w) {
        windows.add(w);
    }
    public static void deregisterWindow(Component w) {
        windows.remove(w);
    }
    
    /**
     * dispose all registered windows and search dialogs, then recreate the main window
     */

    public static void restart() {

        // Only entries that are Windows are disposed; the panels and scroll panes registered here
        // are skipped. The set is emptied afterwards: the new main window registers its own.
        for (Component w : windows) {
            if (w instanceof Window) {
                ((Window)w).dispose();
            }
        }
        windows.clear();
        GuiText.instanceMap.clear();
        GuiPhrase.instanceMap.clear();
        // The search dialogs live in static singleton fields; setting them to null after dispose
        // means a later check here finds no dialog.
        if (GuiSearchText.instance != null) {
            GuiSearchText.instance.dispose();
            GuiSearchText.instance = null;
        }
        if (GuiSearchPhrase.instance != null) {
            GuiSearchPhrase.instance.dispose();
            GuiSearchPhrase.instance = null;
        }

        // The old frame is disposed before create queues its replacement, whose constructor
        // reassigns instance and rebuilds and repopulates every panel.
        instance.dispose();

        create();
    }

    /**
     * Width and height of a one-letter label in the current font, set only by
     * updateComponentTrees. mySetPreferredWidth multiplies by fX to size in characters, and
     * initColumnSizes widens the last column's minimum by fX. Both are 0 until
     * updateComponentTrees first runs.
     */
    static int fX, fY;

    /**
     * Only the main frame gets the new look and feel applied. Other registered windows and the
     * search dialogs are disposed rather than updated, and fX and fY are re-measured in the new
     * font.
     */
    public static void updateComponentTrees() {
	SwingUtilities.updateComponentTreeUI(instance);
	Dimension d = fontSize();
	fX = d.width;
	fY = d.height;

	for (Component w : windows) {
            if (w instanceof Window) {
                ((Window)w).dispose();
            }
        }
        // removeIf keeps the panels and scroll panes of the still-open main frame registered,
        // whereas restart clears the whole set.
        windows.removeIf(w -> w instanceof Window);
        GuiText.instanceMap.clear();
        GuiPhrase.instanceMap.clear();
        if (GuiSearchText.instance != null) {
            GuiSearchText.instance.dispose();
            GuiSearchText.instance = null;
        }
        if (GuiSearchPhrase.instance != null) {
            GuiSearchPhrase.instance.dispose();
            GuiSearchPhrase.instance = null;
        }
    }

    /**
     * XOR toggles bold: a plain font becomes bold, a bold one becomes plain, and italic is kept;
     * e.g. ITALIC (2) ^ BOLD (1) = 3, bold italic.
     */
    public static void embolden(JComponent c) {
        Font f = c.getFont();
        c.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
    }

    JSplitPane jSplitPane;
    JPanel leftPanel;
    JPanel rightPanel;

    public void stateChanged(ChangeEvent ae) {
    }

    public boolean drawAgain = false;

    /**
     * Epoch milliseconds of the last successful commit; 0 until the first nextTransaction, and
     * read by the close handler to decide whether to prompt.
     */
    static long lastCommitMillis;

    JMenuItem menuItem1;
    JMenuItem menuItem2;
    /**
     * Model-row index captured when the popup is shown, so the menu action acts on the row that
     * was right-clicked, whatever the selection is by then.
     */
    int popupRow;
    JPopupMenu popup;
    /**
     * Each init method builds one right-hand view, and they must run before the lines below, which
     * place and measure the texts table; the texts view is the first one shown on the right.
     */
    public void initComponents() {

	jSplitPane = new JSplitPane();
 	add(jSplitPane);

        initLeftPanel();
        initTextsPanel();
        initPosPanel();
        initGlossPanel();
        configScrollPane = new GuiConfig();
        initMainPagePanel();

	mySetSize();

	// windowClosing exits, unless the prompt there is answered No
	setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
	setTitle("TypeCraft Client");

        jSplitPane.setRightComponent(myTextsScrollPane);
        jSplitPane.setLeftComponent(leftPanel);

        // The scroll pane is made 50 pixels wider than the table's preferred width before pack, so
        // the first layout fits the table; e.g. a table preferring 600 gives a 650-wide pane.
        int pw0 = myTextsTable.getPreferredSize().width;
        int ph = myTextsScrollPane.getPreferredSize().height;
        myTextsScrollPane.setPreferredSize(new Dimension(pw0+50, ph));

        // Centring with a null reference must follow pack so it uses the frame's final size.
        pack();
        setLocationRelativeTo(null);
        addWindowListener(new MyWindowAdapter());
    }

    
    public synchronized void mywait() {
    }

    /**
     * On closing, the shared session is closed and the program ends, unless the prompt below is
     * answered No.
     */
    class MyWindowAdapter extends WindowAdapter {

        public void windowClosing(WindowEvent e) {
            try {
                // keep asking while the last commit is less than 7 seconds old
                while (System.currentTimeMillis() - lastCommitMillis < 7000) {
                    // Yes, or dismissing the dialog, re-checks the clock and may ask again; only
                    // No leaves the handler early. While lastCommitMillis is still 0, no prompt
                    // appears.
                    int n = JOptionPane.showConfirmDialog(null,
                        "Please wait a little longer for the system to shutdown.\n"+
                            "Are you really sure you wish to close the application?",
                        "SHUTDOWN",
                        JOptionPane.YES_NO_OPTION);
                    if (n == JOptionPane.NO_OPTION) {
                        return;
                    }
                }
                session.close();
            } catch (Exception ex) {
                // The exception is only printed; the program still exits below.
                System.out.println("EXCEPTION "+ex);
            }
System.out.println("Goodbye.");
            System.exit(0);
        }
    }
    
    public void mySetSize() {
    }

    public static void mySetPreferredSize(Component c, int w, int h) {
    }

    /**
     * The first pack lets the frame compute its natural preferred height; the requested width is
     * then fixed with that height and a second pack applies it.
     */
    private void requestWidth(int pWidth) {
        pack();
        int maxPrefHeight = getPreferredSize().height;

        setPreferredSize(new Dimension(pWidth, maxPrefHeight));
        pack();
    }

    /**
     * Views are built once in initComponents and only swapped here, so their contents persist
     * between visits.
     */
    private void switchPanel(Component p) {
        jSplitPane.setRightComponent(p);
    }

    /**
     * Each button either opens a separate window or swaps the right-hand view; the tag tables are
     * repopulated on every press before being shown.
     */
    private void initLeftPanel() {
        leftPanel = new JPanel();
        JButton new_text = new JButton("new text");
        new_text.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Passes null rather than a text id, unlike the table click handler, which passes
                // the clicked row's id.
                GuiText.create(null, session);
            }
        });
        JButton my_texts = new JButton("my texts");
        my_texts.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                switchPanel(myTextsScrollPane);
            }
        });
        JButton text_search = new JButton("text search");
        text_search.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                GuiSearchText.create(session);
            }
        });
        JButton phrase_search = new JButton("phrase search");
        phrase_search.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                GuiSearchPhrase.create(session);
            }
        });
        JButton pos = new JButton("POS tags");
        pos.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                posTable.populate();
                switchPanel(posScrollPane);
            }
        });
        JButton gloss = new JButton("gloss tags");
        gloss.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                glossTable.populate();
                switchPanel(glossScrollPane);
            }
        });
        JButton remote_login = new JButton("remote login");
        remote_login.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                remoteLogin(instance);
            }
        });
        JButton config = new JButton("config");
        config.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                switchPanel(configScrollPane);
            }
        });
        JButton about = new JButton("about");
        about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                switchPanel(mainPagePanel);
            }
        });

        // Horizontally, all buttons sit in one trailing-aligned column, and the order within that
        // parallel group has no effect on placement; the vertical sequential group fixes the
        // on-screen order.
        GroupLayout g = new GroupLayout(leftPanel);
        g.setAutoCreateGaps(true);
        g.setAutoCreateContainerGaps(true);
        leftPanel.setLayout(g);
        g.setHorizontalGroup(g.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addComponent(about)
            .addComponent(remote_login)
            .addComponent(gloss)
            .addComponent(pos)
            .addComponent(phrase_search)
            .addComponent(text_search)
            .addComponent(my_texts)
            .addComponent(new_text)
            .addComponent(config)
        );
        // Linking gives every button the width of the widest one, so the column lines up on both
        // edges.
        g.linkSize(SwingConstants.HORIZONTAL, new Component[]{
            pos,
            config,
            gloss,
            about,
            my_texts,
            new_text,
            phrase_search,
            remote_login,
            text_search,
        });
        g.setVerticalGroup(g.createSequentialGroup()
            .addComponent(new_text)
            .addComponent(my_texts)
            .addComponent(text_search)
            .addComponent(phrase_search)
            .addComponent(pos)
            .addComponent(gloss)
            .addComponent(remote_login)
            .addComponent(config)
            .addComponent(about)
        );
    }

    private GuiConfig configScrollPane;

    /**
     * The info text sits in a wrapping, read-only area inside a scroll pane that the layout
     * stretches over the whole panel; 50 columns sets the area's preferred width.
     */
    private void initMainPagePanel() {
        registerWindow(mainPagePanel);
        JScrollPane p = new JScrollPane();
        JTextArea infoArea = new JTextArea();
        
        infoArea.setEditable(false);
        infoArea.setText(
            "This is the standalone TypeCraft GUI (v. 0.99).\n"+

"\n"+

"TypeCraft a multi-lingual online database of "+
"linguistically-annotated natural language text, "+
"embedded in a collaboration and information tool. "+
"This set-up allows users (projects as well as individuals) to create "+
"their own domains, to invite others, as well as share their data "+
"with the public.\n"+

"\n"+
"See the website for more details."
);
        infoArea.setColumns(50);
        infoArea.setLineWrap(true);
        infoArea.setWrapStyleWord(true);
        p.setViewportView(infoArea);
        GroupLayout g = new GroupLayout(this.mainPagePanel);
        g.setAutoCreateGaps(true);
        g.setAutoCreateContainerGaps(true);
        mainPagePanel.setLayout(g);
        g.setHorizontalGroup(g.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addComponent(p)
        );
        g.setVerticalGroup(g.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addComponent(p)
        );
    }

    /**
     * The gloss and POS tables receive the shared session when built but are filled only when
     * their button is pressed.
     */
    private void initGlossPanel() {
        registerWindow(glossScrollPane);
        glossTable = new tc2.standalone.TableGloss(session);
        glossScrollPane.setViewportView(glossTable);
    }

    private void initPosPanel() {
        registerWindow(posScrollPane);
        posTable = new tc2.standalone.TablePOS(session);
        posScrollPane.setViewportView(posTable);
    }

    /**
     * Six read-only columns; getColumnClass takes each column's class from the value in the first
     * row, which is what lets the Language and Date default renderers registered below apply.
     */
    class MyTextsTable extends JTable {
        public MyTextsTable() {
            MyTableModel tm = new MyTableModel();
            tm.addColumn("remote");
            tm.addColumn("language");
            tm.addColumn("title");
            tm.addColumn("title transl.");
            tm.addColumn("contributor");
            tm.addColumn("last changed");
            setModel(tm);

System.out.println("MyTextsTable");

            this.setDefaultRenderer(Language.class, new LanguageTableCellRenderer());
            this.setDefaultRenderer(Date.class, new DateTableCellRenderer());

            TableCellRenderer tcr = new TransTableCellRenderer();
            // Column 3 holds the translated title and gets its colour from an explicit column
            // renderer, since its value class alone would not set it apart from the title column.
            int columnIndex = 3;
            this.getColumnModel().getColumn(columnIndex).setCellRenderer(tcr);
        }
        public Class getColumnClass(int column) {
            return getValueAt(0, column).getClass();
        }
    }
    
    
    TableTexts myTextsTable;
    /**
     * Two mouse listeners are added, one that opens a clicked text and one that shows the popup,
     * and both popup items report to this frame's actionPerformed. populateAll runs at once so the
     * table has rows before the first pack.
     */
    public void initTextsPanel() {
        registerWindow(myTextsScrollPane);

myTextsTable = new TableTexts(session);
            
            myTextsTable.addMouseListener(new MouseAdapter(){
                public void mouseClicked(MouseEvent e){
                    myTextsTableMouseClicked(e);
                }
            });
            
            //Create the popup menu.
            popup = new JPopupMenu();
            // Enabled by maybeShowPopup only for texts that have a remote id.
            menuItem1 = new JMenuItem("local copy");
            menuItem1.addActionListener(this);
            popup.add(menuItem1);
            menuItem2 = new JMenuItem("delete");
            menuItem2.addActionListener(this);
            popup.add(menuItem2);

            //Add listener to the table so the popup menu can come up.
            PopupListener popupListener = new PopupListener();
            myTextsTable.addMouseListener(popupListener);

        myTextsScrollPane.setViewportView(myTextsTable);
        
        myTextsTable.populateAll();
    }
    
    /**
     * Only the foreground changes; the text still comes from DefaultTableCellRenderer.setValue.
     */
    class LanguageTableCellRenderer extends DefaultTableCellRenderer {
            
        public void setValue(Object value) {
            super.setValue(value);
            setForeground(GuiMain.colorLang);
        }
    }
    class TransTableCellRenderer extends DefaultTableCellRenderer {
            
        public void setValue(Object value) {
            super.setValue(value);
            setForeground(GuiMain.colorTrans);
        }
    }

    /**
     * Checked on both press and release because, depending on the platform, isPopupTrigger is true
     * on one or the other.
     */
    class PopupListener extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                Point p = new Point(e.getX(), e.getY());
                int col = myTextsTable.columnAtPoint(p);
                int row = myTextsTable.rowAtPoint(p);
                // A click outside any row or column shows no menu and leaves popupRow unchanged.
                if (row < 0) {
                    return;
                }
                if (col < 0) {
                    return;
                }
                // Stored as a model index so rowText maps it to the text id; e.g. in a 5-row table
                // sorted in reverse, view row 0 is model row 4.
                int row1 = myTextsTable.convertRowIndexToModel(row);

                popupRow = row1;

                Long lid = myTextsTable.rowText.get(popupRow);
                // Only a text with a remote counterpart can be turned into a local copy, so the
                // item is disabled when findRemoteId gives null.
                Long remoteId = LocalRemote.findRemoteId(lid, session);
                menuItem1.setEnabled(remoteId != null);

                popup.show(e.getComponent(),
                       e.getX(), e.getY());
            }
        }
    }
    
    /**
     * A short-style formatter in the default locale is created per cell, and the value is cast to
     * Date; this renderer is registered only for the Date column class.
     */
    class DateTableCellRenderer extends DefaultTableCellRenderer {
            
        public void setValue(Object value) {
            setText(DateFormat.getDateInstance(DateFormat.SHORT)
                .format((Date)value));
        }
    }
    
    /**
     * Both popup items arrive here; the text is loaded by the id of the row remembered in popupRow
     * when the menu was shown, not by the current selection.
     */
    public void actionPerformed(ActionEvent e){
        JMenuItem source = (JMenuItem)(e.getSource());

        Long textid = myTextsTable.rowText.get(popupRow);
        // session.get gives null for an id with no stored row; actionDelete reports that case as
        // an error.
        Text t = (Text)session.get(Text.class, textid);

        if (source == menuItem1) {
            actionDetach(t);
        }
        else if (source == menuItem2) {
            actionDelete(t);
        }
    }
    
    /**
     * Flushes before committing so pending changes are written. lastCommitMillis is stamped only
     * after the commit succeeds, and a new transaction starts at once so the shared session always
     * has one open.
     */
    public static void nextTransaction(Session session) {
        session.flush();
        session.getTransaction().commit();
    lastCommitMillis = System.currentTimeMillis();
        session.beginTransaction();
    }
    
    /**
     * Mapping entries are removed for the text under its own id and for each phrase under its
     * negated id (phrase 12 under -12); then the text is deleted and its table row removed. The
     * finally block commits either way, so an error still ends the transaction.
     */
    private void actionDelete(Text t) {
        try {
            if (t== null) {
                throw new SimpleServerException("no text to delete");
            }
            LocalRemote.deleteLocalId(t.getId(), session);
            
            for (Phrase p : t.getPhrases()) {
                LocalRemote.deleteLocalId(-p.getId(), session);
            }
            session.delete(t);
            instance.myTextsTable.removeTextRow(t);
            
        } catch (SimpleServerException ex) {
            JOptionPane.showMessageDialog(this,
                ex.getMessage(),
                "error deleting text",
                JOptionPane.ERROR_MESSAGE
            );
        } finally {
            nextTransaction(session);
        }
    }
    
    /**
     * Every cell reports not editable, so the table never starts a cell editor.
     */
    public class MyTableModel extends DefaultTableModel {
        public boolean isCellEditable(int rowIndex, int colIndex) {
            return false;
        }
    }
    
    /**
     * The text gets the current user as owner, is merged and has its row refreshed only if
     * detachText returns without throwing. A failure shows an AboutDialog with the message, and
     * the transaction is committed in both cases.
     */
    public void actionDetach(Text t) {
        Long id = t.getId();
        
        try {
            InterfaceJson.detachText(id, session);
            t.setOwner((TC2User)session.get(TC2User.class, userid()));
            session.merge(t);
            myTextsTable.updateTextRow(t);

        } catch (SimpleServerException ex) {
            new AboutDialog(this, "ERROR", ex.getMessage());
        } finally {
            nextTransaction(session);
        }
    }
    
    /**
     * Text area renderer that wraps its text and sets the row height
     * to the preferred height of the rendered text.
     */
    public class MyCellRenderer extends JTextArea
        implements TableCellRenderer
    {
        public MyCellRenderer() {
            setLineWrap(true);
            setWrapStyleWord(true);
        }

        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
        {
            // The width is set before the preferred height is read, so the wrapped line count
            // reflects the column width. The row is resized only when the heights differ, since
            // setRowHeight repaints the table and calls this renderer again.
            this.setText((String) value);
            this.setSize(table.getColumnModel().getColumn(column).getWidth(),
                getPreferredSize().height);
            if (table.getRowHeight(row) != getPreferredSize().height) {
                table.setRowHeight(row, getPreferredSize().height);
            }
            return this;
        }
    }
    
    /**
     * Unlike MyCellRenderer it only grows rows. After the column width is set, a row shorter than
     * the wrapped text is raised to fit, and a taller row is left alone; e.g. with 16-pixel lines,
     * a 16-pixel row showing 3 lines rises to 48, while a 60-pixel row stays 60.
     */
    public class WideCellRenderer extends JTextArea
        implements TableCellRenderer
    {
        public WideCellRenderer() {
            setLineWrap(true);
            setWrapStyleWord(true);
        }

        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
        {
            this.setText((String) value);
            this.setSize(table.getColumnModel().getColumn(column).getWidth(),
                100*getPreferredSize().height);
            if (table.getRowHeight(row) < getPreferredSize().height) {
                table.setRowHeight(row, getPreferredSize().height);
            }
            return this;
        }
    
        /**
         * Text area renderer that wraps its text and sets the row height
         * to the preferred height of the rendered text.
         */
        public class MyCellRenderer extends JTextArea
            implements TableCellRenderer
        {
            public MyCellRenderer() {
                setLineWrap(true);
                setWrapStyleWord(true);
            }

            @Override
            public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column)
            {
                this.setText((String) value);
                this.setSize(table.getColumnModel().getColumn(column).getWidth(),
                    getPreferredSize().height);
                if (table.getRowHeight(row) != getPreferredSize().height) {
                    table.setRowHeight(row, getPreferredSize().height);
                }
                return this;
            }
        }
    }
    
    private void myTextsTableMouseClicked(MouseEvent e) {
        // a right click is the popup menu's
        if (SwingUtilities.isRightMouseButton(e)) {
            return;
        }
        // The open action reads the selection the click has already set and converts it to a model
        // row for rowText; with no selected cell it does nothing.
        int row = myTextsTable.getSelectedRow();
        int col = myTextsTable.getSelectedColumn();
        
        if (row < 0) {
            return;
        }
        if (col < 0) {
            return;
        }
        int row1 = myTextsTable.convertRowIndexToModel(row);

        Long textid = myTextsTable.rowText.get(row1);
        GuiText.create(textid, session);
    }

    /**
     * Raises a row to twice its text's preferred height when the row is shorter and never lowers
     * it; the cast binds before the multiplication, so a preferred height of 17.0 gives 34.
     */
    public class xWideCellRenderer extends JTextArea
        implements TableCellRenderer
    {
        public xWideCellRenderer() {
            setLineWrap(true);
            setWrapStyleWord(true);
            setOpaque(true);
        }
    
        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
        {
            this.setText(value.toString());
            System.out.println("APPLY "+value);
            System.out.println("row height="+table.getRowHeight(row));
            System.out.println("preferred height="+getPreferredSize().getHeight());
            System.out.println("getLineCount="+getLineCount());
            int xHeight = (int)getPreferredSize().getHeight()*2;
            if (table.getRowHeight(row) < xHeight) {
                table.setRowHeight(row, xHeight);
            }

            return this;
        }
    
    }
    
    /**
     * Colours set from outside through setForeground and setBackground are remembered as the
     * unselected colours. The render method paints through the superclass setters, so selection
     * and focus colours never overwrite the remembered ones.
     */
    public class MultiLineCellRenderer extends JTextArea
        implements TableCellRenderer
    {
 
    /** The default no focus border */
    protected Border noFocusBorder = new EmptyBorder(1, 2, 1, 2);

    private Color unselectedForeground;

    private Color unselectedBackground;

    /**
     * Constructs a non-wrapping, opaque multi-line renderer.
     */
    public MultiLineCellRenderer() {
        setLineWrap(false);
        setWrapStyleWord(false);
        setOpaque(true);
        setBorder(noFocusBorder);
    }

    /**
     * Sets the foreground color and remembers it for unselected cells.
     *
     * @param c the color
     */
    @Override
    public void setForeground(Color c) {
        super.setForeground(c);
        unselectedForeground = c;
    }

    /**
     * Sets the background color and remembers it for unselected cells.
     *
     * @param c the color
     */
    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        unselectedBackground = c;
    }

    /**
     * Notification from the UIManager that the look and feel has changed.
     * Replaces the current UI object with the latest version from the UIManager.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        // Passing null clears the remembered colours, so the table's own colours apply again after
        // a look-and-feel change.
        setForeground(null);
        setBackground(null);
    }

    /**
     * Configures this component for the given cell and adjusts the row
     * height to the preferred height of the text.
     *
     * @param table the <code>JTable</code>
     * @param value the value to assign to the cell at
     * <code>[row, column]</code>
     * @param isSelected true if cell is selected
     * @param hasFocus true if cell has focus
     * @param row the row of the cell to render
     * @param column the column of the cell to render
     * @return this renderer
     */

    @Override
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column)
    {
        if (isSelected) {
            super.setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        } else {
            super.setForeground(
                (unselectedForeground != null) ?
                unselectedForeground
                : table.getForeground());
            super.setBackground(
                (unselectedBackground != null) ?
                unselectedBackground :
                    table.getBackground());
        }

        // Assign the font from the table.
        setFont(table.getFont());

        // Focus colours replace the selection or table colours only for editable cells; on a
        // read-only cell, focus changes just the border.
        if (hasFocus) {
            setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            if (table.isCellEditable(row, column)) {
                super.setForeground(
                    UIManager.getColor("Table.focusCellForeground"));
                super.setBackground(
                    UIManager.getColor("Table.focusCellBackground"));
            }
        } else {
            setBorder(noFocusBorder);
        }
        // Set the value via the setValue() method below.
        setValue(value);

System.out.println("PREF rowHeight "+(int)getPreferredSize().getHeight()+"");
System.out.println("GET rowHeight "+table.getRowHeight()+"");
        // Each cell sets its row to its own preferred height, so in a row with several such cells,
        // the last one rendered decides the height.
        int rowHeight = (int)getPreferredSize().getHeight();
        if (table.getRowHeight(row) != rowHeight) {
System.out.println("SET rowHeight ");
            table.setRowHeight(row, rowHeight);
        }

        // Return this reference.
        return this;
    }

    /**
     * Sets the text for the cell being rendered to
     * <code>value</code>.
     *
     * @param value the value for this cell; if value is
     * <code>null</code> it sets the text value to an empty string
     */
    protected void setValue(Object value) {
        setText((value == null) ? "" : value.toString());
    }
    
    }
    
    /**
     * Same behaviour as MultiLineCellRenderer, line for line.
     */
    public class MultiLineCellRendererOLD extends JTextArea
        implements TableCellRenderer
    {
 
    /** The default no focus border */
    protected Border noFocusBorder = new EmptyBorder(1, 2, 1, 2);

    private Color unselectedForeground;

    private Color unselectedBackground;

    /**
     * Constructs a non-wrapping, opaque multi-line renderer.
     */
    public MultiLineCellRendererOLD() {
        setLineWrap(false);
        setWrapStyleWord(false);
        setOpaque(true);
        setBorder(noFocusBorder);
    }

    /**
     * Sets the foreground color and remembers it for unselected cells.
     *
     * @param c the color
     */
    @Override
    public void setForeground(Color c) {
        super.setForeground(c);
        unselectedForeground = c;
    }

    /**
     * Sets the background color and remembers it for unselected cells.
     *
     * @param c the color
     */
    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        unselectedBackground = c;
    }

    /**
     * Notification from the UIManager that the look and feel has changed.
     * Replaces the current UI object with the latest version from the UIManager.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        setForeground(null);
        setBackground(null);
    }

    /**
     * Configures this component for the given cell and adjusts the row
     * height to the preferred height of the text.
     *
     * @param table the <code>JTable</code>
     * @param value the value to assign to the cell at
     * <code>[row, column]</code>
     * @param isSelected true if cell is selected
     * @param hasFocus true if cell has focus
     * @param row the row of the cell to render
     * @param column the column of the cell to render
     * @return this renderer
     */

    @Override
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column)
    {
        if (isSelected) {
            super.setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        } else {
            super.setForeground(
                (unselectedForeground != null) ?
                unselectedForeground
                : table.getForeground());
            super.setBackground(
                (unselectedBackground != null) ?
                unselectedBackground :
                    table.getBackground());
        }

        // Assign the font from the table.
        setFont(table.getFont());

        if (hasFocus) {
            setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            if (table.isCellEditable(row, column)) {
                super.setForeground(
                    UIManager.getColor("Table.focusCellForeground"));
                super.setBackground(
                    UIManager.getColor("Table.focusCellBackground"));
            }
        } else {
            setBorder(noFocusBorder);
        }
        // Set the value via the setValue() method below.
        setValue(value);

System.out.println("PREF rowHeight "+(int)getPreferredSize().getHeight()+"");
System.out.println("GET rowHeight "+table.getRowHeight()+"");
        int rowHeight = (int)getPreferredSize().getHeight();
        if (table.getRowHeight(row) != rowHeight) {
System.out.println("SET rowHeight ");
            table.setRowHeight(row, rowHeight);
        }

        // Return this reference.
        return this;
    }

    /**
     * Sets the text for the cell being rendered to
     * <code>value</code>.
     *
     * @param value the value for this cell; if value is
     * <code>null</code> it sets the text value to an empty string
     */
    protected void setValue(Object value) {
        setText((value == null) ? "" : value.toString());
    }
    
    }
    
    /**
     * The floor is the component's size at the time of the call, so a call made before layout
     * records 0 by 0 and never enlarges anything.
     */
    public static void enforceMinSize(Component c) {
        c.addComponentListener(new MinSizeAdapter(c.getSize(), c));
    }

    /**
     * Only the height is capped, at the height the component has when this is called.
     */
    public static void enforceMaxSizeY(Component c) {
        c.addComponentListener(new MaxSizeAdapter(c.getSize(), c));
    }

    public void returnMainPage() {
        switchPanel(mainPagePanel);
    }
    
    /**
     * Each column's minimum width is its header's preferred width, plus fX for the last column.
     * Its preferred width is the widest of header and cells, each cell rendered with the renderer
     * for the model's column class. E.g. a 40-pixel header with cells of 30, 75 and 60 gives
     * minimum 40 and preferred 75. The model must be a DefaultTableModel, or the cast fails.
     */
    public static void initColumnSizes(JTable table) {
        DefaultTableModel model = (DefaultTableModel)table.getModel();
        TableColumn column = null;
        Component comp = null;
        int headerWidth = 0;
        int cellWidth = 0;
        for (int i = 0; i < model.getColumnCount(); i++) {
            int maxwidth = 0;
            column = table.getColumnModel().getColumn(i);
            TableCellRenderer r;

            if (table.getTableHeader() != null) {
                r = table.getTableHeader().getDefaultRenderer();
                comp = r.getTableCellRendererComponent(
                    null, column.getHeaderValue(),
                    false, false, 0, 0);
                headerWidth = comp.getPreferredSize().width;
                column.setMinWidth(headerWidth);
                if (i == model.getColumnCount()-1) {
                    // fX is one character's width and stays 0 until updateComponentTrees has
                    // measured the font.
                    column.setMinWidth(headerWidth + fX);
                }
            }

            for (int j = 0; j < model.getRowCount(); j++) {
                // The class comes from the model, not the table, so a plain DefaultTableModel
                // reports Object here and the Object renderer measures every cell.
                Class cls = model.getColumnClass(i);
                TableCellRenderer ri =
                    table.getDefaultRenderer(cls);
                comp = ri.getTableCellRendererComponent(
                        table, model.getValueAt(j, i), false, false, j, i);
                cellWidth = comp.getPreferredSize().width;
                maxwidth = Math.max(maxwidth, cellWidth);
            }
            column.setPreferredWidth(Math.max(maxwidth, headerWidth));
        }
    }
    
    static int bmw = 0;

    /**
     * Logs in with the username and password held in Remote; on success the texts table gets the
     * session again and is repopulated. On failure the config pane is shown with focus on the
     * password field. The cursor is restored in finally on either path.
     */
    public static void remoteLogin(Component c) {
        String username = Remote.username;
        try {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Remote.doLogin(username, Remote.pwd);
            JOptionPane.showMessageDialog(
                c, "login successful"
                );
            instance.myTextsTable.setSession(session);
            instance.myTextsTable.populateAll();
        } catch (SimpleServerException ex) {
            instance.switchPanel(instance.configScrollPane);
            instance.configScrollPane.pwdTextField.requestFocus();
        String msg = ex.getMessage();
        // matches must fit the whole message, so the trailing .* admits any URL and detail; e.g.
        // "error POSTing to URL x: timeout" becomes the offline hint, while other messages are
        // shown unchanged.
        if (msg.matches("error (communicating with|POSTing to) URL.*")) {
            msg = "Unable to find remote server.\n(Are you online?)";
        }
            JOptionPane.showMessageDialog(
                c, msg, "login failure",
                JOptionPane.ERROR_MESSAGE
                );
        } finally {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Like the panes declared at the end, it is created during field initialization, before the
     * constructor body runs, so the init methods can register and fill it.
     */
    private JScrollPane glossScrollPane = new JScrollPane();

    public static Dimension fontSize() {
 
        // A fresh label is measured, so the result follows the current look-and-feel default label
        // font, not the font of any existing component.
        return new JLabel("X").getPreferredSize();
    } 

    public void doSize() {
    }
 
    /**
     * w counts characters: with fX 8, w 20 gives a preferred width of 160 pixels and keeps the
     * current preferred height. Before fX is set, the width becomes 0.
     */
    public static void mySetPreferredWidth(Component c, int w) {
        Dimension d = c.getPreferredSize();
        c.setPreferredSize(new Dimension(fX * w, d.height));
    }
 
    private JPanel mainPane;
    private TablePOS posTable;
    private TableGloss glossTable;
    private JPanel mainPagePanel = new JPanel();
    private JScrollPane myTextsScrollPane = new JScrollPane();
    private JScrollPane posScrollPane = new JScrollPane();

}
