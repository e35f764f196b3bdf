package tc2.jboss.ejb;

import java.util.List;

import javax.ejb.Local;

import org.hibernate.Session;
import org.json.simple.JSONObject;

import tc2.common.GlobalTag;
import tc2.common.GlossTag;
import tc2.common.GlossTagNotFoundException;
import tc2.common.InvalidConstructionException;
import tc2.common.LanguageNotFoundException;
import tc2.common.POS;
import tc2.common.POSTagNotFoundException;
import tc2.user.TC2User;

/**
 * EJB which gives (user-specific) access to the data through a function set
 * with a json protocol.
 *
 */
@Local
public interface TypeCraft {

	/**
	 * Returns the JSON form of a phrase the user may read.
	 * @param user the requesting user
	 * @param session the hibernate session
	 * @param id the phrase id
	 * @return the phrase as JSON
	 */
	public JSONObject getJSONPhrase(TC2User user, Session session, long id);
	/**
	 * Updates an existing phrase from JSON that must carry its id; returns the phrase as JSON
	 * after the update.
	 */
	public JSONObject setJSONPhrase(TC2User user, Session session, JSONObject jsonPhrase)
		throws POSTagNotFoundException, GlossTagNotFoundException, LanguageNotFoundException, InvalidConstructionException;
	/**
	 * Returns the name for a language id, or a fixed fallback text.
	 */
	public String getLang(String id);
	/**
	 * Returns at most maxCompls rows of (id, name) completing the given prefix.
	 */
	public List<Object[]> getLangCompletion(Session session, String compl, int maxCompls);
	
	public List<GlobalTag> getAnnotationFocus(Session session);
	public List<POS> getPOSs(Session session);
	public List<GlossTag> getGlossTags(Session session);

}
