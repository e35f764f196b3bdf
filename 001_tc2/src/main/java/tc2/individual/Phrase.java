/*
 * Models one example phrase within a text: the original string, a translation, a validity mark, an
 * ordered list of words with an optional word of interest, and a set of global tags from one tag
 * set that describe its construction. Data moves in and out as JSON and XML. JSON input resolves
 * tags and tag sets through the static caches in GlobalTag and GlobalTagSet, so those caches must
 * be loaded first, while XML input queries the Hibernate session directly. The language comes from
 * the parent text, which must be set before getLanguage or toJSONObject.
 */
package tc2.individual;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Branch;
import org.dom4j.Element;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import tc2.PersistentByLongId;
import tc2.common.Global;
import tc2.common.GlobalTag;
import tc2.common.GlobalTagSet;
import tc2.common.GlossTagNotFoundException;
import tc2.common.InvalidConstructionException;
import tc2.common.Language;
import tc2.common.POSTagNotFoundException;
import tc2.util.TextUtil;

public class Phrase extends PersistentByLongId {

	/**
	 * Each value carries a display symbol, but the string conversions in this class use the
	 * constant name, e.g. INVALID rather than *.
	 */
	public static enum Validity {
		VALID(""), INVALID("*"), UNKNOWN("?"), SPECIAL("#");

		public String symbol;

		private Validity(String symbol) {
			this.symbol = symbol;
		}
	}

	// Here follows the fields of the class:
	private String phrase;
	private String translation;
	private GlobalTagSet globalTagset;

	/** Global tags that make up the construction of the phrase,
	 * each one belonging to a level of the tag set.
	 */
	private Set<GlobalTag> constructions;
	
	/** A longer, more extended description for the 
	 * construction.
	 */
	private String constructionDescription;

	private List<Word> words;
	/**
	 * toJSONObject reports this as an index only when some element of words equals it.
	 */
	private Word wordOfInterest;
	private Validity validity = Validity.VALID;
	private String comment;
	private String notes;

	private Text text; // parent backreference

	public Phrase() {
		constructions = new HashSet<GlobalTag>();
		words = new LinkedList<Word>();
	}

