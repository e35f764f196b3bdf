package tc2.util.export;

import java.util.Vector;

import tc2.individual.Morpheme;
import tc2.individual.Phrase;
import tc2.individual.Word;
import tc2.util.TextUtil;

public class ExportLatex {

	private boolean showConstr;
	private String author;
	
	public ExportLatex() {
		this(true, "");
	}
	
	public ExportLatex(boolean showConstr, String author) {
		this.showConstr = showConstr;
		this.author = author;
	}
	
	private String doGlossing(Word word)
	{
		LatexTable table = new LatexTable(word.getMorphemeCount(),"@{ }");
		
		Vector<String> morphemeRow = new Vector<String>(word.getMorphemeCount());
		Vector<String> meaningGlossRow = new Vector<String>(word.getMorphemeCount());
		
		for(Morpheme morpheme : word.getMorphemes()) {
			morphemeRow.add(morpheme.getMorpheme());
			StringBuffer glossBuf = new StringBuffer(32);
			if(morpheme.getMeaning() != null && morpheme.getMeaning().length() > 0) {
				glossBuf.append(LatexTable.italic(morpheme.getMeaning()));
				if(!morpheme.getGloss().isEmpty()) {
					glossBuf.append(".");
				}
			}
			glossBuf.append(TextUtil.join(morpheme.getGloss(), "."));
			meaningGlossRow.add(glossBuf.toString());
		}
		table.addRow(morphemeRow);
		table.addRow(meaningGlossRow);
		return table.toLatex();
	}
	
	public String exportPhrase(Phrase phrase) {
		LatexTable table = new LatexTable(phrase.getWordCount(), null);
		
		Vector<String> latinRow = new Vector<String>(phrase.getWordCount());
		Vector<String> glossingRow = new Vector<String>(phrase.getWordCount());
		Vector<String> posRow = new Vector<String>(phrase.getWordCount());

		for(Word word : phrase.getWords()) {
			latinRow.add(word.getLatin());
			glossingRow.add(doGlossing(word));
			posRow.add(word.getPOSTag());
		}
		
		table.addMulti(new StringBuilder().append(phrase.getValidity().symbol).append(LatexTable.bold(phrase.getPhrase())).toString(), phrase.getWordCount());
		table.addRow(latinRow);
		table.addRow(glossingRow);
		table.addRow(posRow);
		table.addMulti(LatexTable.italic(String.format("`%s'", phrase.getTranslation())), phrase.getWordCount());
		
		if(showConstr) {
			return String.format("%s\\\\\n%s", LatexTable.smallCap(phrase.getConstructionString()), table.toLatex());
		} else {
			return table.toLatex();
		}
	}
}
