/*
 * Swing dialog that shows one Word's text and part of speech and copies edits straight back into
 * that same Word object. Edits are copied when the text field or the POS combo box loses focus, so
 * the Word changes in memory only; nothing here saves it to the session. The combo box is filled
 * from every POS row in the shared session of GuiText, ordered by tag, so that session must be
 * open before the dialog is built. showDialog builds a modal dialog, blocks until it is closed,
 * and returns the same Word instance.
 */
package tc2.standalone;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.tree.TreeCellRenderer;

import org.hibernate.Session;

import tc2.common.POS;
import tc2.individual.Word;
import tc2.util.HibernateUtil;

@SuppressWarnings("serial")
public class GuiWord extends JDialog implements TreeCellRenderer, FocusListener {
	
	/**
	 * The Word being edited; focusLost changes this instance in place, and getValue returns this
	 * same object.
	 */
	Word word;
	/**
	 * Taken from GuiText.session at construction; posComboBoxModel queries it, so it must already
	 * be open.
	 */
	Session session;
	
	/** Creates new form GuiWord */
	public GuiWord(JFrame parent, boolean modal, Word word){
		super(parent, modal);
		// Registration with GuiMain lasts until finalize runs, that is until the dialog is garbage
		// collected, not just until it is disposed.
		GuiMain.registerWindow(this);
		this.session = GuiText.session;
		this.word = word;
		// Must run after word and session are assigned, because initComponents reads both.
		initComponents();
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		GuiMain.deregisterWindow(this);
	}
	
	/**
	  * @param args the command line arguments
	  */
	 public static void main(String args[]) {
	 	// Only opens the shared session for GuiText; no dialog is shown.
	 	GuiText.session = HibernateUtil.getSessionFactory().openSession();
	 }
	 
	 /** This method is called from within the constructor to
	   * initialize the form.
	   */
	 // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
	 private void initComponents() {
	
	         jLabelLatin = new JLabel();
	         wordField = new JTextField();
	         jLabelPOS = new JLabel();
	         jComboBoxPOS = new JComboBox();
	         closeButton = new JButton();
	
	         setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	         setTitle("word");
	
	         jLabelLatin.setText("Latin:");
	
	         // The field starts from the word's current text; later edits reach the word only
	         // through focusLost.
	         wordField.setText(word.getWord());
	         wordField.setForeground(Color.BLUE);
	         wordField.addFocusListener(this);
	
	         jLabelPOS.setText("POS::");
	
	         jComboBoxPOS.setModel(posComboBoxModel(session));
	         // JComboBox selects the word's POS only if it equals one of the loaded entries;
	         // otherwise the selection stays as the model left it.
	         jComboBoxPOS.setSelectedItem(word.getPOS());
	         jComboBoxPOS.setForeground(new Color(0xa020f0));
	         jComboBoxPOS.addFocusListener(this);
	
	         closeButton.setText("Close");
	         closeButton.addActionListener(new ActionListener() {
	                 public void actionPerformed(ActionEvent evt) {
	                         closeButtonActionPerformed(evt);
	                 }
	         });
	
	         GroupLayout layout = new GroupLayout(getContentPane());
	         getContentPane().setLayout(layout);
	         layout.setHorizontalGroup(
	                 layout.createSequentialGroup()
	                 .addContainerGap()
	                 .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	                     .addGroup(layout.createSequentialGroup()
	                         .addComponent(jLabelLatin)
	                         .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                         .addComponent(wordField))
	                     .addGroup(layout.createSequentialGroup()
	                         .addComponent(jLabelPOS)
	                         .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                         .addComponent(jComboBoxPOS))
	                     .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
	                         .addComponent(closeButton)))
	                 .addContainerGap()
	         );
	         layout.setVerticalGroup(
	                 layout.createSequentialGroup()
	                 .addContainerGap()
	                 .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	                     .addComponent(jLabelLatin)
	                     .addComponent(wordField))
	                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                 .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	                     .addComponent(jLabelPOS)
	                     .addComponent(jComboBoxPOS))
	                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
	                 .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	                     .addComponent(closeButton))
	                 .addContainerGap()
	         );
	
	         pack();
	
	         GuiMain.enforceMinSize(this);
	 }// </editor-fold>//GEN-END:initComponents
	
	@Override
	public void focusGained(FocusEvent fe) { }
	
	@Override
	public void focusLost(FocusEvent fe) {
		Object source = fe.getSource();
		// The same listener serves both components, so the event source is compared by reference
		// to tell them apart.
		if (source == wordField) {
			word.setWord(wordField.getText());
		} else if (source == jComboBoxPOS) {
			// The model holds only POS objects, so the cast holds; with no selection the result is
			// null and the word's POS becomes null.
			POS posobj = (POS) jComboBoxPOS.getSelectedItem();
			word.setPOS(posobj);
		}
	}
	
	 private void closeButtonActionPerformed(ActionEvent evt) {
	         // Disposing ends the modal wait in showDialog, which then returns the word.
	         this.dispose();
	 }
	
	 /**
	  * Builds a new model on each call from an HQL query over every POS row, sorted by tag; an
	  * empty table gives an empty combo box.
	  */
	 static DefaultComboBoxModel posComboBoxModel(Session session) {
	         DefaultComboBoxModel pmodel = new DefaultComboBoxModel();
	         for(POS pos : (List<POS>)session.createQuery("from tc2.common.POS t order by tag").list())
	         {
	         	pmodel.addElement(pos);
	         }
	         return pmodel;
	 }
	
	 // Variables declaration - do not modify//GEN-BEGIN:variables
	 private JButton closeButton;
	 private JComboBox jComboBoxPOS;
	 private JLabel jLabelLatin;
	 private JLabel jLabelPOS;
	 private JTextField wordField;
	 // End of variables declaration//GEN-END:variables
	
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
	        // Returns the dialog itself for every tree cell and ignores all arguments.
	        return this;
	}
	
	public static Word showDialog(JFrame parent, Word word) {
    GuiWord dialog = new GuiWord(parent, true, word);
    dialog.setLocationRelativeTo(parent);
    // For this modal dialog setVisible blocks until the dialog is disposed, so the returned word
    // already carries any edits applied by focusLost.
    dialog.setVisible(true);
    return dialog.getValue();
	}

	public Word getValue() {
		return word;
	}
}
