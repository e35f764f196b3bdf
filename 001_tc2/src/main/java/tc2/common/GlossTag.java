package tc2.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * A gloss tag with its description. Tags are found by their text in a static cache that
 * updateValidTags fills.
 */
public class GlossTag {

	private static Map<String, GlossTag> validTags;

	private Long id;
	private String tag;
	private String description;

	public GlossTag() {
	}

	public GlossTag(String tag, String description) {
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
		Map<String, GlossTag> tags = new HashMap<String, GlossTag>();
		for (GlossTag t : (List<GlossTag>) session.createCriteria(GlossTag.class).list())
			tags.put(t.getTag(), t);
		validTags = tags;
	}

	/**
	 * Returns null when the tag is unknown or the cache was never loaded.
	 */
	public static GlossTag createGlossTagFromTag(String tag) {
		return validTags == null ? null : validTags.get(tag);
	}
}
