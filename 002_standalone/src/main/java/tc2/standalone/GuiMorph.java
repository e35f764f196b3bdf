/*
 * Swing dialog for editing one Morpheme in place. The morpheme and meaning text fields write back
 * to it when they lose focus. A gloss panel shows the morpheme's gloss tags as clickable labels
 * beside a combo box, which is filled from a Hibernate query on GlossTag. Choosing a combo entry
 * and then pressing Enter or leaving the combo appends that tag to the morpheme's gloss list and
 * adds a label; clicking a label removes its tag. showDialog opens the dialog modally and returns
 * the same Morpheme object once it closes.
 */
package tc2.standalone;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.hibernate.Session;

import tc2.common.GlossTag;
import tc2.individual.Morpheme;

public class GuiMorph extends javax.swing.JDialog implements MouseListener, FocusListener, KeyListener {

	Session session;
	private JPanel panel;
	
	/** Creates new form Morph */
	public GuiMorph(java.awt.Frame parent, boolean modal, Morpheme morph) {
		super(parent, modal);
		GuiMain.registerWindow(this);
		
		// The session comes from GuiText's static field and must already be set, because
		// glossModel queries it during initComponents.
		session = GuiText.session;

		// morph must be assigned before initComponents, which reads its morpheme, meaning and
		// gloss list to fill the fields.
		this.morph = morph;

		initComponents();
	}
	
	@Override
	protected void finalize () throws Throwable {
		// This runs only when the collector finalizes the dialog, not when it is disposed.
		GuiMain.deregisterWindow(this);
	}

	public static void main(String args[]) {
	}

	private javax.swing.JComboBox glossComboBox;
	private javax.swing.JLabel glossLabel;
	private javax.swing.JLabel meaningLabel;
	private javax.swing.JTextField meaningTextField;
	private javax.swing.JLabel morphemeLabel;
	private javax.swing.JTextField morphemeTextField;

