package tc2.util;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Holds the one session factory of the running program, built from its hibernate.cfg.xml.
 */
public class HibernateUtil {

	private static SessionFactory sessionFactory;

	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null)
			sessionFactory = new Configuration().configure().buildSessionFactory();
		return sessionFactory;
	}

	/** Rolls back what the session leaves uncommitted and closes it; a closed or absent session is left alone. */
	public static void close(Session session) {
		if (session == null || !session.isOpen())
			return;
		if (session.getTransaction().isActive())
			session.getTransaction().rollback();
		session.close();
	}
}
