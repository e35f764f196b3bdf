/*
 * Caches reference data loaded through a Hibernate session: languages keyed by getAlpha3(),
 * part-of-speech tags, gloss tags and constructions. It also runs queries that relate phrases to
 * languages and constructions. Each load method replaces its cache with a new collection and
 * returns true. Each getter returns whatever was last loaded, which is null until the matching
 * load has run. The query methods leave the caches alone and need an open session.
 */
package tc2.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import tc2.common.GlobalTag;
import tc2.common.GlossTag;
import tc2.common.Language;
import tc2.common.POS;
import tc2.individual.Phrase;

public class StaticManager {
	private Map<String, Language> languages;
	private Set<POS> posTags;
	private Set<GlossTag> glossTags;
	private Set<GlobalTag> constructions;
	
	
	public boolean loadLanguages(Session session) {
		languages = new HashMap<String, Language>();
		List<Language> temp = session.createCriteria(Language.class).list();
		for( Language l : temp ) {
			// If two languages share an alpha3 value, only the one read later stays in the map.
			languages.put(l.getAlpha3(), l);
		}
		return true;
	}
	
	public boolean loadPOSTags(Session session) {
		posTags = new HashSet<POS>(session.createCriteria(POS.class).list());
		return true;
	}
	public boolean loadGlossTags(Session session) {
		glossTags = new HashSet<GlossTag>(session.createCriteria(GlossTag.class).list());
		return true;
	}
	public boolean loadConstructions(Session session) {
		constructions = new HashSet<GlobalTag>(session.createCriteria(GlobalTag.class).list());
		return true;
	}
	
	/**
	 * The four loads do not depend on each other, so their order does not matter. Calling this
	 * again rebuilds every cache from the current database contents.
	 */
	public boolean loadAll(Session session) {
		loadLanguages(session);
		loadPOSTags(session);
		loadGlossTags(session);
		loadConstructions(session);
		return true;
	}
	
	
	public Map<String, Language> getLanguages() {
		return this.languages;
	}
	public Set<POS> getPOSTags() {
		return this.posTags;
	}
	public Set<GlossTag> getGlossTags() {
		return this.glossTags;
	}
	public Set<GlobalTag> getConstructions() {
		return this.constructions;
	}
	public Set<Language> getLanguagesForConstruction(Session session, GlobalTag constr) {
		Query query = session.createQuery("select p.text.language from Phrase p where :constr member of p.constructions");
		query.setParameter("constr", constr);
		// The query gives back one language for each matching phrase. The LinkedHashSet drops the
		// repeats and keeps the order in which each language first appeared.
		Set<Language> languages = new LinkedHashSet<Language>(query.list());
		return languages;

	}
	public Set<GlobalTag> getConstructionsForLanguage(Session session, Language language) {
		Query query = session.createQuery("select p.constructions from Phrase p where :language = p.text.language");
		query.setParameter("language", language);
		// Every phrase of the language adds all its constructions. The set keeps each construction
		// once, in the order it was first seen.
		Set<GlobalTag> constructions = new LinkedHashSet<GlobalTag>(query.list());
		return constructions;
	}
	public Set<Language> getLanguagesWithPhrases(Session session) {
		Query query = session.createQuery("select p.text.language from Phrase p");
		Set<Language> languages = new LinkedHashSet<Language>(query.list());
		return languages;
	}
	public Set<GlobalTag> getConstructionsWithPhrases(Session session) {
		Query query = session.createQuery("select p.constructions from Phrase p");
		Set<GlobalTag> constructions = new LinkedHashSet<GlobalTag>(query.list());
		return constructions;
		
	}
	/**
	 * A null construction or a null language skips that filter, so passing both as null returns
	 * every phrase. Each filter that is not null adds a join: constructions are matched by id, and
	 * language is matched on the phrase's text.
	 */
	public Set<Phrase> getPhrasesFiltered(Session session, GlobalTag construction, Language language) {
		Criteria criteria = session.createCriteria(Phrase.class, "p");
		if(construction != null) {
			criteria.createCriteria("constructions").add(Restrictions.eq("id", construction.getId()));
		}
		if(language != null) {
			criteria.createCriteria("text").add(Restrictions.eq("language", language));
		}
		
		// The set collapses any phrase that the joins return more than once, and it keeps the
		// order of the query result.
		Set<Phrase> phrases = new LinkedHashSet<Phrase>(criteria.list());
		return phrases;
		
	}
}
