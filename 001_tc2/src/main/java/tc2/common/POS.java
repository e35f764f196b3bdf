package tc2.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * A part-of-speech tag with its description. Tags are found by their text in a static cache that
 * updateValidTags fills.
 */
public class POS {

	private static Map<String, POS> validTags;

	private Long id;
	private String tag;
	private String description;

	public POS() {
	}

	public POS(String tag, String description) {
		this.tag = tag;
		this.description = description;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String toString() {
		return tag;
	}

	/**
	 * Replaces the whole cache with every stored tag.
	 */
	public static void updateValidTags(Session session) {
		Map<String, POS> tags = new HashMap<String, POS>();
		for (POS t : (List<POS>) session.createCriteria(POS.class).list())
			tags.put(t.getTag(), t);
		validTags = tags;
	}

	/**
	 * Returns null when the tag is unknown or the cache was never loaded.
	 */
	public static POS createPOSFromTag(String tag) {
		return validTags == null ? null : validTags.get(tag);
	}
}
