/*
 * Answers annotation auto-complete requests posted as a JSON object with a "cmd" field. For
 * "acompl" it loads the logged-in user named by the HTTP session's "tc2userid" attribute. It then
 * asks SuggestAnnotation for Word suggestions for the posted words and language, scoped by the
 * user's groups, and writes them back as a JSON array. Each request opens its own Hibernate
 * session and transaction and commits them at the end. Any exception is reported as a JSON object
 * with "error" and "message" fields rather than an HTTP error status.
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

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import tc2.individual.Word;
import tc2.jboss.ejb.TypeCraft;
import tc2.user.TC2Group;
import tc2.user.TC2User;
import tc2.util.HibernateUtil;
import tc2.util.SuggestAnnotation;

/**
 * Servlet for handling annotation auto-complete, requested by client. 
 * 
 */
public class AutoSuggestServlet extends HttpServlet {
	static final long serialVersionUID = 20091119;


	private TypeCraft tc;

	@Override
	public void init(ServletConfig config) throws ServletException {
		try {
			Context cx = new InitialContext();
			// The JNDI lookup runs once in init; any naming failure becomes a ServletException, so
			// the servlet is not put into service.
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
			// The body must be a JSON object; invalid JSON or a top-level array throws and ends in
			// the error branch below.
			JSONObject jdata = (JSONObject) parser.parse(req.getReader());
			String cmd = (String) jdata.get("cmd");
			System.out.println("cmd: " + cmd);

			
			HttpSession httpsession = req.getSession();
			Integer userid = (Integer) httpsession.getAttribute("tc2userid");
			session = HibernateUtil.getSessionFactory().openSession();
			session.beginTransaction();
			TC2User user = (TC2User) session.get(TC2User.class, userid);

			// Without a loaded user with a positive id, nothing is written, so the client receives
			// an empty body rather than an error.
			if (user != null && user.getId() > 0) {
			
				// A request without "cmd" gives a null here, and the resulting
				// NullPointerException is reported through the error JSON.
				if (cmd.equals("acompl")) {
				
					String lang = (String) jdata.get("lang");
					JSONArray words = (JSONArray) jdata.get("words");
					JSONArray allData = new JSONArray();
					
					// Group and word collections are turned into arrays; a non-string entry in
					// "words" makes the toArray call throw.
					Word[] complWords = SuggestAnnotation.suggestWord(session, user, user.getGroups().toArray(new TC2Group[0]), lang, (String[]) words.toArray(new String[0]));
					
					for (Word w : complWords) {
						// Null suggestions are kept as JSON nulls, so the output has exactly as
						// many entries as complWords, in the same order.
						allData.add(w != null ? w.toJSONObject() : null);
					}
					System.out.println("result: " + allData);
					out.println(allData.toString());
				}
				
			}
			session.getTransaction().commit();
			session.close();
		} catch (Exception e) {
			// Clients detect failure by the presence of "error": 1, since the HTTP status stays at
			// its default.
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
