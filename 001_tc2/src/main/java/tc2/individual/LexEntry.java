/*
 * Persistent lexical entry that pairs a stem with a base form; toString joins them with a slash,
 * e.g. stem go and base form went print as go/went.
 */
package tc2.individual;

import tc2.PersistentByLongId;

public class LexEntry extends PersistentByLongId {

	private String stem;
	private String baseform;

	public String getStem() {
		return stem;
	}

	public void setStem(String stem) {
		this.stem = stem;
	}

	public String getBaseform() {
		return baseform;
	}
	
	public void setBaseform(String baseform) {
		this.baseform = baseform;
	}
	
	public String toString() {
		return stem + "/" + baseform;
	}
}
