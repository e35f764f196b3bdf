/*
 * Checked exception that carries only a message about an invalid construction.
 */
package tc2.common;

public class InvalidConstructionException extends Exception {

	static final long serialVersionUID = 2008022100;

	public InvalidConstructionException(String message) {
		super(message);
	}
}
