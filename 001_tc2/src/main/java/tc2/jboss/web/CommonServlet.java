/*
 * Serves JSON lookups that, unlike the phrase and suggestion servlets, never read the session
 * user. "compl" with type "language" returns language completions as two-element arrays. "list"
 * returns either construction data for one global tagset or the POS and gloss tag lists as [tag,
 * description] pairs. Each request opens one Hibernate session and transaction, shared by the
 * TypeCraft bean calls and the direct criteria queries, and commits them at the end. An unknown
 * command or type writes nothing, and any exception becomes a JSON object with "error" and
 * "message".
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

import org.hibernate.criterion.Order;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import tc2.common.GlobalTag;
import tc2.common.GlobalTagSet;
import tc2.common.GlossTag;
import tc2.common.POS;
import tc2.jboss.ejb.TypeCraft;
import tc2.jboss.ejb.TypeCraftBean;
import tc2.util.HibernateUtil;

/**
 * Servlet for handling general client requests. It handles
 * only specific autocompletions and some non-protected list
 * of values.
 * 
 */
public class CommonServlet extends HttpServlet {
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
			// Resolved once at init; every later request uses this bean instance.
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
		
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = response.getWriter();
		
		org.hibernate.Session session = null;
		try {
			JSONParser parser = new JSONParser();
			// The posted body must be a JSON object, otherwise the cast or parse fails into the
			// error branch.
			JSONObject jdata = (JSONObject) parser.parse(req.getReader());
			session = HibernateUtil.getSessionFactory().openSession();
			session.beginTransaction();
			String cmd = (String) jdata.get("cmd");
			// Comparing from the literal side means a missing "cmd" simply matches no branch and
			// yields an empty response instead of a NullPointerException.
			if ("compl".equals(cmd)) {
				String type = (String) jdata.get("type");
				String data = (String) jdata.get("data");

				System.err.println("type=" + type);
				System.err.println("data=" + data);

				if ("language".equals(type)) {
					// Only the first two columns of each returned row are used, each turned into a
					// string; for a row ("nor", "Norwegian") the client gets ["nor","Norwegian"],
					// and a null in either column throws.
					List<Object[]> compls = tc.getLangCompletion(session, data, 15);
					JSONArray jsonCompl = new JSONArray();
					for (Object[] o : compls) {
						JSONArray jsonLangs = new JSONArray();
						jsonLangs.add(o[0].toString());
						jsonLangs.add(o[1].toString());
						jsonCompl.add(jsonLangs);
					}
					out.println(jsonCompl.toString());
				}
			} else if ("list".equals(cmd)) {
				String type = (String) jdata.get("type");
				if ("construction".equals(type)) {
					// json-simple parses integral numbers as Long, so the id must be sent as a
					// whole number; a value such as 2.0 becomes a Double and the cast fails.
					Long tagsetId = (Long) jdata.get("tagset");
					// Without a "tagset" id, nothing is written for this branch.
					if (tagsetId != null) {
						GlobalTagSet gts = (GlobalTagSet) session.get(GlobalTagSet.class, tagsetId);

						List<GlobalTag> list = TypeCraftBean.getGlobalTags(tagsetId, session);
						JSONArray tags = new JSONArray();
						for (GlobalTag c : list) {
							tags.add(c.toJSONObject());
						}
						JSONArray names = new JSONArray();
						// The chosen tagset's level names become a plain JSON array of strings.
						List<String> levelNames = gts.getLevelNames();
						names.addAll(levelNames);
						
						// global tagsets for new tags selection
						JSONArray gtagSets = new JSONArray();
						// Every tagset is listed in ascending id order as {"id", "n"}, so the
						// client can offer other tagsets to pick from.
						List<GlobalTagSet> tagSetList = (List<GlobalTagSet>) session.createCriteria(GlobalTagSet.class).addOrder(Order.asc("id")).list();
						for (GlobalTagSet glts : tagSetList) {
							JSONObject g = new JSONObject();
							g.put("id", glts.getId());
							g.put("n", glts.getSetName());
							gtagSets.add(g);
						}
						
						
						// The reply bundles the chosen set's level names, its tags and the list of
						// all tagsets in one object.
						JSONObject tagSets = new JSONObject();
						tagSets.put("names", names);
						tagSets.put("tags", tags);
						tagSets.put("tagsets", gtagSets);
						out.println(tagSets);
					}
				} else if ("pos".equals(type)) {
					// Entries keep the order returned by getPOSs.
					List<POS> list = tc.getPOSs(session);
					JSONArray poss = new JSONArray();
					for (POS p : list) {
						JSONArray posDesc = new JSONArray();
						posDesc.add(p.getTag());
						posDesc.add(p.getDescription());
						poss.add(posDesc);
					}
					out.println(poss);
				} else if ("glosstag".equals(type)) {
					List<GlossTag> list = tc.getGlossTags(session);
					JSONArray glossTags = new JSONArray();
					for (GlossTag gt : list) {
						JSONArray gtDesc = new JSONArray();
						gtDesc.add(gt.getTag());
						gtDesc.add(gt.getDescription());
						glossTags.add(gtDesc);
					}
					out.println(glossTags);
				}
			}
			// The transaction is committed even for these read-only lookups, and this is skipped
			// when any step above throws.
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
