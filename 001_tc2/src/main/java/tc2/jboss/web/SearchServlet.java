/*
 * Handles a posted phrase-search form and replies with an HTML page that lists the matching
 * phrases. doPost turns each non-empty form field into an HQL condition string and puts a matching
 * named parameter in a map. It then adds a visibility rule based on the session's user and builds
 * one query whose joins depend on which conditions were used. Results are printed either as
 * annotated phrases or as a table, inside a form whose checkboxes post to an Export page. One
 * Hibernate session and transaction are opened per request, errors are printed into the page, and
 * the page is closed in every case.
 */
package tc2.jboss.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.hibernate.Query;
import org.hibernate.Session;

import tc2.individual.Phrase;
import tc2.jboss.ejb.TypeCraft;
import tc2.user.TC2Group;
import tc2.user.TC2User;
import tc2.util.HibernateUtil;
import tc2.util.TextUtil;
import tc2.util.export.ExportHTML;

public class SearchServlet extends HttpServlet {

	static final long serialVersionUID = 20070821L;

	private TypeCraft tc;

	/**
	 * Looks up the TypeCraft bean through JNDI when the container starts the servlet. Any lookup
	 * failure becomes a ServletException, so the servlet is not put into service.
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
	 * Replaces the five HTML-special characters with entities so that stored text cannot break the
	 * markup. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input stays null,
	 * and string concatenation then prints it as the word null.
	 */
	private String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Null and the empty string are treated alike; a value of only spaces counts as non-empty.
	 */
	private boolean notEmpty(String s) {
		if (s != null && s.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Any exception after the head is written ends the listing early and prints its message in the
	 * page body. This includes a non-numeric pos, gloss, gtag or gtlevels value.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse response)
			throws ServletException, IOException {
		
		// Must run before the first getParameter call, otherwise the container may already have
		// decoded the form with its default charset.
		req.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>");
		out.println("Phrase search");
		out.println("</title>");
		out.println("<link rel='stylesheet' type='text/css' href='yui/build/reset-fonts-grids/reset-fonts-grids.css'>");
		out.println("<link rel='stylesheet' type='text/css' href='yui/build/assets/skins/sam/skin.css'>");
		out.println("<link rel='stylesheet' type='text/css' href='tc2tabbed.css' />");
		out.println("<script type='text/javascript' src='yui/build/utilities/utilities.js'></script>");
		out.println("<script type='text/javascript' src='yui/build/container/container-min.js'></script>");
		out.println("<script type='text/javascript' src='yui/build/button/button-beta-min.js'></script>");
		out.println("<script type='text/javascript' src='tc2tabbed.js'> </script>");
		// Starts the tabbed-page script once the DOM is ready and passes it the id for this result
		// page.
		out.println("<script type='text/javascript'>\n"
				+ "YAHOO.util.Event.onDOMReady(function(p_sType) { ourOnDOMReady('phrSrchRslt') });\n"
				+ "</script>");
		out.println("</head>");
		out.println("<body>");
		
		Session session = null;
		try {
			HttpSession httpsession = req.getSession();
			// A request without a logged-in user falls back to user id 0, and the visibility rules
			// below are applied for that id.
			Integer userid = (Integer) httpsession.getAttribute("tc2userid");
			if (userid == null) {
				userid = 0;
			}
			
			session = HibernateUtil.getSessionFactory().openSession();
			session.beginTransaction();
			TC2User user = (TC2User) session.get(TC2User.class, userid);
			
			String constrDesc = req.getParameter("constr_desc");
			String phraseString = req.getParameter("phrase_string");
			String translString = req.getParameter("transl_string");
			String exactWord = req.getParameter("exact_word");
			String exactMorph = req.getParameter("exact_morph");
			String meaning = req.getParameter("meaning");

			String language = req.getParameter("language");
		
			String pos1 = req.getParameter("pos1");
			String pos2 = req.getParameter("pos2");
			String pos3 = req.getParameter("pos3");
			
			String gloss1 = req.getParameter("gloss1");
			String gloss2 = req.getParameter("gloss2");
			String gloss3 = req.getParameter("gloss3");
			String gloss12op = req.getParameter("gloss12op");
			String gloss23op = req.getParameter("gloss23op");
			
			String ownonly = req.getParameter("ownonly");
			String writeonly = req.getParameter("writeonly");
			
			String showann = req.getParameter("showann");
			
			boolean wordPresent = false, morphPresent = false, txtPresent = false;
			
			// Each condition string and its named parameter are added together. The keys in this
			// map must match the :names used in the conditions, because every entry is bound to
			// the query later.
			Map<String, Object> parameters = new HashMap<String, Object>();
			
			Vector<String> conditions = new Vector<String>();
			// Free-text fields match anywhere inside the column: "dog" becomes the pattern %dog%.
			// Wildcard characters typed by the user are passed through as they are.
			if (notEmpty(phraseString)) {
				conditions.add("p.phrase like :phrase");
				parameters.put("phrase", "%" + phraseString + "%");
			}
			if (notEmpty(translString)) {
				conditions.add("p.translation like :translation");
				parameters.put("translation", "%" + translString + "%");
			}
			if (notEmpty(constrDesc)) {
				conditions.add("p.constructionDescription like :constrDesc");
				parameters.put("constrDesc", "%" + constrDesc + "%");
			}
			
			// Word-level conditions set wordPresent so that the words join is added. Morpheme
			// conditions set morphPresent, which needs both the words join and the morphemes join.
			if (notEmpty(exactWord)) {
				conditions.add("w.latin = :word");
				parameters.put("word", exactWord);
				wordPresent = true;
			}
			List<Long> posIds = new Vector<Long>();
			// Up to three part-of-speech ids are collected into one in-list; a non-numeric value
			// throws NumberFormatException.
			for (String pos : new String[] { pos1, pos2, pos3 }) {
				if (notEmpty(pos)) {
					posIds.add(Long.parseLong(pos));
				}
			}
			if (posIds.size() > 0) {
				conditions.add("w.POS.id in (:posList)");
				parameters.put("posList", posIds);
				wordPresent = true;
			}
			
			if (notEmpty(exactMorph)) {
				conditions.add("s.morpheme = :morpheme");
				parameters.put("morpheme", exactMorph);
				morphPresent = true;
			}

			if (notEmpty(meaning)) {
				conditions.add("s.meaning = :meaning");
				parameters.put("meaning", meaning);
				morphPresent = true;
			}

			List<Long> glossAndIds = new Vector<Long>();
			List<String> glossAndConds = new Vector<String>();
			List<Long> glossOrIds = new Vector<Long>();
			List<String> glossOrConds = new Vector<String>();
			String glossCond = "";
			
			// gloss2 joins the "and" group if either neighbouring operator is "and"
			if (notEmpty(gloss1) && "and".equals(gloss12op)) {
				glossAndIds.add(Long.parseLong(gloss1));
			}
			
			if (notEmpty(gloss2) && ("and".equals(gloss12op) || "and".equals(gloss23op))) {
				glossAndIds.add(Long.parseLong(gloss2));
			}
			
			if (notEmpty(gloss3) && "and".equals(gloss23op)) {
				glossAndIds.add(Long.parseLong(gloss3));
			}
			
			// gloss2 enters the "or" group only when both operators are "or". Worked example:
			// glosses 5, 7 and 9 with gloss12op "and" and gloss23op "or" give the and-group {5, 7}
			// and the or-group {9}.
			if (notEmpty(gloss1) && "or".equals(gloss12op)) {
				glossOrIds.add(Long.parseLong(gloss1));
			}
			
			if (notEmpty(gloss2) && "or".equals(gloss12op) && "or".equals(gloss23op)) {
				glossOrIds.add(Long.parseLong(gloss2));
			}
			
			if (notEmpty(gloss3) && "or".equals(gloss23op)) {
				glossOrIds.add(Long.parseLong(gloss3));
			}
			
			// Parameter names contain the gloss id, so repeating the same id yields the same key,
			// and the map keeps a single entry with that value.
			for (Long id : glossAndIds) {
				glossAndConds.add(":glossAnd" + id + " in elements(s.gloss)");
				parameters.put("glossAnd" + id, id);
			}
			
			if (glossAndConds.size() > 0) {
				glossCond += "(" + TextUtil.join(glossAndConds, " and ") + ")";
			}
			
			for (Long id : glossOrIds) {
				glossOrConds.add(":glossOr" + id + " in elements(s.gloss)");
				parameters.put("glossOr" + id, id);
			}
			
			if (glossOrConds.size() > 0) {
				// Continuing the example, the result is ((:glossAnd5 in elements(s.gloss) and
				// :glossAnd7 in elements(s.gloss)) or (:glossOr9 in elements(s.gloss))).
				if (glossCond.length() > 0) {
					glossCond += " or ";
				}
				glossCond += "(" + TextUtil.join(glossOrConds, " or ") + ")";
			}
			
			if (glossCond.length() > 0) {
				conditions.add("(" + glossCond + ")");
				morphPresent = true;
			}
			
			if (notEmpty(language))  {
				conditions.add("txt.language.id = :language");
				parameters.put("language", language);
				txtPresent = true;
			}
			
			// gtlevels gives the number of gtag0..gtagN-1 fields the form sent, and it must be
			// present and numeric. Each non-empty tag adds its own required membership in
			// p.constructions.
			String levelsStr = req.getParameter("gtlevels");
			int levels = Integer.parseInt(levelsStr);
			for (int i = 0; i < levels; ++i) {
				String c = req.getParameter("gtag" + i);
				if (notEmpty(c)) {
					conditions.add(":gtag" + i + " in elements(p.constructions)");
					parameters.put("gtag" + i, Long.parseLong(c));
				}
			}
			
			// Visibility rule: ownonly alone, or writeonly for a user in no groups, limits results
			// to the user's own texts. writeonly alone adds texts of the user's groups. Every
			// other combination shows own texts plus texts with non-zero flags, including both
			// boxes set for a user who has groups.
			if ((notEmpty(ownonly) && !notEmpty(writeonly))
					|| (notEmpty(writeonly) && user.getGroups().size() == 0)) {
				conditions.add("txt.owner.id = :owner");
				parameters.put("owner", user.getId());
				txtPresent = true;
			}
			else if (notEmpty(writeonly) && !notEmpty(ownonly)) {
				conditions.add("(txt.owner.id = :owner or txt.group.id in (:groupIds))");
				List<Integer> groupIds = new Vector<Integer>();
				for (TC2Group g : user.getGroups()) {
					groupIds.add(g.getId());
				}
				parameters.put("groupIds", groupIds);
				parameters.put("owner", user.getId());
				txtPresent = true;
			}
			else {
				conditions.add("(txt.owner.id = :owner or txt.flags <> 0)");
				parameters.put("owner", user.getId());
				txtPresent = true;
			}
			
			
			
			// All conditions are joined with "and". The gloss group was wrapped in parentheses
			// above, so its inner "or" stays local to it.
			String condString = TextUtil.join(conditions, " and ");
			
			// distinct is needed because the left joins over words and morphemes give one row per
			// matching word or morpheme, which would repeat a phrase.
			String queryString = "select distinct p from Phrase p";
			queryString += (wordPresent || morphPresent) ? " left join p.words w" : "";
			queryString += (morphPresent) ? " left join w.morphemes s" : "";
			// The text, its language and its owner are fetched in the same query because the
			// listing reads them for every phrase.
			queryString += " left join fetch p.text txt";
			queryString += " left join fetch txt.language l";
			queryString += " left join fetch txt.owner o";
			queryString += condString.length() > 0 ? " where " + condString : "";
			
			System.out.println("QUERY: " + queryString);
						
			Query query = session.createQuery(queryString + " order by p.lastUpdated desc");
			
			// Collection values are bound with setParameterList so that "in (:list)" expands to
			// one placeholder per element; all other values are bound singly.
			for (String k : parameters.keySet()) {
				Object par = parameters.get(k);
				if (par instanceof Collection) {
					System.out.println("list: " + par);
					query.setParameterList(k, (Collection<?>)par);
				}
				else {
					query.setParameter(k, par);
				}
			}
			
			List<Phrase> presult = query.list();
			
			out.println("<p>");
			out.print("Search result (" + presult.size() + " phrases found):"); 
			out.println("</p>");
			out.println("<form id='exportForm' action='Export' method='post'>");
			out.println("<div class='spaced'>");
			out.println("<table id='phrase_tbl'>");
			
			// Any showann value, even an empty one, selects the annotated view.
			if (showann != null) { 				
				out.println("<tr><th class='srchphrcol1'>" +
						"<input id='selectall' type='checkbox' name='selectall' />" +
						"</th><th>Phrase</th></tr>");
				ExportHTML ehtml = new ExportHTML(true, null);
				for (Phrase ph : presult) {
					out.println("<tr>");
					// Each checkbox carries the phrase id, which the surrounding form posts to the
					// Export action.
					out.println("<td><input type='checkbox' name='phrases' value='" + ph.getId() + "'/></td>");
					out.println("<td class='spaced2'>" + 
							ehtml.exportPhrase(ph, "/tc2wiki/Special:TypeCraft/Editor/" + ph.getText().getId() + "/" + ph.getId())
							+ "</td>");				
				}
			}
			else {
				// Timestamps print with minute precision, year first.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				out.println("<tr><th class='srchphrcol1'>" +
						"<input id='selectall' type='checkbox' name='selectall' />" +
						"</th><th>Language</th><th>Phrase</th><th>Translation</th><th>Contributor</th><th>Last changed</th></tr>");
				for (Phrase ph : presult) {
					out.println("<tr>");
					out.println("<td><input type='checkbox' name='phrases' value='" + ph.getId() + "'/></td>");

					out.println("<td class='srchphrcol2'>" + 
							escapeHtml(ph.getLanguage().getCannonName()) + "</td>");
					out.println("<td class='srchphrcol3'>" + 
							"<a href='/tc2wiki/Special:TypeCraft/Editor/" + ph.getText().getId() + "/" + ph.getId() + "' target='_blank'>" 
							+ escapeHtml(ph.getPhrase()) + "</a>"
							+ "</td>");				
					out.println("<td class='srchphrcol4'>" + escapeHtml(ph.getTranslation()) + "</td>");
					out.println("<td class='srchphrcol4'>" + escapeHtml(ph.getText().getOwner().getDisplayName()) + "</td>");
					out.println("<td class='srchphrcol5'>" + df.format(ph.getLastUpdated()) + "</td>");
					out.println("</tr>");
				}
			}
			out.println("</table>");
			out.println("</div>");
			out.println("<input type='hidden' name='export' />");
			out.println("</form>");
			
			out.println("<div>");
			out.print("<button id='bexphtml'>Export in HTML</button> ");
			out.print("<button id='bexplatex'>Export in LaTeX</button> ");
			out.print("<button id='bexpxml'>Export in XML</button>");
			out.println("</div>");
			
			out.println("<div>");
			out.print("<button id='bprepwiki'>Prepare for wiki</button>");
			out.println("</div>");
			// The shown work here only reads, and the transaction is committed before the page is
			// finished.
			session.getTransaction().commit();
			session.close();
		}
		catch (Exception e) {
			out.println(escapeHtml(e.getMessage()));
			e.printStackTrace();
		}
		finally {
			// Runs on success and on failure, so the page always receives its closing tags and the
			// writer is closed.
			HibernateUtil.close(session);
			out.println("</body></html>");
			out.close();
		}
	}
}
