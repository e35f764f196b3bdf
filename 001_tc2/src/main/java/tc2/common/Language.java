/*
 * Describes one language by its ISO 639 codes, its scope, its type, a canonical name and a map of
 * names, plus the member languages when it is a macrolanguage. Scope and type are enums that each
 * carry one character code, and the protected char accessors convert the enum to and from that
 * character. Most setters are protected, so instances are filled from within the package or
 * subclasses.
 */
package tc2.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Language {
	public static enum Scope {
		INDIVIDUAL('I'), MACROLANGUAGE('M'), SPECIAL('S');

		private char code;

		private Scope(char code) {
			this.code = code;
		}
		
		/**
		 * Private, but Language can still call it because nested members share access.
		 */
		private char getCode() { 
			return code; 
		}
	}
	
	public static enum Type {
		ANCIENT('A'), CONSTRUCTED('C'), EXTINCT('E'), HISTORICAL('H'), 
		LIVING('L'), SPECIAL('S');

		private char code;

		private Type(char code) {
			this.code = code;
		}
		
		private char getCode() { 
			return code; 
		}
	}
	
	private String alpha3;
	private String part2b;
	private String part2t;
	private String part1;
	/**
	 * These defaults stay in place when setScopeChar or setTypeChar finds no matching code.
	 */
	private Scope scope = Scope.INDIVIDUAL;
	private Type type = Type.LIVING;
	private String cannonName;
	
	/**
	 * getInvertedCannonName uses cannonName as the key into this map.
	 */
	private Map<String, String> names = new HashMap<String, String>();
	private Set<Language> languagesInMacro = new HashSet<Language>();
	
	protected Language() {
		
	}
	
	public String getAlpha3() {
		return alpha3;
	}

	protected void setAlpha3(String alpha3) {
		this.alpha3 = alpha3;
	}

	public String getPart2b() {
		return part2b;
	}

	protected void setPart2b(String part2b) {
		this.part2b = part2b;
	}

	public String getPart2t() {
		return part2t;
	}

	public void setPart2t(String part2t) {
		this.part2t = part2t;
	}

	public String getPart1() {
		return part1;
	}

	protected void setPart1(String part1) {
		this.part1 = part1;
	}

	public Scope getScope() {
		return scope;
	}

	protected void setScope(Scope scope) {
		this.scope = scope;
	}

	protected char getScopeChar() {
		return scope.getCode();
	}
	
	/**
	 * Linear search over the three scopes. An unknown character leaves the current scope as it
	 * was; for example, 'X' keeps INDIVIDUAL on a fresh instance.
	 */
	protected void setScopeChar(char scopeChar) {
		for (Scope scope : Scope.values())
			if (scope.getCode() == scopeChar) {
				this.scope = scope;
				break;
			}
	}
	
	public Type getType() {
		return type;
	}

	protected void setType(Type type) {
		this.type = type;
	}
	
	protected char getTypeChar() {
		return type.getCode();
	}
	
	/**
	 * Same search as setScopeChar, here over the six types; no match keeps the previous type.
	 */
	protected void setTypeChar(char typeChar) {
		for (Type type : Type.values())
			if (type.getCode() == typeChar) {
				this.type = type;
				break;
			}
	}

	public String getCannonName() {
		return cannonName;
	}

	protected void setCannonName(String cannonName) {
		this.cannonName = cannonName;
	}

	/**
	 * Returns null when no entry is keyed by the canonical name.
	 */
	public String getInvertedCannonName() {
		return names.get(cannonName);
	}
	
	public Map<String, String> getNames() {
		return names;
	}

	protected void setNames(Map<String, String> names) {
		this.names = names;
	}

	public Set<Language> getLanguagesInMacro() {
		return languagesInMacro;
	}

	protected void setLanguagesInMacro(Set<Language> languagesInMacro) {
		this.languagesInMacro = languagesInMacro;
	}

	public String toString() {
		return cannonName;
	}
}
