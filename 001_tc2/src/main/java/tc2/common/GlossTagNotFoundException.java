/*
 * Signals a gloss tag string that matched no known tag, and keeps that string for callers.
 */
package tc2.common;

public class GlossTagNotFoundException extends Exception {

	static final long serialVersionUID = 2008022100;

	private String tag;
	
	public GlossTagNotFoundException(String tag) {
		super("Invalid glossing tag: " + tag);

		this.tag = tag;
	}

	public String getGlossTag() {
		return tag;
	}
	
}
