/*
 * Renders a phrase as interlinear HTML. It first emits a header table holding the phrase and its
 * translation. It then emits one or more tables, each with rows for the words, the morphemes, the
 * glosses and the POS tags. Words are packed left to right while a running character-width
 * estimate is summed. When adding a word would push the sum past maxWidth, the words collected so
 * far are flushed as a table, and the current word starts the next one. The author line, if there
 * is one, goes under the last table. The construction string can be put in front of everything.
 */
package tc2.util.export;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import tc2.common.GlossTag;
import tc2.individual.Morpheme;
import tc2.individual.Phrase;
import tc2.individual.Word;

public class ExportHTML {
	/**
	 * The limit is static, so setMaxWidth changes it for every exporter instance at once.
	 */
	private static int maxWidth = 120;
	private boolean showConstr;
	private String author;
	
	public ExportHTML() {
		this(true, "");
	}
	
	public ExportHTML(boolean showConstr, String author) {
		this.showConstr = showConstr;
		this.author = author;
	}
	
	public String exportPhrase(Phrase phrase) {
		return exportPhrase(phrase, null);
	}
	
	public static int getMaxWidth() {
		return maxWidth;
	}
	
	public static void setMaxWidth(int newMaxWidth) {
		maxWidth = newMaxWidth;
	}
	
