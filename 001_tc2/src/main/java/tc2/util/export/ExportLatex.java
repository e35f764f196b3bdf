/*
 * Renders a phrase as a LaTeX tabular with one column per word. The rows are: the bolded phrase
 * spanning all columns, the latin forms, a nested tabular per word with its morphemes and glosses,
 * the POS tags, and the italic translation spanning all columns. Every piece of text passes
 * through escapeLatex before markup is wrapped around it. The construction string can be put in
 * front in small capitals.
 */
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
	
	/** LaTeX's special characters escaped, so that the text is printed as it is. */
	private static String escapeLatex(String text) {
		if(text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				// Backslash, tilde and caret become named commands, because putting a backslash
				// before them would form a different command. Other specials just get a backslash,
				// so 50%_a becomes 50\%\_a.
				case '\\': sb.append("\\textbackslash{}"); break;
				case '~': sb.append("\\textasciitilde{}"); break;
				case '^': sb.append("\\textasciicircum{}"); break;
				case '&': case '%': case '$': case '#': case '_': case '{': case '}': sb.append('\\').append(c); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The "@{ }" delimiter puts a single space between morpheme columns in place of LaTeX's normal
	 * column padding. A word with two morphemes gives the spec @{}l@{ }l@{}.
	 */
	private String doGlossing(Word word)
	{
		LatexTable table = new LatexTable(word.getMorphemeCount(),"@{ }");
		
		Vector<String> morphemeRow = new Vector<String>(word.getMorphemeCount());
		Vector<String> meaningGlossRow = new Vector<String>(word.getMorphemeCount());
		
		for(Morpheme morpheme : word.getMorphemes()) {
			morphemeRow.add(escapeLatex(morpheme.getMorpheme()));
			StringBuffer glossBuf = new StringBuffer(32);
			// The meaning is italic and is followed by a dot only when gloss tags follow. The tags
			// are then joined with dots and escaped after joining.
			if(morpheme.getMeaning() != null && morpheme.getMeaning().length() > 0) {
				glossBuf.append(LatexTable.italic(escapeLatex(morpheme.getMeaning())));
				if(!morpheme.getGloss().isEmpty()) {
					glossBuf.append(".");
				}
			}
			glossBuf.append(escapeLatex(TextUtil.join(morpheme.getGloss(), ".")));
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

		// Each word fills one cell in each of the three middle rows, so the rows stay aligned with
		// the header's column count.
		for(Word word : phrase.getWords()) {
			latinRow.add(escapeLatex(word.getLatin()));
			glossingRow.add(doGlossing(word));
			posRow.add(escapeLatex(word.getPOSTag()));
		}
		
		// The validity symbol is escaped, unlike in the HTML export, because it goes straight into
		// LaTeX source.
		table.addMulti(new StringBuilder().append(escapeLatex(phrase.getValidity().symbol)).append(LatexTable.bold(escapeLatex(phrase.getPhrase()))).toString(), phrase.getWordCount());
		table.addRow(latinRow);
		table.addRow(glossingRow);
		table.addRow(posRow);
		// `...' gives typeset opening and closing single quotes around the translation.
		table.addMulti(LatexTable.italic(String.format("`%s'", escapeLatex(phrase.getTranslation()))), phrase.getWordCount());
		
		if(showConstr) {
			// The \\ ends the line holding the construction before the table starts.
			return String.format("%s\\\\\n%s", LatexTable.smallCap(escapeLatex(phrase.getConstructionString())), table.toLatex());
		} else {
			return table.toLatex();
		}
	}
}
