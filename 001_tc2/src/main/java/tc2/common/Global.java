/*
 * Fixes how many construction levels a phrase's global tags can fill.
 */
package tc2.common;

public class Global {
	
	 public static final int CONSTRUCTION_LEVELS = 8;
}
