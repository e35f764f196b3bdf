// Stand-in for the wiki's sign-in (api.php, posted action=login&lgname=...&lgpassword=...&format=json): checks
// the password in wiki-passwords.properties and puts the id of the TC2User of that name into the HTTP session.
package tc2.stubs;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import tc2.user.TC2User;
import tc2.util.HibernateUtil;

public class WikiLogin extends HttpServlet {

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Properties passwords = new Properties();
		passwords.load(WikiLogin.class.getResourceAsStream("/wiki-passwords.properties"));
		String name = req.getParameter("lgname");
		String result = "NotExists";
		if (name != null && passwords.containsKey(name)) {
			// A matching password gives Success on the first post in this stub, unlike the
			// MediaWiki login API, which first answers NeedToken and wants the token posted back.
			result = passwords.getProperty(name).equals(req.getParameter("lgpassword")) ? "Success" : "WrongPass";
		}
		if (result.equals("Success")) {
			Session session = HibernateUtil.getSessionFactory().openSession();
			TC2User user = (TC2User) session.createCriteria(TC2User.class).add(Restrictions.eq("username", name)).uniqueResult();
			session.close();
			if (user == null) {
				result = "NotExists";
			} else {
				req.getSession().setAttribute("tc2userid", user.getId());
			}
		}
		resp.setContentType("application/json");
		resp.getWriter().print("{\"login\":{\"result\":\"" + result + "\"}}");
	}
}
