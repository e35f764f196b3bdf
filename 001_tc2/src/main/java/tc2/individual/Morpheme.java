/*
 * Represents one morpheme of a word: its text, an optional meaning and an ordered list of gloss
 * tags. It converts to and from JSON, where the glosses travel as one dot-joined string, and to
 * and from XML, where each gloss is its own element looked up in the database. The parent Word is
 * assigned only through the protected setter.
 */
package tc2.individual;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Branch;
import org.dom4j.Element;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.simple.JSONObject;

import tc2.PersistentByLongId;
import tc2.common.GlossTag;
import tc2.common.GlossTagNotFoundException;
import tc2.util.TextUtil;

public class Morpheme extends PersistentByLongId {

	private List<GlossTag> gloss;
	private String meaning;
	private String morpheme;

	private Word word; // parent bi-directional relation

	public Morpheme() {
		gloss = new LinkedList<GlossTag>();
	}

	/**
	 * Copies the text, the meaning and a new list holding the same GlossTag objects. The parent
	 * word is not copied, so the copy starts without a word.
	 */
	public Morpheme(Morpheme mor) {
		meaning = mor.meaning;
		morpheme = mor.morpheme;
		gloss = new LinkedList<GlossTag>(mor.gloss);
	}

	public String getMeaning() {
		return meaning;
	}

	public void setMeaning(String meaning) {
		this.meaning = meaning;
	}

	public String getMorpheme() {
		return morpheme;
	}

	public void setMorpheme(String morpheme) {
		this.morpheme = morpheme;
	}

	public List<GlossTag> getGloss() {
		return gloss;
	}

	public void setGloss(List<GlossTag> gloss) {
		this.gloss = gloss;
	}

	public Word getWord() {
		return word;
	}

	protected void setWord(Word word) {
		this.word = word;
	}

	public JSONObject toJSONObject() {
		JSONObject jsonMorpheme = new JSONObject();

			jsonMorpheme.put("id", getId());
			jsonMorpheme.put("morph", getMorpheme());
			jsonMorpheme.put("meaning", getMeaning());
			jsonMorpheme.put("gloss", TextUtil.join(getGloss(), "."));

		return jsonMorpheme;
	}

	public void setFromJSONObject(JSONObject jsonMorpheme) throws GlossTagNotFoundException {
		setMorpheme((String) jsonMorpheme.get("morph"));
		setMeaning((String) jsonMorpheme.get("meaning"));
		String glossStr = (String) jsonMorpheme.get("gloss");

		// The list is cleared before parsing, so an unknown tag part-way through leaves only the
		// tags that came before it.
		gloss.clear();
		if (glossStr != null && glossStr.length() > 0) {
			// The string is split on literal dots, e.g. PL.GEN is looked up as PL and then GEN,
			// and the tags are kept in that order.
			String[] glossTagsStr = glossStr.split("\\.");

			for (String s : glossTagsStr) {
				GlossTag gt = GlossTag.createGlossTagFromTag(s);
				if (gt == null)
					throw new GlossTagNotFoundException(s);

				gloss.add(gt);
			}
		}
	}

	public Element toXML(Branch mother) {
		Element elMorpheme = mother.addElement("morpheme");

			elMorpheme.addAttribute("id", "" + getId());
			elMorpheme.addAttribute("text", getMorpheme());
			// An empty or null meaning is left out, and setFromXML then reads the absent attribute
			// back as null.
			if (meaning != null && meaning.length() > 0)
				elMorpheme.addAttribute("meaning", getMeaning());

			for (GlossTag gt: gloss)
				elMorpheme.addElement("gloss").addText(gt.getTag());

		return elMorpheme;
	}

	public void setFromXML(Session s, Element elMorpheme)  throws GlossTagNotFoundException {
		setMorpheme(elMorpheme.attributeValue("text"));
		setMeaning(elMorpheme.attributeValue("meaning"));

		gloss.clear();
		// Unlike the JSON path, each gloss element is resolved with a session query on the tag
		// column, not through createGlossTagFromTag.
		for (Object elGloss: elMorpheme.selectNodes("gloss")) {
			String glossStr = ((Element) elGloss).getText();

			if (glossStr != null) {
				GlossTag gt = (GlossTag) s
						.createCriteria(GlossTag.class)
						.add(Restrictions.eq("tag", glossStr)).setMaxResults(1)
						.uniqueResult();
				if (gt == null)
					throw new GlossTagNotFoundException(glossStr);

				gloss.add(gt);
			}
		}
	}

	public String toString() {
		String res = "";

		for (GlossTag t : gloss)
			res += t + ".";

		// Every tag is followed by a dot before the meaning, e.g. morpheme ler with one tag
		// printing as PL and meaning plural gives ler: PL.plural.
		res = morpheme + ": " + res + meaning;

		return res;
	}
}
