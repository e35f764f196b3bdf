/*
 * Collects rows for a LaTeX tabular and writes them out with a column spec fixed at construction.
 * Each row is a collection that is joined with & and ended with \\.
 */
package tc2.util.export;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import tc2.util.TextUtil;

class LatexTable {
	private Vector<Collection> rows;
	private String alignSpec;
	
	/**
	 * The column spec drops the outer padding with @{} at both ends. For example, 3 columns with
	 * delimiter "@{ }" give @{}l@{ }l@{ }l@{}, and a null delimiter gives @{}lll@{}.
	 */
	public LatexTable(int colCount, String delim) {
		rows = new Vector<Collection>();
		StringBuffer buf = new StringBuffer(64);
		buf.append("@{}");
		for(int i=0; i<colCount; i++) {
			if(i>0 && delim != null) {
				buf.append(delim);
			}
			buf.append("l");
		}
		buf.append("@{}");
		alignSpec = buf.toString();
	}
	
	public void addRow(Collection row) {
		rows.add(row);
	}
	public static String getMulti(String multi, int span) {
		// A multicolumn cell uses the same @{}l@{} form, so spanning text lines up with the left
		// edge of the table.
		return String.format("\\multicolumn{%d}{@{}l@{}}{%s}", span, multi);
	}
	public void addMulti(String multi, int span) {
		Vector<String> newRow = new Vector<String>(1);
		newRow.add(getMulti(multi, span));
		rows.add(newRow);
	}
	
	public static String italic(String text) {
		return String.format("\\textit{%s}", text);
	}
	public static String bold(String text) {
		return String.format("\\textbf{%s}", text);
	}
	public static String smallCap(String text) {
		return String.format("\\textsc{%s}", text);
	}
	
	public String toLatex() {
		StringBuffer buf = new StringBuffer(256);
		buf.append("\\begin{tabular}{");
		buf.append(alignSpec);
		buf.append("}\n");
		for(Iterator<Collection> it = rows.iterator(); it.hasNext();) {
			// Each row ends with \\, including the last one before \end{tabular}.
			buf.append(TextUtil.join(it.next(), "&"));
			buf.append("\\\\\n");
		}
		buf.append("\\end{tabular}\n");
		return buf.toString();
	}
	
	@Override
	public String toString() {
		return this.toLatex();
	}
}
