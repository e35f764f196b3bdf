package tc2.individual;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Branch;
import org.dom4j.Element;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import tc2.PersistentByLongId;
import tc2.common.GlossTagNotFoundException;
import tc2.common.POS;
import tc2.common.POSTagNotFoundException;

/**
 * A word consisting of a stem morpheme and a linear list of morphemes.
 * The list of morphemes defines its surface morphotactical structure.
 *
 */
public class Word extends PersistentByLongId {

	private String word;
	private String latin;
	private String ipa;
	private POS pos;
	private LexEntry lexEntry;
	private List<Morpheme> morphemes;

	private Morpheme stemMorpheme;
	
	private Phrase phrase;
	
	public Word() {
		morphemes = new LinkedList<Morpheme>();
	}

	/**
	 * Copy constructor: pos and lexEntry are shared, morphemes are copied one by one and
	 * re-parented to this word. stemMorpheme and phrase are not copied and stay null.
	 */
	public Word(Word other) {
		this.word = other.word;
		this.latin = other.latin;
		this.ipa = other.ipa;
		this.pos = other.pos;
		this.lexEntry = other.lexEntry;
		this.morphemes = new LinkedList<Morpheme>();
		Iterator<Morpheme> it = other.morphemes.iterator();
		while (it.hasNext()) {
			this.addMorpheme(new Morpheme(it.next()));
		}
	}

	/**
	 * @return Returns the word.
	 */
	public String getWord() {
		return word;
	}
	
	/**
	 * @param word The word to set.
	 */
	public void setWord(String word) {
		this.word = word;
	}

	/**
	 * @return Returns the latin.
	 */
	public String getLatin() {
		return latin;
	}
	/**
	 * @param latin The latin to set.
	 */
	public void setLatin(String latin) {
		this.latin = latin;
	}
	/**
	 * @return Returns the ipa.
	 */
	public String getIPA() {
		return ipa;
	}
	/**
	 * @param ipa The ipa to set.
	 */
	public void setIPA(String ipa) {
		this.ipa = ipa;
	}
	
	/**
	 * @return Returns the pos.
	 */
	public POS getPOS() {
		return pos;
	}
	
	public String getPOSTag() {
		return (pos == null ? "" : pos.getTag());
	}
	public String getPOSDesc() {
		return (pos == null ? "" : pos.getDescription());
	}
	
	/**
	 * @param pos The pos to set.
	 */
	public void setPOS(POS pos) {
		this.pos = pos;
	}
	
	/**
	 * @return Returns the lexEntry.
	 */
	public LexEntry getLexEntry() {
		return lexEntry;
	}
	/**
	 * @param lexEntry The lexEntry to set.
	 */
	public void setLexEntry(LexEntry lexEntry) {
		this.lexEntry = lexEntry;
	}

	/**
	 * @return Returns the morphemes.
	 */
	public List<Morpheme> getMorphemes() {
		return morphemes;
	}
	/**
	 * @param morphemes The morphemes to set.
	 */
	public void setMorphemes(List<Morpheme> morphemes) {
		this.morphemes = morphemes;
	}
	
	/**
	 * @return Returns the stem.
	 */
	public Morpheme getStemMorpheme() {
		return stemMorpheme;
	}
	/**
	 * @param stemMorpheme The stem to set.
	 */
	public void setStemMorpheme(Morpheme stemMorpheme) {
		this.stemMorpheme = stemMorpheme;
	}
	
	/**
	 * @return the phrase
	 */
	public Phrase getPhrase() {
		return phrase;
	}
	
	/**
	 * @param phrase the phrase to set
	 */
	public void setPhrase(Phrase phrase) {
		this.phrase = phrase;
	}

	/**
	 * The back-reference is set only when the morpheme was actually added.
	 */
	public boolean addMorpheme(Morpheme morpheme) {
		boolean collChanged = morphemes.add(morpheme);
		if (collChanged) {
			morpheme.setWord(this);
		}
		return collChanged;
	}
	
	public int getMorphemeCount() {
		return morphemes.size();
	}
	
	/**
	 * Linear scan; returns null when no morpheme has this id.
	 */
	public Morpheme getMorphemeById(long id) {
		Iterator<Morpheme> itMorphemes = this.morphemes.iterator();
		while (itMorphemes.hasNext()) {
			Morpheme morpheme = itMorphemes.next();
			if (morpheme.getId().longValue() == id) return morpheme;
		}
		return null;
	}
	
	public JSONObject toJSONObject() {
		JSONObject jsonWord = new JSONObject();
		jsonWord.put("id", this.getId());
		jsonWord.put("latin", this.getLatin());
		jsonWord.put("pos", this.getPOSTag());
		JSONArray jsonMorphemes = new JSONArray();
		Iterator<Morpheme> itMorphemes = this.getMorphemes().iterator();
		while (itMorphemes.hasNext()) {
			jsonMorphemes.add(itMorphemes.next().toJSONObject());
		}
		jsonWord.put("morphemes", jsonMorphemes);
		return jsonWord;
	}
	
