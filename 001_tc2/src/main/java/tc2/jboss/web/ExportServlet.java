/*
 * Exports selected phrases as a download in one of four formats chosen by the "export" request
 * parameter: a full HTML page, bare HTML fragments, LaTeX, or pretty-printed XML. Phrase ids come
 * from the "phrase" or "phrases" parameters and are loaded in one criteria query. Read permission
 * for the session user is then checked on every phrase before any output is written. Unlike the
 * JSON servlets, failures set HTTP 500 and write a plain-text "ERROR:" line.
 */
package tc2.jboss.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

import tc2.individual.Phrase;
import tc2.jboss.ejb.TypeCraft;
import tc2.user.Permission;
import tc2.user.PermissionManager;
import tc2.user.TC2User;
import tc2.util.HibernateUtil;
import tc2.util.export.ExportHTML;
import tc2.util.export.ExportLatex;
import tc2.util.export.ExportXML;

/**
 * Servlet providing phrase structure export to multiple formats. 
 * 
 */
public class ExportServlet extends HttpServlet {
	static final long serialVersionUID = 20070821;

	private TypeCraft tc;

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
		// The character encoding is set before getWriter is called, because a writer's encoding is
		// fixed once it has been obtained.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();

		org.hibernate.Session session = null;
		try {
			String type = req.getParameter("export");
			
			session = HibernateUtil.getSessionFactory().openSession();
			session.beginTransaction();
			TC2User user = (TC2User) session.get(TC2User.class, (Integer) req.getSession().getAttribute("tc2userid"));

			String phraseStr = req.getParameter("phrase");
			// A non-empty "phrase" wins over "phrases": phrase=42 gives [42], while phrase empty
			// with phrases=3&phrases=7 gives [3, 7]. If both are absent the loop iterates over
			// null and throws, and a non-numeric id throws NumberFormatException; both end as a
			// 500.
			String[] phrasesStrings = req.getParameterValues("phrases");
			List<Long> phrasesIds = new Vector<Long>();
			if (phraseStr != null && phraseStr.length() > 0) {
				phrasesIds.add(Long.parseLong(phraseStr));
			} else {
				for (String phrStr : phrasesStrings) {
					phrasesIds.add(Long.parseLong(phrStr));	
				}
			}
			
			// DISTINCT_ROOT_ENTITY collapses duplicate Phrase rows that joins can produce; ids
			// with no matching phrase are simply absent from the result.
			List phrases = session.createCriteria(Phrase.class).add(Restrictions.in("id", phrasesIds)).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).list();
			PermissionManager pm = new PermissionManager();
			// All checks run before any output is written, so one unreadable phrase aborts the
			// whole export rather than yielding a partial file.
			for (Object phrase : phrases) {
				if (!pm.hasPermission(Permission.read, user, (Phrase) phrase)) {
					throw new RuntimeException("No permission to access this phrase.");
				}
			}
			
			// A missing "export" parameter throws here; an unrecognised value writes nothing and
			// still commits.
			if (type.equals("html")) {
				response.setContentType("text/html");
				response.setHeader("Content-Disposition", "attachment; filename=tc2_export.html");
				// Only this branch wraps the phrases in the exporter's header and footer;
				// "htmlint" below writes bare fragments separated by <br>.
				ExportHTML ehtml = new ExportHTML(true, "Generated in TypeCraft.");
				out.println(ehtml.exportHTMLHeader());
				for (Object phrase : phrases) {
					out.println(ehtml.exportPhrase((Phrase)phrase) + "<br>");
				}
				out.println(ehtml.exportHTMLFooter());
			} else if (type.equals("htmlint")) {
				response.setContentType("text/html");
				response.setHeader("Content-Disposition", "attachment; filename=tc2_export.html");		
				ExportHTML ehtml = new ExportHTML(false, "");
				for (Object phrase : phrases) {
					out.println(ehtml.exportPhrase((Phrase)phrase) + "<br>");
				}
			} else if (type.equals("latex")) {
				response.setContentType("text/x-tex");
				response.setHeader("Content-Disposition", "attachment; filename=tc2_export.tex");
				ExportLatex elatex = new ExportLatex();
				for (Object phrase : phrases) {
					out.println(elatex.exportPhrase((Phrase)phrase));
				}
			} else if (type.equals("xml")) {
				response.setContentType("application/xml");
				response.setHeader("Content-Disposition", "attachment; filename=tc2_export.xml");
				// Each phrase appends its own XML under the element from createPhrasesXML, and the
				// element's owning document is then written as a whole.
				Element elText = ExportXML.createPhrasesXML();
	
				for (Object phrase : phrases) {
					((Phrase)phrase).toXML(elText);
				}
				
				OutputFormat format = OutputFormat.createPrettyPrint();
				XMLWriter writer = new XMLWriter(out, format);
				writer.write(elText.getDocument());
				writer.close();
			}
			session.getTransaction().commit();
			session.close();
		} catch (Exception e) {
			e.printStackTrace();
			// The error text goes to the same writer, after any output already produced.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			out.println("ERROR: " + e.getMessage());
		} finally {
			HibernateUtil.close(session);
			out.close();
		}
	}
}
