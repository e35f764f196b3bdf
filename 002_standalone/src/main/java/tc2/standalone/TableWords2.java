package tc2.standalone;

import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import tc2.individual.Phrase;
import tc2.individual.Word;

class TableWords2 extends JPanel {

	public TableWords2(Phrase phrase) {
		JPanel panel = new JPanel();
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);

		GroupLayout.SequentialGroup hGroup = null;
		GroupLayout.SequentialGroup vGroup = null;		


		// sentence
		List words = phrase.getWords();
		
		hGroup = layout.createSequentialGroup();
		vGroup = layout.createSequentialGroup();
		
		// one column per word: Latin text above its part-of-speech tag
		GroupLayout.SequentialGroup[] sg = new GroupLayout.SequentialGroup[words.size()];
		
		for (int i=0; i<words.size(); i++) {
			Word word = (Word) words.get(i);
			
			System.out.println("ADD WORD " + word);
							
			JLabel label = new JLabel(word.getPOS().getTag());
			JLabel label2 = new JLabel(word.getLatin());

			hGroup.addComponent(label2);
			vGroup.addComponent(label);

			// GroupLayout needs every label in both axes; this vertical run puts the word's Latin
			// above its tag.
			sg[i] = layout.createSequentialGroup();
			sg[i].addComponent(label2);
			sg[i].addComponent(label);
		}
		
		// Horizontally the Latin labels and the tags form two separate left-to-right runs, with
		// vGroup holding the tags here, so a tag's x-position depends only on the widths of
		// earlier tags.
		layout.setHorizontalGroup(layout
				.createParallelGroup()
				.addGroup(hGroup)
				.addGroup(vGroup));
		
		GroupLayout.ParallelGroup pg = layout.createParallelGroup();
		
		for (GroupLayout.SequentialGroup xx : sg) {
			pg.addGroup(xx);
		}
		
		layout.setVerticalGroup(pg);		

		add(panel);
	}
}
