/*
 * Groups global tags into a named set with a level count and per-level names, and keeps a static
 * cache of all sets keyed by id. updateValidTagsets must run with an open Hibernate session before
 * createGlobalTagSetFromId, which returns null until then or for an unknown id.
 */
package tc2.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import tc2.PersistentByLongId;

public class GlobalTagSet extends PersistentByLongId {

	/**
	 * Null until updateValidTagsets first runs; each call replaces it with a new map.
	 */
	private static Map<Long, GlobalTagSet> validTagsets;

	private String setName;
	private Set<GlobalTag> tagSet;
	/**
	 * Phrase sends this to JSON clients under the key gtlevels.
	 */
	private int levels;
	private List<String> levelNames;

	public String getSetName() {
		return setName;
	}

	public void setSetName(String setName) {
		this.setName = setName;
	}

	public Set<GlobalTag> getTagSet() {
		return tagSet;
	}

	public void setTagSet(Set<GlobalTag> tagSet) {
		this.tagSet = tagSet;
	}

	public int getLevels() {
		return levels;
	}

	public void setLevels(int levels) {
		this.levels = levels;
	}

	public List<String> getLevelNames() {
		return levelNames;
	}

	public void setLevelNames(List<String> levelNames) {
		this.levelNames = levelNames;
	}

	public static void updateValidTagsets(Session session) {
		Set<GlobalTagSet> tagsets = new HashSet<GlobalTagSet>(session.createCriteria(
				GlobalTagSet.class).list());

		// Rebuilt from scratch, so sets deleted from the table drop out of the cache.
		validTagsets = new HashMap<Long, GlobalTagSet>();
		for (GlobalTagSet gts : tagsets)
			validTagsets.put(gts.getId(), gts);
	}

	public static GlobalTagSet createGlobalTagSetFromId(Long id) {
		GlobalTagSet gtset = null;

		// Gives null either when the cache is unloaded or when the id is unknown.
		if (validTagsets != null && validTagsets.containsKey(id))
			gtset = validTagsets.get(id);

		return gtset;
	}
}
