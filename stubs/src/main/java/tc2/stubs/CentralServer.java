// Stand-in for the application server that hosts the central server: binds TypeCraftBean in JNDI and
// serves 001_tc2's servlets as its WEB-INF/web.xml maps them, with the wiki's sign-in stand-in beside them.
package tc2.stubs;

import java.net.InetSocketAddress;

import javax.naming.InitialContext;

import org.eclipse.jetty.jndi.NamingUtil;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import tc2.jboss.ejb.TypeCraftBean;

public class CentralServer {

	public static Server start(int port) throws Exception {
		System.setProperty("java.naming.factory.initial", "org.eclipse.jetty.jndi.InitialContextFactory");
		NamingUtil.bind(new InitialContext(), "TypeCraftApp/TypeCraftBean/local", new TypeCraftBean());
		WebAppContext context = new WebAppContext(System.getProperty("tc2.webapp", "001_tc2/src/main/webapp"), "/");
		context.setParentLoaderPriority(true);
		context.addServlet(WikiLogin.class, "/tc2wiki/api.php");
		Server server = new Server(new InetSocketAddress("localhost", port));
		server.setHandler(context);
		server.start();
		return server;
	}

	/** Serves on localhost, port 8080 unless -Dtc2.port says otherwise. */
	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("tc2.port", 8080)).join();
	}
}
