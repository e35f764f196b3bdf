/*
 * Builds the path sess_<id> under a session directory, /var/lib/php5 by default, and reads at most
 * 2000 characters from it into a buffer. Any exception while opening or reading is caught and
 * ignored, so the map stays empty.
 */
package tc2.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.Map;

public class PHPSession {
	private Map<String,Object> session;
	
	public PHPSession(String sessionId) {
		this(sessionId, "/var/lib/php5");
	}
	public PHPSession(String sessionId, String sessionPath) {
		String sessionFile = sessionPath + "/sess_" + sessionId;
		session = new HashMap<String, Object>();
		try (BufferedReader br = new BufferedReader(new FileReader(sessionFile))) {
			CharBuffer cb = CharBuffer.allocate(2000);
			br.read(cb);
			
		} catch(Exception e) {
		}
		
	}
}
