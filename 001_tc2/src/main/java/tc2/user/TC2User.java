/*
 * A user held as a plain bean: id, login name, display name, the TC2Group set it belongs to and a
 * map of option values by option name.
 */
package tc2.user;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A user with the groups it belongs to and its options by name.
 */
public class TC2User {

	private Integer id;
	private String username;
	private String displayName;
	/**
	 * Both collections start empty rather than null, so a new user can take groups and options
	 * before it is saved.
	 */
	private Set<TC2Group> groups = new HashSet<TC2Group>();
	private Map<String, String> options = new HashMap<String, String>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Set<TC2Group> getGroups() {
		return groups;
	}

	public void setGroups(Set<TC2Group> groups) {
		this.groups = groups;
	}

	public Map<String, String> getOptions() {
		return options;
	}

	public void setOptions(Map<String, String> options) {
		this.options = options;
	}
}
