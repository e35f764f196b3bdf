/*
 * Builds a scrollable settings panel and keeps the program's settings in a static Properties
 * object that is read from and written to files. loadProps reads a file, and realizeProps pushes
 * its values into ExportHTML's maximum width, the look-and-feel fonts, and Remote's URL and
 * credentials. The panel is built from those live values, not from the properties. Saving compares
 * the widgets with the live values, applies any change and writes six keys through saveProps.
 * saveProps reads the widgets, so initConfigPanel must have run before any save.
 */
package tc2.standalone;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import tc2.util.export.ExportHTML;

/**
 * GUI that allows to fix global program parameters,
 * such as the default font of the program, etc.
 */
public class GuiConfig extends JScrollPane {

    private JPanel jPanel;
    private JLabel jLabelConfig;
    private JLabel jLabelHtmlMaxWidth;
    private JLabel jLabelUrl;
    private JLabel jLabelUrlEdit;
    private JLabel jLabelFont;
    JTextField maxWidthTextField;
    private JTextField fontTextField;
    private JComboBox jComboBoxFont;
    private JButton saveButton;
    private JButton cancelButton;
    private JButton factoryResetButton;
    private JSpinner fontSizeField;
    private JTextField userTextField;

    /** password field for remote server */
    JPasswordField pwdTextField;
    JComboBox fonts;

    /**
     * Shared by loadProps, realizeProps and saveProps. It is null until loadProps has run, so
     * saveProps needs a prior load; without one, its first setProperty throws and the catch block
     * only prints the error.
     */
    static Properties applicationProps;

    /**
     * Draws each entry in the font name's own face. When not selected, a font is shown in red if
     * it cannot render the whole test text typed into fontTextField. For example, typing a
     * character the font lacks turns that font red the next time the list is painted.
     */
    class FontCellRenderer extends JLabel implements ListCellRenderer {
    	
    	public FontCellRenderer() {
    		setOpaque(true);
    	}
    	public Component getListCellRendererComponent(
    			JList list,
    			Object value,
    			int index,
    			boolean isSelected,
    			boolean cellHasFocus) {
    		Font font = (Font)value;

    		boolean canDisplay = font.canDisplayUpTo(fontTextField.getText())==-1;

    		setText(font.getName());
    		setFont(font);
    		setBackground(isSelected ? Color.red: Color.white);
    		setForeground(isSelected ? Color.white : (canDisplay ? Color.black: Color.red));
    		return this;
    	}
    }
    

	/**
	 * Applies the same colouring rule as FontCellRenderer.
	 */
	class MyCellRenderer extends JLabel implements ListCellRenderer {
    	public MyCellRenderer() {
    		setOpaque(true);
    	}
    	public Component getListCellRendererComponent(
    			JList list,
    			Object value,
    			int index,
    			boolean isSelected,
    			boolean cellHasFocus) {
    		Font font = (Font)value;
    		boolean canDisplay = font.canDisplayUpTo(fontTextField.getText())==-1;
    		//Set the text and background colour.
    		setText(font.getName());
    		setFont(font);
    		setBackground(isSelected ? Color.red : Color.white);
    		setForeground(isSelected ? Color.white : (canDisplay ? Color.black: Color.red));
    		return this;
    	}
    }

