/*
 * Builds the shared test database once per JVM and hands each caller a new Hibernate session with
 * a transaction already begun. The static loaded flag makes the schema and seed rows run only on
 * the first open. Every call reloads the four tag caches from that session.
 */
package tc2;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Scanner;

import org.hibernate.Session;

import tc2.common.GlobalTag;
import tc2.common.GlobalTagSet;
import tc2.common.GlossTag;
import tc2.common.POS;
import tc2.util.HibernateUtil;

/** Loads tc2/schema.sql and test users into the in-memory database of the test configuration; each session comes with the tag caches loaded. */
public class TestDb {
	private static boolean loaded;

	public static synchronized Session open() throws Exception {
		if (!loaded) {
			Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:tc2test", "SA", "");
			InputStream in = TestDb.class.getResourceAsStream("/tc2/schema.sql");
			// Scanner with the \A delimiter reads the whole resource as one token. The seed rows
			// give users 1 owner, 2 other and 3 admin, group 1 owned by user 1 with no members,
			// and group 3 whose only member is user 3.
			String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next()
				+ ";insert into tc2user (id, username, display_name) values (1, 'owner', 'Owner')"
				+ ";insert into tc2user (id, username, display_name) values (2, 'other', 'Other')"
				+ ";insert into tc2user (id, username, display_name) values (3, 'admin', 'Admin')"
				+ ";insert into tc2group (id, groupname, owner_id) values (1, 'private', 1)"
				+ ";insert into tc2group (id, groupname, owner_id) values (3, 'admins', 3)"
				+ ";insert into tc2group_members (group_id, user_id) values (3, 3)";
			// Splitting on every semicolon means no statement in schema.sql may hold one inside a
			// literal; blank pieces are skipped.
			for (String s : sql.split(";"))
				if (s.trim().length() > 0)
					c.createStatement().execute(s);
			loaded = true;
		}
		Session s = HibernateUtil.getSessionFactory().openSession();
		s.beginTransaction();
		GlossTag.updateValidTags(s);
		POS.updateValidTags(s);
		GlobalTag.updateValidConstructions(s);
		GlobalTagSet.updateValidTagsets(s);
		return s;
	}
}
