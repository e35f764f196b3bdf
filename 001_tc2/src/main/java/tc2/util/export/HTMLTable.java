/*
 * Collects rows of cells and writes them out as a borderless HTML table.
 */
package tc2.util.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tc2.util.TextUtil;

class HTMLTable {
	private Vector<Collection<Object[]>> rows;

	/**
	 * Only the row list is set up here. The column count and alignment do not affect the output.
	 */
	public HTMLTable(int colCount, String align) {
		rows = new Vector<Collection<Object[]>>();
	}
	
	// row should be a collection of object arrays where array[0] is the
	// value, array[1] is the colspan value and the optional array[2] is
	// a map of extra cell attributes
	public void addRow(Collection<Object[]> row) {
		rows.add(row);
	}
	
	
	public static String italic(String text) {
		return String.format("<span style=\"font-style: italic\">%s</span>", text);
	}
	public static String bold(String text) {
		return String.format("<span style=\"font-weight: bold\">%s</span>", text);
	}
	public static String smallCap(String text) {
		return String.format("%s", text);
	}
	public static String fontSize(String text, int size) {
		return String.format("<font size=\"%d\">%s</font>", size, text);
	}
	
	/**
	 * Each cell gets a trailing &nbsp;, which keeps empty cells from collapsing. Rows are written
	 * in the order they were added.
	 */
	public String toHTML() {
		StringBuffer buf = new StringBuffer(256);
		buf.append("<table border=\"0\" cellspacing=\"3\" cellpadding=\"0\">\n");
		for(Iterator<Collection<Object[]>> it = rows.iterator(); it.hasNext();) {
			buf.append("<tr>\n");
			for(Object[] col : it.next()) {
				String attr = "";
				// Extra attributes are written as key="value" pairs, separated by spaces, in the
				// map's iteration order. The values are not escaped here.
				if(col.length > 2) {
					Map<String,String> attrMap = (Map<String, String>)col[2];
					List<String> attrs = new ArrayList<String>();
					for(String key : attrMap.keySet()) {
						attrs.add(key + "=\"" + attrMap.get(key) + "\"");
					}
					attr = TextUtil.join(attrs, " ");
				}
				// col[1] must be an Integer. A colspan of 1 or less writes no colspan attribute,
				// so a word with zero morphemes still renders as one cell.
				if((Integer)col[1] > 1) {
					buf.append(String.format("<td colspan=\"%d\" " + attr + ">%s&nbsp;</td>\n", col[1], col[0]));
				} else {
					buf.append(String.format("<td " + attr + ">%s&nbsp;</td>\n", col[0]));
				}
			}
			buf.append("</tr>\n");
		}
		buf.append("</table>\n");
		return buf.toString();
	}
	
	@Override
	public String toString() {
		return this.toHTML();
	}
}
