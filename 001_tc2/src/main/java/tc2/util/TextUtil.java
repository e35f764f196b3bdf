package tc2.util;

import java.util.Collection;

public class TextUtil {

	/**
	 * Joins the elements' toString() with the separator between them; a null element is written
	 * as nothing.
	 */
	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first)
				sb.append(separator);
			if (item != null)
				sb.append(item);
			first = false;
		}
		return sb.toString();
	}
}
