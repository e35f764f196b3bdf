/*
 * Starts an embedded HSQLDB server from the hsql/server settings. If the database has no TC2TEXT
 * table yet, it runs two SQL resource scripts over the JDBC connection of a Hibernate session. All
 * of this happens in the constructor, and the running server stays in the public field.
 */
package tc2.standalone;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Scanner;

import org.hibernate.Session;
import org.hsqldb.Server;

import tc2.util.HibernateUtil;

/**
 * class incapsulates database-initialization code.
 */
public class Database {
    public Server server;

    protected Database() {
	server = new Server();
	System.out.println("initializing database...");
	server.putPropertiesFromFile("hsql/server");
	server.start();
	// A new database gets 001's schema and seed and the desktop's own tables, user and group.
	Session session = HibernateUtil.getSessionFactory().openSession();
	try {
	    Connection c = session.connection();
	    // Finding TC2TEXT counts as "already set up", so the scripts run only on the first start
	    // of a given database.
	    if (!c.getMetaData().getTables(null, null, "TC2TEXT", null).next()) {
		// Order matters: the shared schema script runs first, then the local one.
		for (String r : new String[] { "/tc2/schema.sql", "/tc2/standalone/local.sql" })
		    for (String sql : new Scanner(Database.class.getResourceAsStream(r), "UTF-8").useDelimiter("\\A").next().split(";"))
			if (sql.trim().length() > 0) c.createStatement().execute(sql);
		c.commit();
	    }
	} catch (SQLException e) {
	    // A setup failure stops construction. The finally block still closes the session.
	    throw new RuntimeException("cannot set up the database", e);
	} finally {
	    session.close();
	}
	System.out.println("...done");
    }
}
