/*
 * Holds one text with its language, titles, plain body, owner, group, flag bits and an ordered
 * list of phrases, and is stored by a long id. Phrases join the text through addPhrase, which also
 * points each phrase back to this text. toXML writes a "text" element with a "lang" attribute,
 * "title", an optional "alt_title", "body" and one "phrases" child, and each phrase writes itself
 * into that child. setFromXML reads the same layout and looks up the language through the given
 * Hibernate session.
 */
package tc2.individual;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Branch;
import org.dom4j.Element;
import org.hibernate.Session;

import tc2.PersistentByLongId;
import tc2.common.GlossTagNotFoundException;
import tc2.common.Language;
import tc2.common.POSTagNotFoundException;
import tc2.user.TC2Group;
import tc2.user.TC2User;

public class Text extends PersistentByLongId {

	private Language language;
	private String title;
	private String titleTranslation;
	private String plainText;
	private TC2User owner;
	private TC2Group group;
	private int flags;

	/**
	 * Phrase order is document order and is the order used by getTitle, toXML and toString.
	 */
	private List<Phrase> phrases = new Vector<Phrase>();
	
	public Text() {
		title = "";	
		titleTranslation = "";
		plainText = "";
		flags = 0;
	}
	
	/**
	 * @return Returns the language.
	 */
	public Language getLanguage() {
		return language;
	}

	/**
	 * @param language The language to set.
	 */
	public void setLanguage(Language language) {
		this.language = language;
	}

	/**
	 * @return Returns the title, derived from the first phrase or the plain text if none is set.
	 */
	public String getTitle() {
		// A derived title is stored in the field, so later calls return it even after phrases or
		// plain text change; for example, a 50-character trimmed body gives its first 40
		// characters plus "...", which is 43 characters.
		if (title.length() == 0) {
			if (phrases.size() > 0) {
				title = phrases.get(0).getPhrase();
			}
			else if (plainText.length() > 0) {
				String trimmed = plainText.trim();
				if (trimmed.length() > 40) {
					title = trimmed.substring(0, 40) + "...";
				}
				else {
					title = trimmed;
				}
			}
			else if (title.length() == 0) { title = "(no title)"; }
		} 
		return title;
	}
	/**
	 * @param title The title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitleTranslation() {
		return titleTranslation;
	}
	public void setTitleTranslation(String titleTranslation) {
		this.titleTranslation = titleTranslation;
	}
	/**
	 * @return Returns the plain text.
	 */
	public String getPlainText() {
		return plainText;
	}
	/**
	 * @param plainText The plain text to set.
	 */
	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}
	
	public TC2User getOwner() { return owner; }
	public void setOwner(TC2User owner) { this.owner = owner; }
	
	public TC2Group getGroup() { return group; }
	public void setGroup(TC2Group group) { this.group = group; }
	
	/**
	 * @return Returns the phrases.
	 */
	public List<Phrase> getPhrases() {
		return phrases;
	}
	/**
	 * @param phrases The phrases to set.
	 */
	protected void setPhrases(List<Phrase> phrases) {
		this.phrases = phrases;
	}
	
	/**
	 * The back-reference is set only when the list reports a change.
	 */
	public boolean addPhrase(Phrase phrase) {
		boolean changed = phrases.add(phrase);
		if (changed) { phrase.setText(this); }
		return changed;
	}

	public int getFlags() { return flags; }
	public void setFlags(int flags) { this.flags = flags; }
	public boolean isPublic() {
		// Only bit 0 counts: flags 3 gives 3 & 1 = 1, so public; flags 2 gives 0, so not public.
		if ((flags & 0x00000001) > 0) { return true; }
		return false;
	}
	/**
	 * Clearing with 0xFFFFFFFE keeps every other bit; for example, flags 5 becomes 4.
	 */
	public void setPublic(boolean publik) {
		if (publik) { flags = flags | 0x00000001; } // public
		else { flags = flags & 0xFFFFFFFE; } // not public
	}
	
	public Element toXML(Branch mother) {
		Element elText = mother.addElement("text");
		elText.addAttribute("lang", language.getAlpha3());
		Element titleEl = elText.addElement("title");
		// Writes the stored field, not getTitle(), so a derived title appears only if getTitle ran
		// earlier.
		titleEl.addText(title);
		if (titleTranslation != null && titleTranslation.length() > 0) {
			Element altTitleEl = elText.addElement("alt_title");
			altTitleEl.addText(titleTranslation);
		}
		Element bodyEl = elText.addElement("body");
		bodyEl.addText(plainText);
		Element phrasesEl = elText.addElement("phrases");
		for (Phrase phrase : phrases) {
			phrase.toXML(phrasesEl);
		}
		return elText;
	}
	
	public void setFromXML(Session session, Element elText) throws POSTagNotFoundException, GlossTagNotFoundException {
		String langCode = elText.attributeValue("lang");
		// The language comes from the session by its code; an unknown code leaves it null.
		language = (Language) session.get(Language.class, langCode);
		title = elText.selectSingleNode("title").getText();
		// If there is no "alt_title" element, the current titleTranslation is kept.
		Element ttEl = (Element) elText.selectSingleNode("alt_title");
		if (ttEl != null) {
			titleTranslation = ttEl.getText();
		}
		plainText = elText.selectSingleNode("body").getText();
		phrases.clear();
		Iterator<?> itPhrases = elText.selectNodes("phrases/phrase").iterator();
		while (itPhrases.hasNext()) {
			Phrase phrase = new Phrase();
			// Each phrase is attached to this text before its own XML is read.
			addPhrase(phrase);
			phrase.setFromXML(session, (Element) itPhrases.next());
		}
	}

	public String toString() {
		StringBuffer result = new StringBuffer(1024);
		Iterator<Phrase> itPhrases = phrases.iterator();
		while (itPhrases.hasNext()) {
			// Phrase strings are joined with no separator.
			result.append(itPhrases.next());
		}
		return result.toString();
	}
	
}
