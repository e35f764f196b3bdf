/*
 * Checked exception for server and network failures, with an optional cause given as an Exception
 * or an Error.
 */
package tc2.standalone;

public class SimpleServerException extends Exception {

    public SimpleServerException(String message) {
        super(message);
    }

    public SimpleServerException(String message, Exception e) {
        super(message, e);
    }

    public SimpleServerException(String message, Error e) {
        super(message, e);
    }

}
