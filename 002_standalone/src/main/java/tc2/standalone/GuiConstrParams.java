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
    GuiPhrase hook;
    PanelCParams panel;

    /**
     * Registers with GuiMain before the components are built; finalize deregisters it.
     */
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
     * Creates and shows the window on the event dispatch thread.
     */
    public static void open(final GlobalTagSet tagset, final GuiPhrase hook, final Session session) {
	EventQueue.invokeLater(new Runnable() {
		public void run() {
		    new GuiConstrParams(tagset, hook, session).setVisible(true);
		}
	    });
    }

    /**
     * Holds one label and one combo box per tagset level, in level order. Index i in jComboBoxes
     * belongs to level i.
     */
    class PanelCParams extends JPanel {
	private List<JLabel> jLabels = new ArrayList<JLabel>();
	public List<JComboBox> jComboBoxes = new ArrayList<JComboBox>();
	
	PanelCParams() {
	    GroupLayout panelLayout=new GroupLayout(this);
	    this.setLayout(panelLayout);
	    ParallelGroup labelsGroup=panelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING);
	    ParallelGroup valuesGroup=panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING);	    
	    SequentialGroup gr=panelLayout.createSequentialGroup();
	    // Each level forms its own row, with labels right-aligned in one column and boxes
	    // left-aligned in the next.
	    for(int i=0;i<tagset.getLevels();i++) {
		JLabel label=new JLabel(tagset.getLevelNames().get(i));
		JComboBox combobox=new JComboBox(getComboBoxItems(i));		
		labelsGroup.addComponent(label);
		valuesGroup.addComponent(combobox, GroupLayout.PREFERRED_SIZE,
					 GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);		
		gr.addGroup(panelLayout.createParallelGroup()
			    .addComponent(label)
			    .addComponent(combobox, GroupLayout.PREFERRED_SIZE,
			  GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));

		jLabels.add(label);
		jComboBoxes.add(combobox);
	    }		
	    // Copies the boxes into an array for linkSize, so all of them share one width.
	    Component cs[] = new Component[jComboBoxes.size()];
	    int l=0;
	    for(JComboBox b: jComboBoxes) {
		cs[l++]=b;
	    }	    
	    panelLayout.linkSize(SwingConstants.HORIZONTAL, cs);
	    panelLayout.setHorizontalGroup(panelLayout.createSequentialGroup()
					  .addGroup(labelsGroup)
					  .addGroup(valuesGroup));
	    panelLayout.setVerticalGroup(gr);
	}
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
	panel=new PanelCParams();

	GroupLayout layout = new GroupLayout(getContentPane());
	getContentPane().setLayout(layout);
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
	
	pack();
	GuiMain.enforceMinSize(this);
    }


    private Vector getComboBoxItems(final int i) {
	// The level name comes from GuiMain's global tagset rather than the tagset field, so both must
	// list their levels in the same order.
	final String currlevel=GuiMain.getGlobalTagset().getLevelNames().get(i);
	Vector areaNames = new Vector();
	
	Iterator iter=GlobalFrontier.getAreas().iterator();
	while (iter.hasNext()) {
	    Area a = (Area)iter.next();
	    if(a.getLevel().getName().equals(currlevel))
		areaNames.add(a.getAreaname());
	}	
	// The wildcard is always the last item, so a level with no areas still offers "*".
	areaNames.add("*"); // wildcard
	
	return areaNames;
    }


    /**
     * Cancel button
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
	this.dispose();
    }

    /**
     * The combo boxes themselves, not their selected values, are handed to the hook before the
     * window is disposed.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
	hook.constrParamsButtonActionPerformed2(panel.jComboBoxes);
	hook.pack();
	this.dispose();
    }


    private JButton cancelButton;
    private JButton okButton;
}
