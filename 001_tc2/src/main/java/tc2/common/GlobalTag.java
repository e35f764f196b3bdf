/*
 * Models a named, levelled global tag stored through Hibernate, with a static cache of all tags
 * keyed by id. updateValidConstructions must run with an open session before
 * createConstructionFromId, which returns null until then. Phrase JSON input resolves tag ids
 * through this cache, and toJSONObject writes the id that such input later looks up.
 */
package tc2.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.json.simple.JSONObject;

import tc2.PersistentByLongId;

public class GlobalTag extends PersistentByLongId {

	private String name;
	private String description;

	private int level;

	/**
	 * Null until updateValidConstructions first runs; each call swaps in a new map.
	 */
	private static Map<Long, GlobalTag> validConstructions;

	public GlobalTag() {
	}

	public GlobalTag(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * The description is left out; only level, name and id are written.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonConstr = new JSONObject();
			jsonConstr.put("level", getLevel());
			jsonConstr.put("name", getName());
			jsonConstr.put("id", getId());
		return jsonConstr;
	}

	public String toString() {
		return name;
	}

	public static void updateValidConstructions(Session session) {
		Set<GlobalTag> constructions = new HashSet<GlobalTag>(session.createCriteria(
				GlobalTag.class).list());

		// A new map is built and assigned on each call, so tags removed from the table also leave
		// the cache instead of lingering.
		validConstructions = new HashMap<Long, GlobalTag>();
		for (GlobalTag c : constructions)
			validConstructions.put(c.getId(), c);
	}

	public static GlobalTag createConstructionFromId(Long id) {
		GlobalTag construction = null;

		// Returns null both when the cache has never been loaded and when the id is not in it.
		if (validConstructions != null && validConstructions.containsKey(id))
			construction = validConstructions.get(id);

		return construction;
	}
}