    /**
     * Recreates every widget from the current values of ExportHTML, Remote and UIManager, then
     * installs a fresh panel as the viewport view. Cancel, hard reset and ConfigListener all call
     * it again, and each call throws away what the user typed.
     */
    void initConfigPanel() {
	
	final JLabel remoteLabel= new JLabel();
	final JLabel userLabel= new JLabel();
	final JLabel pwdLabel= new JLabel();				
	remoteLabel.setText("<html><b>REMOTE LOGIN</b>");
	userLabel.setText("username");				
	pwdLabel.setText("password");
	// Fills the login fields from Remote's current static values.
	userTextField= new JTextField(Remote.username);
	pwdTextField= new JPasswordField(Remote.pwd);	    
	pwdTextField.setEchoChar('*');
	jPanel = new JPanel();
	jLabelConfig = new JLabel("<html><b>CONFIGURATION</b>");
	jLabelHtmlMaxWidth = new JLabel("htmlMaxWidth");
	jLabelUrl = new JLabel("typecraftCentralURL");
	jLabelFont = new JLabel("font");
	maxWidthTextField = new JTextField(ExportHTML.getMaxWidth() + "");
	fontTextField = new JTextField("");
	jLabelUrlEdit= new JLabel(Remote.typecraftCentralURL);
	saveButton = new JButton("save");
	cancelButton = new JButton("cancel");
	factoryResetButton = new JButton("hard reset");
	JSeparator separator = new JSeparator();
	JSeparator separator2 = new JSeparator();
	JSeparator separator3 = new JSeparator();
	JSeparator separator4 = new JSeparator();

	// The current text-area font size seeds the spinner. It must lie within 10–20, or the
	// SpinnerNumberModel constructor throws IllegalArgumentException.
	int defaultSize=((FontUIResource)UIManager.get("TextArea.font")).getSize();
	SpinnerNumberModel sm=new SpinnerNumberModel(defaultSize, 10, 20, 1);
	fontSizeField=new JSpinner(sm);
	fontTextField.setToolTipText("test font coverage here");

	// keep only the fonts that can render their own name
	String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	Vector<Font> fonts=new Vector<Font>();
	for(int i=0; i<fontNames.length; i++) {	
	    // Each entry is built at the spinner's starting size. Later spinner changes do not rebuild
	    // the list, because only the font's name is used when saving.
	    Font f = new Font(fontNames[i], Font.PLAIN, (Integer) fontSizeField.getValue());
	    // canDisplayUpTo returns -1 only when every character of the family name can be drawn.
	    // Fonts for other scripts whose names they cannot render are therefore dropped.
	    if(f.canDisplayUpTo(f.getName())==-1) {
		fonts.addElement(f);
	    }
	}
	jComboBoxFont = new JComboBox(fonts);
	jComboBoxFont.setRenderer(new FontCellRenderer());

	// preselect the current default font
	Font effectiveFont=getDefaultFont();
	if(effectiveFont==null) {
	    System.out.println("cannot find default font... continuing...");
	} else {
	    // Matches by family name against the UI default. If nothing matches, the combo box keeps
	    // its first entry.
	    for(Font f: fonts)
		if(f.getName().equals(effectiveFont.getName())) jComboBoxFont.setSelectedItem(f);
	}

	factoryResetButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    factoryResetButtonActionPerformed(evt);
		}
	    });
	saveButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    saveButtonActionPerformed(evt);
		}
	    });
	cancelButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    // Cancel rebuilds the panel, discarding edits without saving.
		    initConfigPanel();
		}
	    });
	GroupLayout layout = new GroupLayout(jPanel);
	jPanel.setLayout(layout);
	layout.setAutoCreateGaps(true);
	layout.setAutoCreateContainerGaps(true);

	// Stacks the two headers and the separators full width. Below them comes a right-aligned label
	// column beside a field column. In the font row, the test field alone stretches (maximum
	// Short.MAX_VALUE), while the combo box and spinner keep their preferred widths.
	layout.setHorizontalGroup(layout.createParallelGroup()
		.addComponent(jLabelConfig)
		.addComponent(separator)
		.addComponent(separator2)
		.addComponent(separator4)
		.addComponent(remoteLabel)
		.addComponent(separator3)		
		.addGroup(layout.createSequentialGroup()
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addComponent(jLabelFont)
				.addComponent(jLabelUrl)
				.addComponent(jLabelHtmlMaxWidth)
				.addComponent(userLabel)
				.addComponent(pwdLabel)
				)
			.addGroup(layout.createParallelGroup()               
				.addComponent(jLabelUrlEdit)
				.addComponent(maxWidthTextField)
				.addComponent(userTextField)
				.addComponent(pwdTextField)
				.addGroup(layout.createSequentialGroup()
					.addComponent(jComboBoxFont, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(fontSizeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(fontTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
		)
		.addGroup(layout.createSequentialGroup()
			.addComponent(saveButton)
			.addComponent(cancelButton)
			.addComponent(factoryResetButton))
		);

	// Gives the three buttons one common width.
	layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {saveButton, cancelButton, factoryResetButton});

	// Sets the top-to-bottom order: configuration header, width, URL, font row, login header,
	// username, password, then the buttons. The URL is a plain label, so it cannot be edited here.
	layout.setVerticalGroup(layout.createSequentialGroup()
		.addComponent(jLabelConfig, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		.addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(jLabelHtmlMaxWidth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(maxWidthTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(jLabelUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(jLabelUrlEdit, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(jLabelFont, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(jComboBoxFont, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(fontTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(fontSizeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		.addComponent(separator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		.addComponent(remoteLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		.addComponent(separator4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(userLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(userTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(pwdLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(pwdTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		
		.addComponent(separator3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
			GroupLayout.PREFERRED_SIZE)
		.addGroup(layout.createParallelGroup()
			.addComponent(saveButton)
			.addComponent(cancelButton)
			.addComponent(factoryResetButton))
		);

	// Swapping the viewport view removes the previous panel, so repeated rebuilds do not stack up.
	this.setViewportView(jPanel);
    }

    /**
     * Retrieves current UI font from the text area default of the look and feel.
     */
    private static Font getDefaultFont() {
	// Returns null when the key is missing or holds something other than a Font.
	Object o=UIManager.get("TextArea.font");
	if(o instanceof Font)
	    return (Font)o;
	else
	    return null;
    }


    /**
     * Replaces every look-and-feel default whose value is a FontUIResource with the same object f.
     * Bold or italic defaults, such as titles, therefore take on f's style as well. Values that
     * are plain Fonts rather than FontUIResource are left alone.
     */
    public static void setUIFont(FontUIResource f){
	Enumeration keys = UIManager.getDefaults().keys();
	while (keys.hasMoreElements()) {
	    Object key = keys.nextElement();
	    Object value = UIManager.get(key);
	    if (value instanceof FontUIResource)
		UIManager.put(key, f);
	}
    }


    /**
     * The order is needed. loadProps resets the live values from defaultProperties,
     * initConfigPanel rebuilds the widgets from those values, and only then does saveProps read
     * the widgets. Saving earlier would write the old widget contents into appProperties.
     */
    private void factoryResetButtonActionPerformed(ActionEvent evt){
	loadProps("defaultProperties");
	initConfigPanel();
	saveProps("appProperties");
    }

    /**
     * Applies each edited setting and notes whether anything differed. A width such as "abc" or
     * "0" is rejected: the field is reset to the current width and an error box is shown, but the
     * font and login checks still run.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {
	boolean something_changed=false;

	String mw;
	int maxWidth;
	mw = maxWidthTextField.getText();
	try {
	    maxWidth=Integer.parseInt(mw);
	    if(maxWidth<=0)
		throw new NumberFormatException();
	    else {		
		if(ExportHTML.getMaxWidth() !=maxWidth) something_changed=true;
		ExportHTML.setMaxWidth(maxWidth);
	    }
	} catch (Exception e) {
	    maxWidthTextField.setText(ExportHTML.getMaxWidth() + "");
	    maxWidthTextField.requestFocus();
	    JOptionPane.showMessageDialog(this, "please enter a positive whole number", "", JOptionPane.ERROR_MESSAGE);
	}

	Font f=(Font) jComboBoxFont.getSelectedItem();
	int selectedSize=(Integer) fontSizeField.getValue();

	Font old=getDefaultFont();

	// A change of family name or size is enough. The new font is applied to every UI default, and
	// GuiMain.restart() is called before the properties are written.
	if(! old.getName().equals(f.getName()) || old.getSize() != selectedSize) {
	    updateFont(f, selectedSize);
	    GuiMain.restart();
	    something_changed=true;
	}
	if(!Remote.username.equals(this.userTextField.getText())) {
	    something_changed=true;
	    Remote.username=this.userTextField.getText();
	}
	if(!Remote.pwd.equals(this.pwdTextField.getText())) {
	    something_changed=true;
	    Remote.pwd=this.pwdTextField.getText();
	}


	// Nothing is written, and no notice is shown, when every value matched the live settings. A
	// change in any one value, such as only the password, rewrites all six keys.
	if(!something_changed) return;
	saveProps("appProperties");
	JOptionPane.showMessageDialog(GuiMain.instance, "Configuration settings changed");

    }

    /**
     * Used when loading, where the family comes from the properties file as text.
     */
    private static void updateFont(String name, int size) {
	setUIFont (new FontUIResource(name, Font.PLAIN, size));
	GuiMain.updateComponentTrees();
    }

    /**
     * Used by the save button. Only the font's name is taken; the size comes from the spinner.
     */
    private static void updateFont(Font font, int size) {
	setUIFont(new FontUIResource(font.getName(), Font.PLAIN, size));
	GuiMain.updateComponentTrees();
    }



    /**
     * Missing or unparsable entries fall back as follows. htmlMaxWidth falls back to 100; parseInt
     * of null also fails and prints the message. The font is applied only when both font and
     * fontSize are present, and an unparsable size becomes 12. The URL, username and password
     * override Remote's values only when their keys exist.
     */
    private static void realizeProps() {
	int maxWidth=100;
	String maxWidthProp = applicationProps.getProperty("htmlMaxWidth");
	try {
	    maxWidth = Integer.parseInt(maxWidthProp);
	} catch (Exception e) { System.out.println("malformed properties file!"); }
	ExportHTML.setMaxWidth(maxWidth);
	String font = applicationProps.getProperty("font");
	if (font != null) {
	    if(applicationProps.getProperty("fontSize") != null) {
		int size = 12;
		try {
		    size = Integer.parseInt(applicationProps.getProperty("fontSize"));
		} catch (Exception e) { System.out.println("malformed properties file!"); }
		updateFont(applicationProps.getProperty("font"), size);
	    }
	}
	String typecraftCentral = applicationProps.getProperty("typecraftCentral");
	if(typecraftCentral !=null) {
	    Remote.typecraftCentralURL=typecraftCentral;
	}
	String username = applicationProps.getProperty("remoteUsername");
	if(username !=null) {
	    Remote.username=username;
	}
	String pwd = applicationProps.getProperty("remotePwd");
	if(pwd !=null) {
	    Remote.pwd=pwd;
	}

    }

    /** save */
    public void saveProps(String filePath) {
	try {
	    // Stores the width field's raw text. After a rejected entry, the save handler has already
	    // reset it to the current width.
	    applicationProps.setProperty("htmlMaxWidth", maxWidthTextField.getText());
	    applicationProps.setProperty("typecraftCentral",Remote.typecraftCentralURL);
	    String font = ((Font) jComboBoxFont.getSelectedItem()).getName();
	    applicationProps.setProperty("font", font);
	    applicationProps.setProperty("fontSize", "" + fontSizeField.getValue());
	    applicationProps.setProperty("remoteUsername", Remote.username);
	    applicationProps.setProperty("remotePwd", Remote.pwd);	    
	    // An exception anywhere here is printed and not rethrown, so callers cannot tell that a
	    // save failed.
	    FileOutputStream out = new FileOutputStream(filePath);
	    applicationProps.store(out, "TCc config settings");
	    out.close();
	} catch (Exception e) {
	    System.out.println("error saving properties: " + e.getMessage());
	    e.printStackTrace();
	}
    }

    /** load */
    public static void loadProps(String filePath) {
	System.out.println("loading TCc configuration file: " + filePath);
	try {
	    // A fresh object is created before reading. If the file is missing, the properties stay
	    // empty, realizeProps is skipped, and the live settings keep their earlier values.
	    applicationProps = new Properties();
	    FileInputStream in = new FileInputStream(filePath); 
	    applicationProps.load(in);
	    in.close();
	    realizeProps();
	} catch (Exception e) {
	    System.out.println("error loading properties: " + e.getMessage());
	    e.printStackTrace();
	}
    }


    /** Creates new form GuiConfig */
    public GuiConfig() {
	initConfigPanel();
    }


    @Override
    protected void finalize() throws Throwable {
	// Removes this panel from GuiMain's window list when it is garbage-collected.
	GuiMain.deregisterWindow(this);
    }

    public void doSize() {
    }

    public void mySetSize() {
	// Passes this panel to GuiMain.enforceMinSize.
	GuiMain.enforceMinSize(this);
    }


}
