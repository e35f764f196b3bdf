/*
 * Opens a window that hosts a PanelCParams, built from a tag set, a Hibernate session and the
 * GuiPhrase that requested it. OK hands the panel's combo boxes to that phrase's
 * applyConstructionParams and repacks the phrase window; cancel just closes. Each window is
 * registered with GuiMain on construction and deregistered in finalize.
 */
package tc2.standalone;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.ParallelGroup;
import javax.swing.GroupLayout.SequentialGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.hibernate.Session;

import tc2.common.GlobalTagSet;

/**
 * GUI that invites the user to insert one "element" (usually, a tag)
 * per "level" in a phrase.
 *
 */
public class GuiConstrParams extends JFrame {

    Session session;
    GlobalTagSet tagset;
    /**
     * The phrase window that receives the chosen parameters when OK is pressed.
     */
    GuiPhrase hook;
    PanelCParams panel;

    public GuiConstrParams(GlobalTagSet tagset, GuiPhrase hook, Session session) {
	GuiMain.registerWindow(this);
	this.tagset=tagset;
	this.hook=hook;
	this.session=session;
	initComponents();
    }

    public void doSize() {
    }

    @Override
    protected void finalize() throws Throwable {
	GuiMain.deregisterWindow(this);
    }

    /**
     * Construction is queued on the Swing event thread, so this returns before the window exists.
     */
    public static void open(final GlobalTagSet tagset, final GuiPhrase hook, final Session session) {
	EventQueue.invokeLater(new Runnable() {
		public void run() {
		    new GuiConstrParams(tagset, hook, session).setVisible(true);
		}
	    });
    }

    private void initComponents() {
	this.setTitle("Construction Parameters");	
	this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);		
	
	okButton = new JButton("ok");
	cancelButton = new JButton("cancel");
	okButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    okButtonActionPerformed(evt);
		}
	    });
	cancelButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    cancelButtonActionPerformed(evt);
		}
	    });
	// The panel gets the same tag set, session and phrase, and builds the combo boxes that OK
	// later reads.
	panel=new PanelCParams(tagset, session, hook);

	GroupLayout layout = new GroupLayout(getContentPane());
	getContentPane().setLayout(layout);
	// Trailing alignment right-aligns the OK/cancel pair under the full-width panel.
	layout.setHorizontalGroup(
				  layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(panel)
				  .addGroup(layout.createSequentialGroup()
				       .addComponent(okButton)
				       .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				       .addComponent(cancelButton))
				  );
	layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(panel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup()
				     .addComponent(okButton)
				     .addComponent(cancelButton))
				);
	
	// pack computes the preferred size first; the window is then passed to GuiMain.enforceMinSize.
	pack();
	GuiMain.enforceMinSize(this);
    }


    /**
     * Cancel button
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
	// Closes without calling the phrase, so nothing is applied.
	this.dispose();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
	// Reads the panel's jComboBoxes field directly. The phrase window is then resized to its new
	// preferred size.
	hook.applyConstructionParams(panel.jComboBoxes);
	hook.pack();
	this.dispose();
    }


    /**
     * Assigned in initComponents, before any listener can run.
     */
    private JButton cancelButton;
    private JButton okButton;
}
