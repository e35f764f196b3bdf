/*
 * Serves a JSON command interface for reading, creating, editing and deleting texts and their
 * phrases. doPost parses the request body as one JSON object, opens a Hibernate session and
 * transaction, loads the session's user, and dispatches on "cmd": get, set, deletephrases or
 * deletetext. Commands that touch an existing text first check read or write permission on it
 * through PermissionManager. Each command replies with a JSON object on a plain-text response, and
 * any exception becomes an object carrying error 1 and the message.
 */
package tc2.jboss.web;

import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.hibernate.Session;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import tc2.common.GlobalTagSet;
import tc2.common.Language;
import tc2.individual.Phrase;
import tc2.individual.Text;
import tc2.jboss.ejb.TypeCraft;
import tc2.user.Permission;
import tc2.user.PermissionManager;
import tc2.user.TC2Group;
import tc2.user.TC2User;
import tc2.util.HibernateUtil;

public class TextServlet extends HttpServlet {

	static final long serialVersionUID = 20070821L;

	private TypeCraft tc;

	/**
	 * Looks up the TypeCraft bean through JNDI at startup; a failed lookup becomes a
	 * ServletException, so the servlet is not put into service.
	 */
	public void init(ServletConfig config) throws ServletException {
		try {
			Context context = new InitialContext();
			tc = (TypeCraft) context.lookup("TypeCraftApp/TypeCraftBean/local");
		} catch (Exception e) {
			throw new ServletException("Lookup failed");
		}
	}