	private void initComponents() {
		meaningTextField = new javax.swing.JTextField();
		morphemeTextField = new javax.swing.JTextField();
		morphemeLabel = new javax.swing.JLabel();
		closeButton = new javax.swing.JButton();
		meaningLabel = new javax.swing.JLabel();
		glossLabel = new javax.swing.JLabel();
		glossComboBox = new javax.swing.JComboBox<GlossTag>();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("morpheme");

		morphemeTextField.setText(morph.getMorpheme());

		morphemeLabel.setText("morpheme");

		morphemeTextField.setForeground(Color.BLUE);
		morphemeTextField.addFocusListener(this);

		meaningLabel.setText("meaning");

		meaningTextField.setText(morph.getMeaning());

		meaningTextField.setForeground(Color.RED);
		meaningTextField.addFocusListener(this);

		glossLabel.setText("gloss");

		// The model's first entry is an empty string, which acts as the "no selection" value that
		// selectedGloss ignores.
		glossComboBox.setModel(glossModel());
		glossComboBox.setForeground(new java.awt.Color(250, 70, 150));
		glossComboBox.addFocusListener(this);
		glossComboBox.addKeyListener(this);

		closeButton.setText("Close");
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		panel = new JPanel();
		// This has to run after glossComboBox and panel exist and before the layout adds panel. It
		// puts the combo first in the panel, then one label per existing tag.
		initGlossPanel();
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(closeButton)
						.addContainerGap())
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
								.addComponent(meaningLabel)
								.addComponent(morphemeLabel)
								.addComponent(glossLabel))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(panel)
										.addComponent(meaningTextField)
										.addComponent(morphemeTextField))
										.addContainerGap()));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup()
						.addComponent(morphemeLabel)
						.addComponent(morphemeTextField))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup()
								.addComponent(meaningLabel)
								.addComponent(meaningTextField))					
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup()
										.addComponent(panel)
										.addComponent(glossLabel))
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(layout.createParallelGroup()
												.addComponent(closeButton))
												.addContainerGap());

		pack();
		GuiMain.enforceMinSize(this);
	}

	/**
	 * These are parallel lists: index i of glossLabels is the label for glossTags at index i, and
	 * mouseClicked finds the tag by that shared index.
	 */
	List<JLabel> glossLabels;
	List<GlossTag> glossTags;

	private void addGlossLabel(GlossTag tag) {
		JLabel tagLabel = new JLabel();
		tagLabel.setText("." + tag.getTag());
		tagLabel.setForeground(new Color(250, 70, 150));
		tagLabel.addMouseListener(this);
		
		// Resetting the combo to the blank entry means a later Enter or focus loss does not add
		// the same tag a second time.
		glossComboBox.setSelectedItem("");

		panel.add(tagLabel);
		glossLabels.add(tagLabel);
		glossTags.add(tag);
	}

	private void selectedGloss() {
		// A blank selection means nothing to add, so Enter or focus loss without a choice leaves
		// the gloss unchanged.
		if (glossComboBox.getSelectedItem().equals(""))
			return;

		GlossTag tag = (GlossTag) glossComboBox.getSelectedItem();
		// The tag goes into the morpheme's own list before its label is made, so the label order
		// follows the list order.
		morph.getGloss().add(tag);
		addGlossLabel(tag);

		panel.repaint();
		// pack resizes the dialog so the wider gloss panel fits.
		pack();
	}

	private void initGlossPanel() {
		panel.add(glossComboBox);

		List<GlossTag> gloss = morph.getGloss();
		glossLabels = new ArrayList<JLabel>();
		glossTags = new ArrayList<GlossTag>();
		
		// Existing tags only get labels here; morph's list is not changed, unlike in
		// selectedGloss.
		for (GlossTag tag : gloss)
			addGlossLabel(tag);
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Enter in the combo commits the current selection without waiting for focus loss.
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			selectedGloss();
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Edits are written back only on focus loss, and the handler dispatches on which of the
		// three components lost focus.
		Object source = e.getSource();
		if (source == glossComboBox) {
			selectedGloss();
		} else if (source == morphemeTextField) {
			morph.setMorpheme(morphemeTextField.getText());
		} else if (source == meaningTextField) {
			morph.setMeaning(meaningTextField.getText());
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		Component component = e.getComponent();

		// clicking a gloss label removes that gloss tag from the morpheme
		for (int i = 0; i < glossLabels.size(); i++)
			if (component == glossLabels.get(i)) {
				// List.remove(Object) drops the first entry equal to this tag from the morpheme's
				// gloss.
				morph.getGloss().remove(glossTags.get(i));
				
				panel.remove(component);
				
				panel.repaint();
				pack();
			}
	}
	@Override
	public void mousePressed(MouseEvent arg0) {}
	@Override
	public void mouseReleased(MouseEvent arg0) {}
	@Override
	public void mouseEntered(MouseEvent arg0) {}
	@Override
	public void mouseExited(MouseEvent arg0) {}

	private DefaultComboBoxModel glossModel() {
		DefaultComboBoxModel model = new DefaultComboBoxModel<GlossTag>();
		// The model holds the blank string first, then every GlossTag the query returns, in query
		// order.
		model.addElement("");
		List<GlossTag> tags = session.createQuery("from GlossTag").list();

		for (GlossTag tag : tags)
			model.addElement(tag);

		return model;
	}

	private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
		this.dispose();
	}


	private javax.swing.JButton closeButton;

	Morpheme morph;
	
	public Morpheme getValue() {
        return morph;
    }

    /**
     * Shows the dialog modally for editing the given morpheme.
     *
     * @param parentComponent parent for resultant dialog
     * @param morph the morpheme to edit
     * @return Morpheme the edited morpheme
     */
    public static Morpheme showDialog(JFrame parentComponent, Morpheme morph) {

        // Because modal is true, setVisible blocks until the dialog is disposed; getValue then
        // returns the morpheme, already edited in place.
        final GuiMorph window = new GuiMorph(parentComponent, true, morph);
        window.setLocationRelativeTo(parentComponent);
        window.setVisible(true);
        return window.getValue();
    }
}