	/**
	 * A url that is not null and not empty wraps the bolded phrase in a link that opens in a new
	 * window.
	 */
	public String exportPhrase(Phrase phrase, String url) {
		String out = "";
		
		// Phrase header (phrase and translation)
		HTMLTable headerTable = new HTMLTable(phrase.getWordCount(), null);
		
		Collection<Object[]> row;
		Object[] rowobj;
		int colSpan = 1;
		
		// validity and main phrase
		row = new Vector<Object[]>();
		rowobj = new Object[2];
		rowobj[0] = phrase.getValidity().symbol + HTMLTable.bold(escapeHtml(phrase.getPhrase()));
		if(url != null && url.length() > 0) {
			rowobj[0] = "<a href='" + escapeHtml(url) + "' target='_blank'>" + rowobj[0] + "</a>";
		}
		rowobj[1] = colSpan;
		row.add(rowobj);
		headerTable.addRow(row);
		
		row = new Vector<Object[]>();
		rowobj = new Object[2];
		String translation = phrase.getTranslation();
		// The translation row is added only when there is text, so the header can end up with a
		// single row.
		if(translation != null && translation.length() > 0) {
			rowobj[0] = HTMLTable.italic(String.format("“%s”", escapeHtml(phrase.getTranslation())));
			rowobj[1] = colSpan;
			row.add(rowobj);
			headerTable.addRow(row);
		}
		
		out = headerTable.toHTML();
		
		// Actual phrase table
		
		HTMLTable table = new HTMLTable(phrase.getWordCount(), null);
		
		Vector<Object[]> latinRow = new Vector<Object[]>();
		Vector<Object[]> glossMorphRow = new Vector<Object[]>();
		Vector<Object[]> glossTagRow = new Vector<Object[]>();
		Vector<Object[]> posRow = new Vector<Object[]>();

		int segcount = 0;
		List<Word> words = phrase.getWords();

		int count = 0, width = 0;
		
		// Each word takes one latin cell and one POS cell, each spanning its morpheme count. It
		// also takes one morpheme cell and one gloss cell per morpheme, so the four rows stay
		// aligned column for column.
		for(Iterator<Word> it = words.iterator(); it.hasNext();)
		{
			Object[] rowobjPos = new Object[2], rowobjGloss = new Object[2], rowobjTag = new Object[2], rowobjLatin = new Object[2];
			
			Word word = it.next();
			int wWidth = 0;
			
			rowobjLatin[0] = escapeHtml(word.getLatin());
			rowobjLatin[1] = word.getMorphemeCount();
			// Widths are character counts plus one for spacing. For example, "abc" counts 4 and
			// the POS tag "N" counts 2.
			wWidth = Math.max(wWidth, word.getLatin().length()+ 1);
			
			rowobjPos[0] = "<span title='" + escapeHtml(word.getPOSDesc()) + "'>" + escapeHtml(word.getPOSTag()) + "</span>";
			rowobjPos[1] = word.getMorphemeCount();
			wWidth = Math.max(wWidth, word.getPOSTag().length() + 1);
			int width2 = 0;
			segcount += word.getMorphemeCount();
			// one morpheme cell and one gloss cell per morpheme, under the word's colspan
			Vector<Object[]> wordGlosses = new Vector<Object[]>(), wordTags = new Vector<Object[]>();
			
			for(Morpheme seg : word.getMorphemes()) {
				// A morpheme's column width is the larger of its form length + 1 and its gloss
				// text length + 1.
				int wWidth2 = 0;
				rowobjGloss = new Object[2];
				rowobjTag = new Object[2];
				wordGlosses.add(rowobjGloss);
				wordTags.add(rowobjTag);
				
				rowobjGloss[0] = escapeHtml(seg.getMorpheme());
				rowobjGloss[1] = 1;
				wWidth2 = Math.max(wWidth2, seg.getMorpheme().length()+1);
				
				int wGlossTag = 0;
				StringBuffer glossBuf = new StringBuffer(32);
				
				// The gloss text is the meaning in italics, a dot if tags follow, and then the
				// tags joined by dots. For example, meaning "dog" with tags PL and SG counts
				// 3+1+2+1+2 = 9, so the column counts 10.
				if(seg.getMeaning() != null && !seg.getMeaning().isEmpty()) {
					glossBuf.append(HTMLTable.italic(escapeHtml(seg.getMeaning())));
					wGlossTag += seg.getMeaning().length();
					
					if(!seg.getGloss().isEmpty()) {
						glossBuf.append(".");
						wGlossTag++;
					}
				}
				ListIterator<GlossTag> li = seg.getGloss().listIterator();
				while(li.hasNext()) {
					GlossTag t = li.next();
					glossBuf.append("<span title='" + escapeHtml(t.getDescription()) + "'>" + escapeHtml(t.getTag()) + "</span>");
					wGlossTag += t.getTag().length();
					if(li.hasNext()) {
						glossBuf.append(".");
						wGlossTag++;
					}
				}
				rowobjTag[0] = glossBuf.toString();

				rowobjTag[1] = 1;
				wWidth2 = Math.max(wWidth2,wGlossTag+1);
				width2 += wWidth2;
			}
			// A word's width is the larger of its latin/POS width and the sum of its morpheme
			// columns. For example, columns of 7 and 2 give 9, which beats "abc" at 4.
			wWidth = Math.max(wWidth, width2);
			width += wWidth;
			count++;
			// The flush happens before the current word is added, so the word that overflows
			// always goes to the next table. If the very first word is wider than maxWidth, the
			// flushed table has no cells.
			if(width > maxWidth ) {
				out += "<br>";
				
				table.addRow(latinRow);
				table.addRow(glossMorphRow);
				table.addRow(glossTagRow);
				table.addRow(posRow);
				table.addRow(new Vector<Object[]>());
				
				out += table.toHTML();
				latinRow = new Vector<Object[]>();
				glossMorphRow = new Vector<Object[]>();
				glossTagRow = new Vector<Object[]>();
				posRow = new Vector<Object[]>();
				
				table = new HTMLTable(phrase.getWordCount(), null);
				count = 0;
				// the current word opens the new table
				segcount = word.getMorphemeCount();
				// The new running width starts from this word alone, so the next overflow check
				// counts from here.
				width = wWidth;
			}
			
			latinRow.add(rowobjLatin);
			glossMorphRow.addAll(wordGlosses);
			glossTagRow.addAll(wordTags);
			posRow.add(rowobjPos);

			// The last word closes the final table. This branch runs only inside the loop, so a
			// phrase with no words produces just the header.
			if( !it.hasNext() ){
				table.addRow(latinRow);
				table.addRow(glossMorphRow);
				table.addRow(glossTagRow);
				table.addRow(posRow);
				table.addRow(new Vector<Object[]>());
				if(author != null && author.length() > 0) {
					row = new Vector<Object[]>();
					rowobj = new Object[3];
					rowobj[0] = HTMLTable.fontSize(escapeHtml(author), -2);
					// segcount counts the morphemes in the final table only, because it is reset
					// at each flush. This lets the right-aligned author cell span that table's
					// full width.
					rowobj[1] = segcount;
					Map<String,String> alignAttrs = new HashMap<String, String>();
					rowobj[2] = alignAttrs;
					alignAttrs.put("align", "right");
					row.add(rowobj);
					// The empty row added here and the one above leave space between the POS row
					// and the author line.
					table.addRow(new Vector<Object[]>());
					table.addRow(row);
				}
				
				out += "<br>";
				out += table.toHTML();
			}		
		}
		
		// HTMLTable.smallCap returns its text unchanged, so the construction string appears as
		// escaped plain text.
		if(showConstr) {
			return String.format("%s\n<br>%s", HTMLTable.smallCap(escapeHtml(phrase.getConstructionString())), out);
		} else {
			return out;
		}
	}
	
	/**
	 * Returns null for null input. Both quote characters are escaped because values are placed
	 * inside single-quoted attributes such as title and href. For example, a<b'c becomes
	 * a&lt;b&#39;c.
	 */
	private static String escapeHtml(String text) {
		if(text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Wraps a single phrase in a full HTML 4.01 page declared as UTF-8.
	 */
	public String exportPhraseWithHeaders(Phrase phrase) {
		return exportHTMLHeader() + exportPhrase(phrase) + exportHTMLFooter();
	}
	
	public String exportHTMLHeader() {
		return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
			"<html>\n" +
			"<head>\n" +
			"<title>Phrases exported from Typecraft</title>\n" +
			"<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">\n" +
			"</head>\n" +
			"<body>\n";

	}
	
	public String exportHTMLFooter() {
		return "</body></html>";
	}
}
