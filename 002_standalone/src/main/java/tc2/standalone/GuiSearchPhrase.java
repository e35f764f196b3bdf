/*
 * Builds a Swing window where the user enters phrase-search criteria, turns them into a Hibernate
 * HQL query over Phrase, and opens the matching phrases in a GuiPhrases window. create() makes or
 * reuses one shared window on the event thread. The constructor stores the session and builds the
 * form. The search button then collects every field into a JSONObject, and performSearch turns
 * that object into a where clause, the joins it needs and named parameters. Text fields and combo
 * boxes are created once per window. The completion areas are rebuilt on each initComponents call,
 * which is why reset clears the text fields itself.
 */
package tc2.standalone;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.hibernate.Query;
import org.hibernate.Session;
import org.json.simple.JSONObject;

import tc2.common.GlossTag;
import tc2.common.Language;
import tc2.common.POS;
import tc2.individual.Phrase;
import tc2.user.TC2User;
import tc2.util.TextUtil;

/**
 * One frame per application: create() keeps it in the static instance, and both the search and
 * reset handlers work on the session it was built with.
 */
public class GuiSearchPhrase extends JFrame
{
    /**
     * Hibernate session used to load the user, to feed the completion areas, and to run every
     * search query from this window.
     */
    Session session;
    List<Phrase> phrases = new Vector<Phrase>();            // the last search result
    TC2User user;
    /**
     * Set by the first create() call and never cleared in this class. Later create() calls
     * therefore reuse this window and ignore the session they are passed.
     */
    static GuiSearchPhrase instance;
    
    /**
     * Reads the current user id from SwingGUI at call time; the constructor uses it to load the
     * TC2User row.
     */
    static Integer userid() { return SwingGUI.userid; }

