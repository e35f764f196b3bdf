/*
 * Decides whether a user may read or write a text or a phrase. Both public overloads pass into one
 * private check, and a phrase is judged by the text it belongs to.
 */
package tc2.user;

import java.util.Iterator;
import java.util.Set;

import tc2.individual.Phrase;
import tc2.individual.Text;

public class PermissionManager {
	public PermissionManager() {
		
	}
	public boolean hasPermission(Permission perm, TC2User user, Phrase phrase) {
		return hasPermission(perm, user, (Object)phrase);
	}
	public boolean hasPermission(Permission perm, TC2User user, Text text) {
		return hasPermission(perm, user, (Object)text);
	}
	private boolean hasPermission(Permission perm, TC2User user, Object token) {
		boolean hasPerm = false;
		Set<TC2Group> groups = user.getGroups();
		// Members of group 3 have every permission
		for(TC2Group group : groups) {
			if(group.getId() == 3) {
				return true;
			}
		}
		if(token instanceof Text) {
			Text text = (Text)token;
			if(perm == Permission.read) {
				hasPerm = true;
			}
			else if(perm == Permission.write) {
				// A user who is not in group 3 can write only when they own the text or belong to
				// its group. The newtext permission stays false for such users.
				if(text.getOwner().equals(user) || groups.contains(text.getGroup())) {
					hasPerm = true;
				}
			}
		}
		else if(token instanceof Phrase) {
			return hasPermission(perm, user, ((Phrase)token).getText());
		}
		return hasPerm;
	}
}