	public void setFromJSONObject(JSONObject jsonWord) throws POSTagNotFoundException, GlossTagNotFoundException {
		this.setLatin( (String) jsonWord.get("latin") );
		// After a JSON update, word always equals latin.
		this.setWord(this.getLatin());
		
		String posTag = (String) jsonWord.get("pos");
		// A missing or empty tag clears the POS; an unknown tag throws instead of leaving the old
		// POS.
		if (posTag == null || posTag.length() == 0) {
			this.setPOS(null);
		}
		else {
			POS pos = POS.createPOSFromTag(posTag);
			if (pos == null) {
				throw new POSTagNotFoundException(posTag);
			}
			this.setPOS(pos);
		}
		
		// before clearing the morphemes, store them by id so they can be reused
		Map<Long, Morpheme> morphById = new HashMap<Long, Morpheme>();
		for (Morpheme morpheme : morphemes) {
			morphById.put(morpheme.getId(), morpheme);
		}
		// Morphemes whose id is absent from the incoming array are dropped from this word's list.
		this.morphemes.clear();
		
		JSONArray jsonMorphemes = (JSONArray) jsonWord.get("morphemes");
		Iterator itJson = jsonMorphemes.iterator();
		while (itJson.hasNext()) {
			JSONObject jmorpheme = (JSONObject) itJson.next();
			
			// we check for morpheme in the map we stored before
			Long morphId = (Long) jmorpheme.get("id");
			Morpheme morpheme = morphById.get(morphId);
			// if we can't find it, we just create a new one
			if (morpheme == null) {
				morpheme = new Morpheme();
				morpheme.setWord(this);
			}
			morpheme.setFromJSONObject(jmorpheme);
			// Reused morphemes already point to this word and new ones are linked above, so plain
			// add is enough; the list order follows the JSON array.
			this.morphemes.add(morpheme);
		}

	}
	
	public Element toXML(Branch mother) {
		Element elWord = mother.addElement("word");
		elWord.addAttribute("id", getId() + "");
		elWord.addAttribute("text", getLatin());
		// Requires phrase to be set; marks this word as the phrase's word of interest.
		if (this.equals(phrase.getWordOfInterest())) {
			elWord.addAttribute("wofi", "yes");
		}
		Element elPos = elWord.addElement("pos");
		elPos.addText(this.getPOSTag());
		Iterator<Morpheme> it = morphemes.iterator();
		while (it.hasNext()) {
			it.next().toXML(elWord);
		}	
		return elWord;
	}

	public void setFromXML(Session session, Element elWord) throws POSTagNotFoundException, GlossTagNotFoundException {
		// Unlike the JSON path, morphemes are always recreated here and never reused by id.
		this.morphemes.clear();
		this.setLatin(elWord.attributeValue("text"));
		String posTag = 
			elWord.selectSingleNode("pos").getText();
		if (posTag == null || posTag.length() == 0) {
			this.setPOS(null);
		}
		else {
			// The XML path resolves the POS by database query on the tag, taking the first match,
			// while the JSON path uses POS.createPOSFromTag.
			POS pos = (POS) session.createCriteria(POS.class)
				.add(Restrictions.eq("tag", posTag))
				.setMaxResults(1).uniqueResult();
			if (pos == null) {
				throw new POSTagNotFoundException(posTag);
			}
			this.setPOS(pos);	
		}
		Iterator<?> itMorphemes = elWord.selectNodes("morpheme").iterator();
		while (itMorphemes.hasNext()) {
			Morpheme morpheme = new Morpheme(); 
			// Added before parsing so the morpheme's word reference is set while it reads its
			// element.
			this.addMorpheme(morpheme);
			morpheme.setFromXML(session, (Element) itMorphemes.next());
		}
		// The wofi attribute is matched case-insensitively; phrase must already be set before this
		// runs.
		if ("yes".equalsIgnoreCase(elWord.attributeValue("wofi"))) {
			phrase.setWordOfInterest(this);
		}
	}
	
	public String toString() {
		String morphStr = "";
		if (this.morphemes != null) {
			Iterator<Morpheme> itMorph = this.morphemes.iterator();
			while (itMorph.hasNext()) {
				Morpheme morpheme = itMorph.next();
				// The stem is found by identity and marked with "(s)".
				if (morpheme == this.stemMorpheme) { morphStr += "(s)"; }
				morphStr += morpheme + ";";
			}	
		}
		return word + "[" + this.lexEntry + "]"
			+ "/" + pos + "(" + morphStr + ")";
	}
}