	/**
	 * Expects a body such as {"cmd":"get","id":12} or {"cmd":"set","text":{...}}. An unrecognised
	 * cmd matches no branch and leaves the response empty.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();

		Session session = null;
		try {		
			JSONParser parser = new JSONParser();
			// json-simple yields Long for integral numbers, which is why ids are cast to Long
			// below.
			JSONObject jdata = (JSONObject) parser.parse(req.getReader());
									
			String cmd = (String) jdata.get("cmd");
			System.out.println("cmd: " + cmd);

			HttpSession httpsession = req.getSession();
			Integer userid = (Integer) httpsession.getAttribute("tc2userid");
			session = HibernateUtil.getSessionFactory().openSession();
			session.beginTransaction();
			TC2User user = (TC2User) session.get(TC2User.class, userid);
			

			PermissionManager pm = new PermissionManager();
			
			if (cmd.equals("get")) {
				
				// Get text/phrases
				
				Long id = (Long) jdata.get("id");
				System.out.println("text id: " + id);
				JSONObject jsonText = new JSONObject();
				// A missing or non-positive id means a new text. The reply then holds only
				// defaults (undetermined language, group 1, empty title and no phrases), and no
				// text is loaded.
				if (id == null || id <= 0) {
					// defaults for a new text
					jsonText.put("iso639", "und");
					jsonText.put("lang", "Undetermined");
					jsonText.put("group", 1);
					jsonText.put("userowner", true);
					jsonText.put("title", "");
					jsonText.put("titleTransl", "");
					jsonText.put("plaintext", "");
					jsonText.put("phrases", new JSONArray());
				}
				else {
					Text txt = (Text) session.get(Text.class, id);
					if (txt == null) {
						throw new RuntimeException(
								"Text not found (deleted already?)");
					}
					
					if (!pm.hasPermission(Permission.read, user, txt)) {
						throw new RuntimeException(
								"No permission to access this text"); 
					}
					
					jsonText.put("id", txt.getId());
					jsonText.put("iso639", txt.getLanguage().getAlpha3());
					jsonText.put("lang", txt.getLanguage().getCannonName());
					jsonText.put("title", txt.getTitle());
					jsonText.put("titleTransl", txt.getTitleTranslation());
					jsonText.put("owner", txt.getOwner().getUsername());
					jsonText.put("userowner", txt.getOwner().equals(user));
					jsonText.put("plaintext", txt.getPlainText());
					
					// Read permission is enough to load the text; readonly tells the client
					// whether write permission is also held.
					boolean readonly = !pm.hasPermission(Permission.write, user, txt);
					jsonText.put("readonly", readonly);
					
					JSONArray jsonPhrases = new JSONArray();
					for (Phrase p : txt.getPhrases()) {
						JSONObject jsonPhrase = new JSONObject();
						jsonPhrase.put("id", p.getId());
						jsonPhrase.put("phrase", p.getPhrase());
						jsonPhrases.add(jsonPhrase);
					}
					jsonText.put("phrases", jsonPhrases);
					jsonText.put("group", txt.getGroup().getId());
					jsonText.put("public", txt.isPublic());
				}
				
				// The group choices start with group 1, followed by the user's own groups.
				// Duplicates are not filtered, so a user who is also in group 1 sees it twice.
				JSONArray jsonGroups = new JSONArray();

				TC2Group privateGroup = (TC2Group) session.get(
						TC2Group.class, 1);
				JSONObject jsonGroup = new JSONObject();
				jsonGroup.put("id", privateGroup.getId());
				jsonGroup.put("name", privateGroup.getGroupname());
				jsonGroups.add(jsonGroup);
				
				for (TC2Group tc2g : user.getGroups()) {
					jsonGroup = new JSONObject();
					jsonGroup.put("id", tc2g.getId());
					jsonGroup.put("name", tc2g.getGroupname());
					jsonGroups.add(jsonGroup);
				}
				jsonText.put("groups", jsonGroups);
				System.out.println("text: " + jsonText);
				out.println(jsonText.toString());
				session.getTransaction().commit();				
					
				
			} else if (cmd.equals("set")) {
				
				// Create or update text/phrases
				
				JSONObject jtext = (JSONObject) jdata.get("text");
				// An absent id creates a new text owned by the user and placed in group 1. A
				// present id must name an existing text that the user may write.
				Long id = (Long) jtext.get("id");
				System.out.println("text id: " + id);
				
				Text txt;
				// new or modify an existing one
				if (id != null) {
					txt = (Text) session.get(Text.class, id);
					if (txt == null) {
						throw new RuntimeException(
								"Text not found (deleted already?)");
					}
					
					if (!pm.hasPermission(Permission.write, user, txt)) {
						throw new RuntimeException(
								"No permission to modify this text"); 
					}					
				} else {
					txt = new Text();
					txt.setOwner(user);
					TC2Group group = (TC2Group) session.get(TC2Group.class, 1);
					txt.setGroup(group);
				}

				String title = (String) jtext.get("title");
				String titleTransl = (String) jtext.get("titleTransl");
				String lang = (String) jtext.get("iso639");
				String plaintext = (String) jtext.get("plaintext");
				// "public" must be a JSON boolean. If it is absent, the unboxing throws and the
				// client gets the error reply.
				boolean publik = (Boolean) jtext.get("public");
				JSONArray newphrases = (JSONArray) jtext.get("newphrases");
											
				Language language = (Language) session.get(
						Language.class, lang);
				txt.setLanguage(language);
				txt.setTitle(title);
				txt.setTitleTranslation(titleTransl);
				txt.setPlainText(plaintext);
				// Users whose options contain the nopublish key cannot change the public flag, so
				// the existing value, or the new text's default, is kept.
				if (!user.getOptions().containsKey("nopublish")) {
					txt.setPublic(publik);
				}
								
				// Only the owner may move a text to another group. The group id is expected as a
				// JSON string, because a number would fail the String cast.
				if (txt.getOwner().equals(user) && jtext.get("group") != null) {
					Integer gid = Integer.parseInt((String)jtext.get("group"));
					TC2Group tc2g = (TC2Group) session.get(TC2Group.class, gid);
					txt.setGroup(tc2g);
				}
				
				// Each string in newphrases becomes a phrase with an empty translation and global
				// tag set 1, attached to the text through addPhrase.
				if (newphrases != null) {
					for (Object jnewphr : newphrases) {
						
						Phrase newphr = new Phrase();
						newphr.setPhrase((String) jnewphr);
						newphr.setTranslation("");
						newphr.setGlobalTagset((GlobalTagSet) session.get(
								GlobalTagSet.class, 1L));
						txt.addPhrase(newphr);
					}
				}

				session.saveOrUpdate(txt);

				session.getTransaction().commit();
				

				// The reply is built after the commit, so it carries the text id and the phrase
				// list as stored.
				JSONObject jsonText = new JSONObject();

				JSONArray jsonPhrases = new JSONArray();
				for (Phrase p : txt.getPhrases()) {
					JSONObject jsonPhrase = new JSONObject();
					jsonPhrase.put("id", p.getId());
					jsonPhrase.put("phrase", p.getPhrase());
					jsonPhrases.add(jsonPhrase);
				}
				jsonText.put("id", txt.getId());
				jsonText.put("phrases", jsonPhrases);
				System.out.println("set back: " + jsonText);
				out.println(jsonText);

			} else if (cmd.equals("deletephrases")) {

				// Delete phrases
			
				JSONObject jtext = (JSONObject) jdata.get("text");
				Long id = (Long) jtext.get("id");
				System.out.println("text id: " + id);

				if (id == null) {
					throw new RuntimeException("Text id cannot be null");					
				}

				Text txt = (Text) session.get(Text.class, id);
				if (txt == null) {
					throw new RuntimeException(
							"Text not found (deleted already?)");
				}
				
				if (!pm.hasPermission(Permission.write, user, txt)) {
					throw new RuntimeException(
							"No permission to modify this text"); 
				}
				
				// Each listed id is loaded and removed from the text's phrase collection; the
				// change is written by saveOrUpdate and the commit below.
				JSONArray deletephrases = (JSONArray) jtext.get("deletephrases");

				if (deletephrases != null) {
					for (Object jdelphr : deletephrases) {
						Phrase phr = (Phrase)session.get(Phrase.class, (Long)jdelphr);
						txt.getPhrases().remove(phr);
					}
				}

				session.saveOrUpdate(txt);

				session.getTransaction().commit();
				

				JSONObject jsonText = new JSONObject();
				
				JSONArray jsonPhrases = new JSONArray();
				for (Phrase p : txt.getPhrases()) {
					JSONObject jsonPhrase = new JSONObject();
					jsonPhrase.put("id", p.getId());
					jsonPhrase.put("phrase", p.getPhrase());
					jsonPhrases.add(jsonPhrase);
				}
				jsonText.put("id", txt.getId());
				jsonText.put("phrases", jsonPhrases);
				System.out.println("set back: " + jsonText);
				out.println(jsonText);
				
			} else if (cmd.equals("deletetext")) {

				// Delete whole text
			
				JSONObject jtext = (JSONObject) jdata.get("text");
				Long id = (Long) jtext.get("id");
				System.out.println("text id: " + id);

				if (id == null) {
					throw new RuntimeException("Text id cannot be null");					
				}

				Text txt = (Text) session.get(Text.class, id);
				if (txt == null) {
					throw new RuntimeException(
							"Text not found (deleted already?)");
				}

				if (!pm.hasPermission(Permission.write, user, txt)) {
					throw new RuntimeException(
							"No permission to modify this text"); 
				}
				
				// Deletes the whole text once write permission is confirmed; the empty object
				// returned afterwards signals success.
				session.delete(txt);										

				session.getTransaction().commit();
				
				System.out.println("deleted text: " + id);
				
				JSONObject jsonText = new JSONObject();
				out.println(jsonText);				
			}

			// Reached only when the command finished; on an error the finally block still closes
			// the session.
			session.close();

		} catch (Exception e) {
			// The error reply has the form {"error":1,"message":"ERROR: ..."}, and the client
			// tells failure from success by the error key.
			JSONObject error = new JSONObject();
			error.put("error", 1);
			error.put("message", "ERROR: " + e.getMessage());
			out.println(error.toString());
			e.printStackTrace();
		} finally {
			HibernateUtil.close(session);
			out.close();
		}
	}
}
