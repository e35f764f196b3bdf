/*
 * A stateless session bean that serves phrases as JSON and lists languages and tags. It holds one
 * static StaticManager that all instances share; the first instance loads it, and getLang reads
 * from it. Reading or writing a phrase first checks the user's permission through a
 * PermissionManager. Every other lookup runs a query in the Hibernate session that the caller
 * passes in.
 */
package tc2.jboss.ejb;

import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.json.simple.JSONObject;

import tc2.common.GlobalTag;
import tc2.common.GlobalTagSet;
import tc2.common.GlossTag;
import tc2.common.GlossTagNotFoundException;
import tc2.common.InvalidConstructionException;
import tc2.common.Language;
import tc2.common.LanguageNotFoundException;
import tc2.common.POS;
import tc2.common.POSTagNotFoundException;
import tc2.individual.Phrase;
import tc2.user.Permission;
import tc2.user.PermissionManager;
import tc2.user.TC2User;
import tc2.util.HibernateUtil;
import tc2.util.StaticManager;

@Stateless
public class TypeCraftBean implements TypeCraft
{
    static final long serialVersionUID = 20070821;
    private static StaticManager staticManager;
    
    public TypeCraftBean() {
    	
    	// The first instance loads static data in its own session and transaction, and shares it only
    	// once it is loaded. Later data changes are not reloaded, so getLang serves what was loaded then.
    	synchronized (TypeCraftBean.class) {
    		// Because this check is inside the class lock, only one instance performs the load.
    		if (staticManager == null) {
    			Session hibSession = HibernateUtil.getSessionFactory().openSession();
    			try {
    				hibSession.beginTransaction();
    				StaticManager loaded = new StaticManager();
    				loaded.loadAll(hibSession);
    				hibSession.getTransaction().commit();
    				staticManager = loaded;
    			} finally {
    				// The session is closed even if loading fails; staticManager then stays null,
    				// so the next instance tries again.
    				HibernateUtil.close(hibSession);
    			}
    		}
    	}
    	
    }
    
	@Override
	public JSONObject getJSONPhrase(TC2User user, Session session, long id) {
		// An id of 0 is accepted; only negative ids are rejected.
		if (id < 0) { throw new EJBException("Argument should be positive"); }
		PermissionManager pm = new PermissionManager();
		Phrase phrase = (Phrase) session.get(Phrase.class, id);
		// The permission check runs before anything about the phrase is returned.
		if (!pm.hasPermission(Permission.read, user, phrase)) {
			throw new RuntimeException("No permission to access this phrase.");
		}
		return phrase.toJSONObject();
	}

	@Override
	public JSONObject setJSONPhrase(TC2User user, Session session,
			JSONObject jsonPhrase) throws POSTagNotFoundException, GlossTagNotFoundException, LanguageNotFoundException, InvalidConstructionException {
		// Only existing phrases can be updated; a JSON object without an "id" ends in the
		// exception below.
		Long id = (Long) jsonPhrase.get("id");
		if (id != null) {
			// Gloss tags, POS tags, constructions and tagsets are refreshed from the session
			// before the JSON is applied to the phrase.
			GlossTag.updateValidTags(session);
			POS.updateValidTags(session);
			GlobalTag.updateValidConstructions(session);
			GlobalTagSet.updateValidTagsets(session);
			Phrase phrase = (Phrase) session.get(Phrase.class, id);
			
			PermissionManager pm = new PermissionManager();
			// Write permission is checked after the phrase is loaded and before any field is
			// changed.
			if (!pm.hasPermission(Permission.write, user, phrase)) {
				throw new RuntimeException("No permission to modify this phrase.");
			}
			
			phrase.setFromJSONObject(jsonPhrase);
			session.saveOrUpdate(phrase);
			// The return value is the phrase serialized again after the update, not the JSON that
			// came in.
			return phrase.toJSONObject();
		}
		throw new RuntimeException("Missing id for phrase update");
	}

	/* (non-Javadoc)
	 * @see tc2.jboss.ejb.TypeCraft#getLang(java.lang.String)
	 */
	@Override
	public String getLang(String id) {
		// Reads the map loaded when the first instance was built; an id that is not there gets the
		// fixed fallback text.
		Language language = staticManager.getLanguages().get(id);
		if (language != null) {
			return language.getCannonName();
		}
		return "Unknown language";
	}

	@Override
	public List<Object[]> getLangCompletion(Session session, String compl, int maxCompls) {
		// With compl "nor", the first branch matches names starting with "nor%" and gets rank 0,
		// and the second branch matches "%nor%" names that do not start with it and gets rank 1.
		// Rows are sorted by rank, then by lower-case name. Only iso_id and expanded_name are
		// returned as scalars, and maxCompls caps the total across both branches.
		List list = session.createSQLQuery(
			"select iso_id, expanded_name, lower(inverted_name), 0 from iso639.names_view where inverted_name ilike :lang " +
			"union select iso_id,expanded_name,lower(inverted_name),1 from iso639.names_view where inverted_name ilike '%'||:lang and inverted_name not ilike :lang order by 4, 3")
			.addScalar("iso_id", Hibernate.STRING)
			.addScalar("expanded_name", Hibernate.STRING)
			.setParameter("lang", compl+"%")
			.setMaxResults(maxCompls)
			.list()
			;
		return list;
	}

	/**
	 * Returns the global tags of the given tagset, ordered by level and name.
	 * @param tagsetId the id of the tagset
	 * @param session the hibernate session
	 * @return the tags of the tagset
	 */
	public static List<GlobalTag> getGlobalTags(long tagsetId, Session session) {
		// A static method that uses only the given session; tags are ordered by level, then name.
		List<GlobalTag> result = session.createQuery(
			"select gt from GlobalTagSet gts left join gts.tagSet gt " +
			"where gts.id = :gtsId order by gt.level, gt.name")
			.setParameter("gtsId", tagsetId)
			.list(); 
		return result;
	}
	
	/* (non-Javadoc)
	 * @see tc2.jboss.ejb.TypeCraft#getAnnotationFocus(org.hibernate.Session)
	 */
	@Override
	public List<GlobalTag> getAnnotationFocus(Session session) {
		// Returns only the global tags whose level equals 7, sorted by name.
		List result = session.createCriteria(GlobalTag.class).add(
			Restrictions.eq("level", 7) 
		).addOrder(Order.asc("name")).list();
		return result;
	}

	/* (non-Javadoc)
	 * @see tc2.jboss.ejb.TypeCraft#getPOSs(org.hibernate.Session)
	 */
	@Override
	public List<POS> getPOSs(Session session) {
		// All POS rows, sorted by tag.
		List result = session.createCriteria(POS.class).addOrder(Order.asc("tag")).list();
		return result;
	}

	/* (non-Javadoc)
	 * @see tc2.jboss.ejb.TypeCraft#getGlossTags(org.hibernate.Session)
	 */
	@Override
	public List<GlossTag> getGlossTags(Session session) {
		// All gloss tags, sorted by tag.
		List result = session.createCriteria(GlossTag.class).addOrder(Order.asc("tag")).list();
		return result;
	}

}
