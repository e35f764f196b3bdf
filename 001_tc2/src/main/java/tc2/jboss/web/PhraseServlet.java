/*
 * Loads and saves a single phrase as JSON for the client editor. The user is taken from the HTTP
 * session's "tc2userid" attribute and passed, with this request's Hibernate session, to the
 * TypeCraft bean. "get" returns an object with the phrase plus a "static" block of POS and gloss
 * tag lists. "set" hands the posted phrase object to the bean and writes back whatever result it
 * returns. Reads and writes happen in one transaction that is committed only if no exception
 * occurs; failures become a JSON object with "error" and "message".
 */
package tc2.jboss.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import tc2.common.GlossTag;
import tc2.common.POS;
import tc2.jboss.ejb.TypeCraft;
import tc2.user.TC2User;
import tc2.util.HibernateUtil;

/**
 * Servlet for handling phrases requests by the client side.
 * 
 */
public class PhraseServlet extends HttpServlet {
	static final long serialVersionUID = 20070821;

	/*
	 * EJB service instance.
	 */
	private TypeCraft tc;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		try {
			Context cx = new InitialContext();
			tc = (TypeCraft)cx.lookup("TypeCraftApp/TypeCraftBean/local");
		} catch (Exception e) {
			throw new ServletException("Lookup failed");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		org.hibernate.Session session = null;
		try {
			JSONParser parser = new JSONParser();
			JSONObject jdata = (JSONObject) parser.parse(req.getReader());
			String cmd = (String) jdata.get("cmd");
			System.out.println("cmd: " + cmd);

			HttpSession httpsession = req.getSession();
			// Logging only; the value is not used.
			System.out.println("max inactive: " + httpsession.getMaxInactiveInterval());
			Integer userid = (Integer) httpsession.getAttribute("tc2userid");
			session = HibernateUtil.getSessionFactory().openSession();
			session.beginTransaction();
			TC2User user = (TC2User) session.get(TC2User.class, userid);

			// A missing "cmd" throws a NullPointerException here and is reported through the error
			// JSON; other commands write nothing.
			if (cmd.equals("get")) {
				// json-simple yields integral numbers as Long, so the id must be sent as a whole
				// number.
				Long id = (Long) jdata.get("id");
				System.out.println("id: " + id);

				JSONObject jsonPhrase = tc.getJSONPhrase(user, session, id);

				List<POS> poslist = tc.getPOSs(session);
				JSONArray poss = new JSONArray();
				for (POS p : poslist) {
					JSONArray posDesc = new JSONArray();
					posDesc.add(p.getTag());
					posDesc.add(p.getDescription());
					poss.add(posDesc);
				}
				
				List<GlossTag> glosslist = tc.getGlossTags(session);
				JSONArray glossTags = new JSONArray();
				for (GlossTag gt : glosslist) {
					JSONArray gtDesc = new JSONArray();
					gtDesc.add(gt.getTag());
					gtDesc.add(gt.getDescription());
					glossTags.add(gtDesc);
				}
				
				// Tag lists travel with the phrase so the editor gets all it needs in one round
				// trip.
				JSONObject staticData = new JSONObject();
				staticData.put("postags", poss);
				staticData.put("glosstags", glossTags);
				
				JSONObject allData = new JSONObject();
				allData.put("static", staticData);
				allData.put("phrase", jsonPhrase);
				
				System.out.println("result: " + jsonPhrase);
				out.println(allData);
			} else if (cmd.equals("set")) {	
				JSONObject phrase = (JSONObject) jdata.get("phrase");
				System.out.println("phrase: " + phrase);
									
				// Any changes made through this session are persisted only by the commit below; an
				// exception before it skips the commit.
				JSONObject result = tc.setJSONPhrase(user, session, phrase);
				
				out.println(result);
			}
			
			session.getTransaction().commit();
			session.close();
		} catch (Exception e) {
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
