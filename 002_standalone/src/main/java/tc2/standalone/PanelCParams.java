/*
 * Builds a form with one labelled combo box per level of a global tag set. Each box lists that
 * level's tags and preselects the one the hooked phrase already uses. The GroupLayout puts the
 * labels in a right-aligned column and the boxes in a left-aligned one, pairs each label with its
 * box in one row, and links all boxes to one width. jComboBoxes holds the boxes in level order, so
 * index i is level i.
 */
package tc2.standalone;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.hibernate.Session;

import tc2.common.GlobalTag;
import tc2.common.GlobalTagSet;

public class PanelCParams extends JPanel {
    private List<JLabel> jLabels = new ArrayList();
    public List<JComboBox> jComboBoxes = new ArrayList();
    private GlobalTagSet tagset;
    private Session session;
    private GuiPhrase hook;
    
    PanelCParams(GlobalTagSet tagset, Session session, GuiPhrase hook) {
        this.tagset = tagset;
        this.session = session;
        this.hook = hook;
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        GroupLayout.ParallelGroup p1 = layout.createParallelGroup(GroupLayout.Alignment.TRAILING);
        GroupLayout.ParallelGroup p2 = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup v = layout.createSequentialGroup();
        for(int i=0; i<tagset.getLevels(); i++) {
            JLabel lb = new JLabel(tagset.getLevelNames().get(i));
            JComboBox cb = new JComboBox(tagModel(i));
            p1.addComponent(lb);
            p2.addComponent(cb, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
            v.addGroup(layout.createParallelGroup()
                    .addComponent(lb).addComponent(cb, 
                    GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
            jLabels.add(lb);
            jComboBoxes.add(cb);
        }
        Component[] p2array = new Component[jComboBoxes.size()];
        int k = 0;
        for(JComboBox c: jComboBoxes)
            p2array[k++] = c;
        layout.linkSize(SwingConstants.HORIZONTAL, p2array);
        layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(p1).addGroup(p2));
        layout.setVerticalGroup(v);
    }
    
    private DefaultComboBoxModel tagModel(int level) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // The leading empty string stands for no tag. As the first element added, it stays
        // selected unless a tag matches one of the phrase's constructions. When several tags
        // match, the last one in name order wins.
        model.addElement("");
        List<GlobalTag> tags = session.createQuery("select gt from GlobalTagSet gts left join gts.tagSet gt " +
                "where gts.id = :gtsId and level=:level order by gt.level, gt.name")
                .setParameter("gtsId", tagset.getId())
                .setParameter("level", level)
                .list();
        for(GlobalTag tag: tags) {
            model.addElement(tag);
            if(hook.phrase.getConstructions().contains(tag))
                model.setSelectedItem(tag);
        }
        return model;
    }
}
