/*
 * Raised for an ISO 639-3 code with no matching language; the code is kept for callers.
 */
package tc2.common;

public class LanguageNotFoundException extends Exception {

	static final long serialVersionUID = 2008022100;

	private String alpha3;
	
	public LanguageNotFoundException(String alpha3) {
		super("Invalid ISO639-3 language code: " + alpha3);
		
		this.alpha3 = alpha3;
	}

	public String getAlpha3() {
		return alpha3;
	}

}