	public String getPhrase() {
		return phrase;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	/**
	 * Delegates to the parent text, so it throws NullPointerException while text is unset.
	 */
	public Language getLanguage() {
		return text.getLanguage();
	}

	public GlobalTagSet getGlobalTagset() {
		return globalTagset;
	}

	public void setGlobalTagset(GlobalTagSet globalTagset) {
		this.globalTagset = globalTagset;
	}

	public Set<GlobalTag> getConstructions() {
		return constructions;
	}

	public void setConstructions(Set<GlobalTag> constructions) {
		this.constructions = constructions;
	}

	/**
	 * Puts each tag name at the slot given by its level, in a vector of CONSTRUCTION_LEVELS slots,
	 * then joins the slots with hyphens. Slots with no tag stay null. For example, tag A at level
	 * 0 and tag B at level 2 fill slots 0 and 2. A level outside 0 to 7 makes set throw
	 * ArrayIndexOutOfBoundsException, and when two tags share a level the one iterated last wins.
	 */
	public String getConstructionString() {
		Vector<String> constr = new Vector<String>();
		constr.setSize(Global.CONSTRUCTION_LEVELS);
	
		for (GlobalTag c : constructions)
			constr.set(c.getLevel(), c.getName());

		return TextUtil.join(constr, "-");
	}
	
	public String getConstructionDescription() {
		return constructionDescription;
	}

	public void setConstructionDescription(String constructionDescription) {
		this.constructionDescription = constructionDescription;
	}
	public List<Word> getWords() {
		return words;
	}

	public void setWords(List<Word> words) {
		this.words = words;
	}

	public Word getWordOfInterest() {
		return wordOfInterest;
	}

	public void setWordOfInterest(Word wordOfInterest) {
		this.wordOfInterest = wordOfInterest;
	}

	/**
	 * LinkedList.add always returns true, so every call sets this phrase as the word's parent.
	 */
	public boolean addWord(Word word) {
		boolean collChanged = words.add(word);

		if (collChanged)
			word.setPhrase(this);

		return collChanged;
	}

	public int getWordCount() {
		return words.size();
	}

	public Validity getValidity() {
		return validity;
	}

	public void setValidity(Validity validity) {
		this.validity = validity;
	}

	public String getValidityString() {
		return validity.toString();
	}

	/**
	 * Expects the enum constant name. valueOf throws IllegalArgumentException for any other
	 * string, symbols included, and NullPointerException for null.
	 */
	protected void setValidityString(String validity) {
		this.validity = Validity.valueOf(validity);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Text getText() {
		return text;
	}

	public void setText(Text text) {
		this.text = text;
	}

	public JSONObject toJSONObject() {
		JSONObject jsonPhrase = new JSONObject();

			jsonPhrase.put("id", getId());
			jsonPhrase.put("lang", getLanguage().getCannonName());
			jsonPhrase.put("text_id", getText().getId());
			jsonPhrase.put("text_title", getText().getTitle());
			jsonPhrase.put("phrase", getPhrase());
			jsonPhrase.put("translation", getTranslation());
			jsonPhrase.put("validity", getValidityString());
	
			JSONArray jsonWords = new JSONArray();
			// Running position used to report the word of interest, e.g. a match on the third word
			// gives woif 2; with no match the key is absent.
			int i = 0;
			for (Word w : getWords()) {
				jsonWords.add(w.toJSONObject());
				if (w.equals(wordOfInterest))
					jsonPhrase.put("woif", i);
				i++;
			}
			jsonPhrase.put("words", jsonWords);

			JSONArray globalTags = new JSONArray();
			for (GlobalTag gt : constructions)
				globalTags.add(gt.toJSONObject());
			
			jsonPhrase.put("gtset", globalTagset.getId());
			jsonPhrase.put("gtlevels", globalTagset.getLevels());
			jsonPhrase.put("globtags", globalTags);
			
			jsonPhrase.put("constr", getConstructionDescription());

		return jsonPhrase;
	}

	/**
	 * Expects the shape that toJSONObject produces. json-simple parses whole numbers as Long,
	 * hence the Long casts for ids and woif.
	 */
	public void setFromJSONObject(JSONObject jsonPhrase) throws POSTagNotFoundException, GlossTagNotFoundException, InvalidConstructionException {
		setPhrase((String) jsonPhrase.get("phrase"));
		setTranslation((String) jsonPhrase.get("translation"));
		setValidityString((String) jsonPhrase.get("validity"));

		// Existing words are indexed by id before the list is cleared, so incoming entries with a
		// known id update the same Word objects rather than creating new ones.
		Map<Long, Word> wordsById = new HashMap<Long, Word>();
		for (Word w : words)
			wordsById.put(w.getId(), w);

		words.clear();
		wordOfInterest = null;
		Long wordOfInterestIdx = (Long) jsonPhrase.get("woif");
		int i = 0;
		for (Object jword : (JSONArray) jsonPhrase.get("words")) {
			Long wordId = (Long) ((JSONObject) jword).get("id");
			Word word = wordsById.get(wordId);
			// An id not found among the old words gets a fresh Word attached to this phrase.
			if (word == null) {
				word = new Word();
				word.setPhrase(this);
			} 

			word.setFromJSONObject((JSONObject) jword);
			
			words.add(word);
			// The Long index is unboxed for the comparison; a null woif leaves no word of
			// interest.
			if (wordOfInterestIdx != null && i == wordOfInterestIdx)
				wordOfInterest = word;
			i++;
		}

		constructions.clear();
		// Tag ids unknown to the GlobalTag cache, or any id while the cache is unloaded, are
		// skipped without error.
		for (Object jconstr : (JSONArray) jsonPhrase.get("globtags")) {
			Long constrId = (Long) ((JSONObject) jconstr).get("id");
			GlobalTag globTag = GlobalTag.createConstructionFromId(constrId);
			if (globTag != null)
				constructions.add(globTag);
		}

		Long tagsetId = (Long) jsonPhrase.get("gtset");
		// Becomes null when the cache lacks this id or has not been loaded.
		globalTagset = GlobalTagSet.createGlobalTagSetFromId(tagsetId);

		setConstructionDescription((String) jsonPhrase.get("constr"));
	}

	public Element toXML(Branch mother) {
		Element elPhrase = mother.addElement("phrase");

			elPhrase.addAttribute("id", "" + getId());
			// Written as the constant name, which setFromXML reads back with valueOf.
			elPhrase.addAttribute("valid", validity.name());

			elPhrase.addElement("original").addText(getPhrase());
			elPhrase.addElement("translation").addText(getTranslation());

			Element elConstr = elPhrase.addElement("globaltags");
			// Both name and id are written; setFromXML prefers the id and falls back to the name.
			elConstr.addAttribute("tagset", globalTagset.getSetName());
			elConstr.addAttribute("id", "" + globalTagset.getId());
			for (GlobalTag c : constructions) {
				Element elFrame = elConstr.addElement("globaltag");
				elFrame.addAttribute("level", "" + c.getLevel());
				elFrame.addText(c.getName());
			}
			
			for (Word w : words)
				w.toXML(elPhrase);

		return elPhrase;
	}

	public void setFromXML(Session s, Element elPhrase) throws POSTagNotFoundException, GlossTagNotFoundException {
		setPhrase(elPhrase.selectSingleNode("original").getText());
		setTranslation(elPhrase.selectSingleNode("translation").getText());
		words.clear();
		
		validity = Validity.valueOf(elPhrase.attributeValue("valid"));

		Element gtags = (Element) elPhrase.selectSingleNode("globaltags");
		String tagset = gtags.attributeValue("tagset");
		String tagsetId = gtags.attributeValue("id");
		
		// A missing or empty id attribute falls back to the first set with a matching setName.
		// Session.get returns null for an unknown id.
		if (tagsetId != null && tagsetId.length() > 0) {
			globalTagset = (GlobalTagSet) s
			.get(GlobalTagSet.class, Long.parseLong(tagsetId));
		}
		else {
			globalTagset = (GlobalTagSet) s.createCriteria(GlobalTagSet.class)
				.add(Restrictions.eq("setName", tagset))
				.setMaxResults(1).uniqueResult();
		}
		
		constructions.clear();
		for (Object g : gtags.selectNodes("globaltag")) {
			Element egt = (Element) g;
			// A missing or non-numeric level attribute throws NumberFormatException.
			Integer level = Integer.parseInt(egt.attributeValue("level"));
			String name = egt.getText();
			// Both level and name must match; when nothing matches, the tag is dropped without
			// error.
			GlobalTag gt = (GlobalTag) s
					.createCriteria(GlobalTag.class)
					.add(
							Restrictions.and(
									Restrictions.eq("level", level),
									Restrictions.eq("name", name)))
					.setMaxResults(1).uniqueResult();

			if (gt != null)
				constructions.add(gt);
		}
		
		for (Object w : elPhrase.selectNodes("word")) {
			Word word = new Word();
			// The word is attached before parsing, so its phrase is already set while setFromXML
			// runs.
			addWord(word);
			word.setFromXML(s, (Element)w);
		}
	}

	/**
	 * Lists each construction and each word on its own line after the phrase and translation.
	 */
	public String toString() {
		String res = "";

		res += "phrase: " + phrase + "\n" + "translation: " + translation + "\n";
		
		for (GlobalTag c : constructions)
			res += "construction: " + c + "\n";
		
		for (Word w : words)
			res += "word: " + w + "\n";
		
		return res;
	}
}
