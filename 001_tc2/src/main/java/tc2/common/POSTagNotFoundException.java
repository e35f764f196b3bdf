/*
 * Signals an unknown part-of-speech tag string and keeps that string for the caller.
 */
package tc2.common;

public class POSTagNotFoundException extends Exception {

	static final long serialVersionUID = 2008022100;

	private String tag;
	
	public POSTagNotFoundException(String tag) {
		super("Invalid POS tag: " + tag);
		
		this.tag = tag;
	}

	public String getPOSTag() {
		return tag;
	}
	
}
