package tc2.standalone;

import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import tc2.individual.Phrase;
import tc2.individual.Word;

class PanelWordsPOS extends JPanel {

	public PanelWordsPOS(Phrase phrase) {
		JPanel panel = new JPanel();
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);

		GroupLayout.SequentialGroup hGroup = null;


		// sentence
		List words = phrase.getWords();
		
		hGroup = layout.createSequentialGroup();
		
		// one column per word: Latin text above its part-of-speech tag
		GroupLayout.SequentialGroup[] sg = new GroupLayout.SequentialGroup[words.size()];
		
		for (int i=0; i<words.size(); i++) {
			Word word = (Word) words.get(i);
			
			System.out.println("ADD WORD " + word);
							
			JLabel label = new JLabel(word.getPOS().getTag());
			JLabel label2 = new JLabel(word.getLatin());

			// the word's column: its Latin text and its tag share one horizontal position
			hGroup.addGroup(layout.createParallelGroup().addComponent(label2).addComponent(label));

			// GroupLayout needs every label in both axes; this vertical run puts the word's Latin
			// above its tag.
			sg[i] = layout.createSequentialGroup();
			sg[i].addComponent(label2);
			sg[i].addComponent(label);
		}
		
		// Horizontally the word columns run left to right.
		layout.setHorizontalGroup(hGroup);
		
		GroupLayout.ParallelGroup pg = layout.createParallelGroup();
		
		for (GroupLayout.SequentialGroup xx : sg) {
			pg.addGroup(xx);
		}
		
		layout.setVerticalGroup(pg);		

		add(panel);
	}
}