    /** Factory */
    public static void create(final Session session) {
        // Swing components must be built and shown on the event dispatch thread, so both
        // construction and re-showing happen inside invokeLater.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (instance == null) instance = new GuiSearchPhrase(session);
                // Hiding first and then showing again re-displays a window that is already open,
                // centred on the screen, instead of leaving it where it was.
                instance.setVisible(false);
                instance.setLocationRelativeTo(null);
                instance.setVisible(true);
            }
        });
    }

    /** Creates new form GuiSearchPhrase */
    public GuiSearchPhrase(Session session) {
        // Registers the window with GuiMain before any components exist; finalize() undoes this.
        GuiMain.registerWindow(this);
        this.session = session;
        user = (TC2User) session.get(TC2User.class, userid());
        
        // Must run after the session field is set, because each completion area is built from the
        // session.
        initComponents();
    }
    
    /**
     * Deregisters only when the garbage collector finalizes the frame, so the window may stay
     * registered for an unknown time after it is disposed.
     */
    @Override protected void finalize() throws Throwable {
        GuiMain.deregisterWindow(this);
    }

    /**
     * Builds or rebuilds the whole form. The constructor calls it first and reset calls it again,
     * so it must be safe to repeat. Each call creates new language, POS and gloss completion areas
     * and new combo models, which resets those inputs. The text fields and combo boxes are reused
     * rather than recreated.
     */
    private void initComponents() {

        // Clears the components from a previous call, so that a reset does not add a second set of
        // components to the same pane.
        getContentPane().removeAll();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Phrase Search");

        // The selected Language is read back through getLanguage() when a search runs, so this
        // area feeds the "language" key.
        langTextArea = new JTextAreaWCompletionLanguage(session);

        langTextArea.setForeground(GuiMain.colorLang);
        
        posTextArea1 = new JTextAreaWCompletionPOS(session);
        posTextArea2 = new JTextAreaWCompletionPOS(session);
        posTextArea3 = new JTextAreaWCompletionPOS(session);

        posTextArea1.setForeground(GuiMain.colorPos);
        posTextArea2.setForeground(GuiMain.colorPos);
        posTextArea3.setForeground(GuiMain.colorPos);

        glossTextArea1 = new JTextAreaWCompletionGloss(session);
        glossTextArea2 = new JTextAreaWCompletionGloss(session);
        glossTextArea3 = new JTextAreaWCompletionGloss(session);

        glossTextArea1.setForeground(GuiMain.colorGloss);
        glossTextArea2.setForeground(GuiMain.colorGloss);
        glossTextArea3.setForeground(GuiMain.colorGloss);

        JLabel jTextLevelLabel = new JLabel("TEXT LEVEL");
        GuiMain.embolden(jTextLevelLabel);
        JLabel jLanguageLabel = new JLabel("language");
        JLabel jPhraseLevelLabel = new JLabel("PHRASE LEVEL");
        GuiMain.embolden(jPhraseLevelLabel);
        JLabel jGlobalTagSetLabel = new JLabel("global tagset");
        // The global tagset choice is disabled and offers only "default"; to match this, the
        // search always sends gtlevels "0".
        globalTagsetComboBox.setEnabled(false);
        globalTagsetComboBox.setModel(new DefaultComboBoxModel(new String[] { "default" }));
        JLabel jConstrDescLabel = new JLabel("constr. description");
        JLabel jPhraseStringLabel = new JLabel("phrase string");
        JLabel jTransStringLabel = new JLabel("translation string");
        JLabel jWordLevelLabel = new JLabel("WORD LEVEL");
        GuiMain.embolden(jWordLevelLabel);
        JLabel jExactStringLabel = new JLabel("exact word");
        // POS operators offer only "or", which matches performSearch: all selected POS ids go into
        // one "in" list, so a word with any of them matches.
        posOpComboBox1.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "or" }));
        posOpComboBox2.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "or" }));
        JLabel jPOSLabel = new JLabel("POS");
        JLabel jGlossLevelLabel = new JLabel("MORPHEME LEVEL");
        GuiMain.embolden(jGlossLevelLabel);
        JLabel jExactGlossLabel = new JLabel("exact morpheme");
        JLabel jMorphMeaningLabel = new JLabel("meaning");
        JLabel jGlossLabel = new JLabel("gloss");
        // "and" is listed first, so a fresh or reset form joins glosses with AND until the user
        // changes an operator.
        glossOpComboBox1.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "and", "or" }));
        glossOpComboBox2.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "and", "or" }));
        javax.swing.JButton jSearchButton = new JButton("search");
        jSearchButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                searchButtonActionPerformed(evt);
            }
        });
        javax.swing.JButton jResetButton = new JButton("reset");
        jResetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                resetButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Horizontally, a column of right-aligned labels sits beside a column of inputs. POS and
        // gloss rows are sequences of area, operator, area, operator, area. Section headings sit
        // in the same parallel group as the rows, and separators and buttons span the full width.
        layout.setHorizontalGroup(layout.createParallelGroup()
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup()
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLanguageLabel)
                            .addComponent(jConstrDescLabel)
                            .addComponent(jGlobalTagSetLabel)
                            .addComponent(jPhraseStringLabel)
                            .addComponent(jTransStringLabel)
                            .addComponent(jExactStringLabel)
                            .addComponent(jPOSLabel)
                            .addComponent(jGlossLabel)
                            .addComponent(jMorphMeaningLabel)
                            .addComponent(jExactGlossLabel)
                        )
                        .addGroup(layout.createParallelGroup()
                            .addComponent(langTextArea)
                            .addComponent(globalTagsetComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(constrDescTextField)
                            .addComponent(phraseStringTextField)
                            .addComponent(transStringTextField)
                            .addComponent(wordTextField)   
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(posTextArea1)
                                .addComponent(posOpComboBox1)
                                .addComponent(posTextArea2)
                                .addComponent(posOpComboBox2)
                                .addComponent(posTextArea3)
                            )
                            .addComponent(morphTextField)
                            .addComponent(morphMeaningTextField)
                            .addGroup(layout.createParallelGroup()
                                .addGroup(layout.createSequentialGroup()
                                    .addComponent(glossTextArea1, 8 * GuiMain.fX, 8 * GuiMain.fX, Short.MAX_VALUE)
                                    .addComponent(glossOpComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(glossTextArea2)
                                    .addComponent(glossOpComboBox2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(glossTextArea3)
                                )                          
                            )
                        )
                    )
                    .addComponent(jTextLevelLabel)
                    .addComponent(jPhraseLevelLabel)
                    .addComponent(jWordLevelLabel)
                    .addComponent(jGlossLevelLabel)
                )        
                .addContainerGap()
            )
            .addComponent(jSeparator1)
            .addComponent(jSeparator2)
            .addComponent(jSeparator3)
            .addComponent(jSeparator4)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jSearchButton)
                .addComponent(jResetButton)
            )
        );    
        
        // Gives the search and reset buttons the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new java.awt.Component[] {
            jSearchButton, jResetButton
        });   
        
        // Gives all four operator combo boxes one width, so the POS and gloss rows line up.
        layout.linkSize(SwingConstants.HORIZONTAL, new java.awt.Component[] {
            posOpComboBox1, posOpComboBox2, glossOpComboBox1, glossOpComboBox2
        });   
        
        // Gives all six POS and gloss areas one width. The first gloss area's minimum of 8 *
        // GuiMain.fX therefore also sets the minimum width of the other five.
        layout.linkSize(SwingConstants.HORIZONTAL, new java.awt.Component[] {  
            glossTextArea1, glossTextArea2, glossTextArea3,  
            posTextArea1, posTextArea2, posTextArea3
        });                
            
        // Vertically, each label sits on one row with its inputs, aligned on the baseline. Rows
        // are stacked top to bottom in the order text, phrase, word and morpheme levels, with a
        // separator between levels.
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addComponent(jTextLevelLabel)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLanguageLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(langTextArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jPhraseLevelLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jGlobalTagSetLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(globalTagsetComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jConstrDescLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(constrDescTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jPhraseStringLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(phraseStringTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            )  
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jTransStringLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(transStringTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            ) 
            .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jWordLevelLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jExactStringLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(wordTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jPOSLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(posTextArea1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(posTextArea2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(posOpComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(posOpComboBox2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(posTextArea3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            )  
            .addComponent(jSeparator3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jGlossLevelLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jExactGlossLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(morphTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            ) 
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jMorphMeaningLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(morphMeaningTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jGlossLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(glossTextArea1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(glossTextArea2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(glossOpComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(glossOpComboBox2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(glossTextArea3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            )  
            .addComponent(jSeparator4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGroup(layout.createParallelGroup()
                .addComponent(jSearchButton)
                .addComponent(jResetButton)
            )
        );
    
        // Sizes the frame to the preferred layout before GuiMain clamps it; calling the clamps
        // before pack would let pack override them.
        pack();

        GuiMain.enforceMinSize(this);
        GuiMain.enforceMaxSizeY(this);
    
        setLocationRelativeTo(null);                // center on screen
    }

    // text fields
    private JTextField constrDescTextField = new JTextField() { {setForeground(GuiMain.colorConstr);} };
    /**
     * Created once with the frame and kept across resets. Colours come from GuiMain so each kind
     * of value is shown in its own colour.
     */
    private JTextField morphMeaningTextField = new JTextField() { {setForeground(GuiMain.colorTrans);} };
    private JTextField morphTextField = new JTextField() { {setForeground(GuiMain.colorText);} };
    private JTextField phraseStringTextField = new JTextField() { {setForeground(GuiMain.colorText);} };
    private JTextField transStringTextField = new JTextField() { {setForeground(GuiMain.colorTrans);} };
    private JTextField wordTextField = new JTextField() { {setForeground(GuiMain.colorText);} };

    // combo boxes
    private JComboBox globalTagsetComboBox = new JComboBox();
    /**
     * Operator between gloss 1 and gloss 2; its selected string is sent as gloss12op.
     */
    private JComboBox glossOpComboBox1 = new JComboBox();
    /**
     * Operator between gloss 2 and gloss 3; its selected string is sent as gloss23op.
     */
    private JComboBox glossOpComboBox2 = new JComboBox();
    private JComboBox posOpComboBox1 = new JComboBox();
    private JComboBox posOpComboBox2 = new JComboBox();

    // separators
    private JSeparator jSeparator1 = new javax.swing.JSeparator();
    private JSeparator jSeparator2 = new javax.swing.JSeparator();
    private JSeparator jSeparator3 = new javax.swing.JSeparator();
    private JSeparator jSeparator4 = new javax.swing.JSeparator();
    private JSeparator jSeparator5 = new javax.swing.JSeparator();

    /**
     * Null until initComponents runs. Each reset replaces these areas with new ones, which empties
     * any chosen gloss, language or POS.
     */
    private JTextAreaWCompletionGloss glossTextArea1;
    private JTextAreaWCompletionGloss glossTextArea2;
    private JTextAreaWCompletionGloss glossTextArea3;
    private JTextAreaWCompletionLanguage langTextArea;
    private JTextAreaWCompletionPOS posTextArea1;
    private JTextAreaWCompletionPOS posTextArea2;
    private JTextAreaWCompletionPOS posTextArea3;

    /**
     * Puts every criterion into the JSON spec as a string, using "" for anything not chosen;
     * performSearch treats "" as "no condition". Language is sent as its alpha-3 code, while POS
     * and gloss tags are sent as numeric ids turned into strings. For example, a chosen POS with
     * id 12 gives "12", and an empty area gives "".
     */
    private void searchButtonActionPerformed(java.awt.event.ActionEvent evt) {                                            
        JSONObject searchSpec = new JSONObject();
       
        String langID = "";
        Language lang = langTextArea.getLanguage();
        if (lang != null) langID = lang.getAlpha3();       
        searchSpec.put("language", langID);
        
        searchSpec.put("constr_desc", constrDescTextField.getText());
        searchSpec.put("phrase_string", phraseStringTextField.getText());
        searchSpec.put("transl_string", transStringTextField.getText());
        searchSpec.put("exact_word", wordTextField.getText());
        
        String posID = "";
        POS pos = posTextArea1.getPOS();
        if (pos != null) posID = pos.getId() + "";
        searchSpec.put("pos1", posID);
        posID = "";
        pos = posTextArea2.getPOS();
        if (pos != null) posID = pos.getId() + "";
        searchSpec.put("pos2", posID);
        posID = "";
        pos = posTextArea3.getPOS();
        if (pos != null) posID = pos.getId() + "";
        searchSpec.put("pos3", posID);    
        
        searchSpec.put("exact_morph", morphTextField.getText());
        searchSpec.put("meaning", morphMeaningTextField.getText());
        
        String glossID = "";
        GlossTag gloss = glossTextArea1.getGloss();
        if (gloss != null) glossID = gloss.getId() + "";
        searchSpec.put("gloss1", glossID);
        glossID = "";
        gloss = glossTextArea2.getGloss();
        if (gloss != null) glossID = gloss.getId() + "";
        searchSpec.put("gloss2", glossID);
        glossID = "";
        gloss = glossTextArea3.getGloss();
        if (gloss != null) glossID = gloss.getId() + "";
        searchSpec.put("gloss3", glossID);   
        
        // getSelectedItem() returns the "and" or "or" string from the model; performSearch
        // compares these exact strings.
        searchSpec.put("gloss12op", glossOpComboBox1.getSelectedItem());
        searchSpec.put("gloss23op", glossOpComboBox2.getSelectedItem());
        
        // performSearch parses this value with Integer.parseInt, so the key must be present. "0"
        // makes the global tag loop run zero times.
        searchSpec.put("gtlevels", "0");               // no global tag levels
        // The result is kept in phrases and also passed to a new GuiPhrases window, so each search
        // opens its own result view.
        phrases = performSearch(searchSpec);
        GuiPhrases.create(phrases, session);
    }                                           

    private void resetButtonActionPerformed(java.awt.event.ActionEvent evt) {                                            
        // the text fields outlive initComponents, so they are emptied here
        for (JTextField f : new JTextField[] { constrDescTextField, morphMeaningTextField, morphTextField, phraseStringTextField, transStringTextField, wordTextField })
            f.setText("");
        // Rebuilding the form also resets the completion areas and sets every operator back to its
        // first entry.
        initComponents();
    }     
    
    /**
     * Treats null (a key missing from the spec) and "" (a field left empty) alike as "criterion
     * not given".
     */
    private static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Translates a spec into one HQL query and returns the matching Phrase list, newest first.
     * Each present criterion adds one condition, and all conditions are ANDed. Joins to words and
     * morphemes are added only when a condition refers to them. Values are bound as named
     * parameters held in a map. The suppression covers the raw list returned by q.list().
     */
    @SuppressWarnings("unchecked")
    List<Phrase> performSearch(JSONObject searchSpec) {

        String constrDesc = (String) searchSpec.get("constr_desc");
        String phraseString = (String) searchSpec.get("phrase_string");
        String translString = (String) searchSpec.get("transl_string");
        String exactWord = (String) searchSpec.get("exact_word");
        String exactMorph = (String) searchSpec.get("exact_morph");
        String meaning = (String) searchSpec.get("meaning");
        String language = (String) searchSpec.get("language");
        String pos1 = (String) searchSpec.get("pos1");
        String pos2 = (String) searchSpec.get("pos2");
        String pos3 = (String) searchSpec.get("pos3");
        String gloss1 = (String) searchSpec.get("gloss1");
        String gloss2 = (String) searchSpec.get("gloss2");
        String gloss3 = (String) searchSpec.get("gloss3");
        String gloss12op = (String) searchSpec.get("gloss12op");
        String gloss23op = (String) searchSpec.get("gloss23op");
        String ownOnly = (String) searchSpec.get("ownonly");
        String writeOnly = (String) searchSpec.get("writeonly");
        String showAnn = (String) searchSpec.get("showann");

        // These flags decide which joins the query needs, so that aliases w and s exist only when
        // a condition uses them.
        boolean doJoinMorphemes = false;
        boolean doJoinWords = false;
        boolean doJoinAccess = false;
        Map<String, Object> parameters = new HashMap<String, Object>();
        List<String> exprList = new Vector<String>();

        // determine query parameters
        if (notEmpty(phraseString)) {
            // Wrapping the value in % makes this a substring match: "dog" becomes "%dog%". Any %
            // or _ typed by the user also acts as a LIKE wildcard.
            exprList.add("phrase like :phrase");             
            parameters.put("phrase", "%" + phraseString + "%");
        }
        if (notEmpty(translString)) {
            exprList.add("translation like :translation");             
            parameters.put("translation", "%" +
                translString + "%");   
        }     
        if (notEmpty(constrDesc)) {
            exprList.add("constr_desc like :constrDesc");             
            parameters.put("constrDesc", "%" + constrDesc + "%");
        }          
 
        // Exact, case-as-given comparison against the word's latin form; it needs the words join.
        if (notEmpty(exactWord)) {
            doJoinWords = true;
            exprList.add("w.latin = :word");             
            parameters.put("word", exactWord);
        }
        // Up to three POS ids. Long.parseLong throws on a non-numeric string, but the GUI only
        // sends numeric ids or "".
        List<Long> posList = new Vector<Long>();
              
        for (String posStr: new String[] { pos1, pos2, pos3 }) {
            if (! notEmpty(posStr)) continue;
            posList.add(Long.parseLong(posStr));    
        } 
        if (posList.size() > 0) {
            doJoinWords = true;
            // A single "in" list makes the POS slots alternatives: a word with any listed POS
            // matches.
            exprList.add("w.POS.id in (:posList)");
            parameters.put("posList", posList);             
        }

        // Morpheme conditions need alias s, which is reached through the words join.
        if (notEmpty(exactMorph)) {          
            doJoinMorphemes = true;
            exprList.add("s.morpheme = :morpheme");             
            parameters.put("morpheme", exactMorph);
        }
        if (notEmpty(meaning)) {          
            doJoinMorphemes = true;
            exprList.add("s.meaning = :meaning");             
            parameters.put("meaning", meaning);
        }
    
        // gloss ANDs & ORs, determine where clause entry
        List<Long> andGlosses = new Vector<Long>();
        List<String> andGlossExprs = new Vector<String>();
        List<Long> orGlosses = new Vector<Long>();
        List<String> orGlossExprs = new Vector<String>();
        String glossList = "";

        // A tag goes into the AND group when an operator next to it is "and", and into the OR
        // group only when all operators next to it are "or". For example, with ids 5, 7 and 9 and
        // operators "and" then "or", the AND group is {5, 7} and the OR group is {9}, which gives
        // ((5 and 7) or (9)). AND therefore binds tighter than OR. Gloss 2 can never land in both
        // groups.
        if (notEmpty(gloss1) && "and".equals(gloss12op)) {
            andGlosses.add(Long.parseLong(gloss1));
        }
        if (notEmpty(gloss2) && ("and".equals(gloss12op) || "and".equals(gloss23op))) {
            andGlosses.add(Long.parseLong(gloss2));  
        }
        if (notEmpty(gloss3) && "and".equals(gloss23op)) {
            andGlosses.add(Long.parseLong(gloss3));
        }
        if (notEmpty(gloss1) && "or".equals(gloss12op)) {
            orGlosses.add(Long.parseLong(gloss1));
        }
        if (notEmpty(gloss2) && "or".equals(gloss12op) && "or".equals(gloss23op)) {
            orGlosses.add(Long.parseLong(gloss2));  
        }
        if (notEmpty(gloss3) && "or".equals(gloss23op)) {
            orGlosses.add(Long.parseLong(gloss3));  
        }

        // prepare list of gloss tags AND
        for (Long andTag: andGlosses) {             
            // The parameter name includes the tag id, so a tag entered twice maps to one parameter
            // name with the same value. Because each condition is tested against one joined
            // morpheme row, ANDed tags must all belong to the same morpheme.
            andGlossExprs.add(":glossAnd" + andTag + " in elements(s.gloss)");       
            parameters.put("glossAnd" + andTag, andTag);
        }
        if (andGlossExprs.size() > 0) {
            glossList += "(" + TextUtil.join(andGlossExprs, " and ") + ")";
        }
        // prepare list of gloss tags OR
        for (Long orTag: orGlosses) {
            orGlossExprs.add(":glossOr" + orTag + " in elements(s.gloss)");   
            parameters.put("glossOr" + orTag, orTag);
        }
        if (orGlossExprs.size() > 0) {
            // Joins the AND group and the OR group with "or", so a morpheme matches by holding all
            // AND tags or any OR tag.
            if (glossList.length() > 0) glossList += " or ";
            glossList += "(" + TextUtil.join(orGlossExprs, " or ") + ")";
        }
        if (glossList.length() > 0) {
            // The whole gloss expression is wrapped in parentheses, so its inner "or" does not
            // escape the top-level AND of conditions.
            exprList.add("(" + glossList + ")");
            doJoinMorphemes = true;    
        }
 
        // languages
        if (notEmpty(language)) {
            // Compares the text's language id with the alpha-3 code sent by the search handler;
            // the alias txt comes from the fetch join below.
            exprList.add("txt.language.id = :language");      
            parameters.put("language", language);
            doJoinAccess = true;    
        }

        // global tag levels
        int gtagLevels = Integer.parseInt((String) searchSpec.get("gtlevels"));
        for (int level = 0; level < gtagLevels; level++) {
            String gtag = (String) searchSpec.get("gtag" + level);
            if (notEmpty(gtag)) {
                exprList.add(":gtag" + level + " in elements(p.constructions)");
                parameters.put("gtag" + level, Long.parseLong(gtag));
            }
        }

        // All conditions are combined with AND; the where clause is added only when this string is
        // not empty.
        String conditionsStr = TextUtil.join(exprList, " and ");
        String joinStringWords = "";
        
        // morphemes are reached through words, so either needs the words join
        if (doJoinWords || doJoinMorphemes) joinStringWords += " left join p.words w";
        // Alias s is declared after w because morphemes are reached through words.
        if (doJoinMorphemes) joinStringWords += " left join w.morphemes s";

        // Joining to words and morphemes can return one row per matching word or morpheme, so
        // "distinct" is needed to list each phrase once. The fetch joins load text, language and
        // owner in the same query, for use when the result is shown.
        String queryStr = "select distinct p from Phrase p" + joinStringWords +
            " left join fetch p.text txt" +
            " left join fetch txt.language l" +
            " left join fetch txt.owner o" +
            ((conditionsStr.length() > 0) ? " where " + conditionsStr : "");
        // Most recently updated phrases come first.
        queryStr += " order by p.lastUpdated desc";

        // execute query from query string        
        Query q = session.createQuery(queryStr);

        // assign query parameters
        for (String name: parameters.keySet()) {        
            Object value = parameters.get(name);

            // Collection values such as posList must be bound with setParameterList to expand the
            // "in (:posList)" list; single values use setParameter.
            if (value instanceof Collection) {
                SwingGUI.log.println("list: " + value);
                q.setParameterList(name, (Collection) value); 
            } else
                q.setParameter(name, value);
        }  

        // Runs the query in the window's session and returns the phrases.
        return q.list();
    }         
}
