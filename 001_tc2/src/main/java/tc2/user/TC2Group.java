/*
 * A user group held as a plain bean with an id, a name, an owning TC2User and a member set;
 * toString returns the name.
 */
package tc2.user;

import java.util.HashSet;
import java.util.Set;

/**
 * A group of users with an assigned id, a name and an owner.
 */
public class TC2Group {

	private Integer id;
	private String groupname;
	private TC2User owner;
	/**
	 * Starts as an empty set, so members can be added to a new group straight away.
	 */
	private Set<TC2User> members = new HashSet<TC2User>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public TC2User getOwner() {
		return owner;
	}

	public void setOwner(TC2User owner) {
		this.owner = owner;
	}

	public Set<TC2User> getMembers() {
		return members;
	}

	public void setMembers(Set<TC2User> members) {
		this.members = members;
	}

	public String toString() {
		return groupname;
	}
}
