package tc2.standalone;

import org.hsqldb.Server;

/**
 * class incapsulates database-initialization code.
 */
public class Database {
    public Server server;

    /**
     * Server properties are read from "hsql/server" before the server starts.
     */
    protected Database() {
	server = new Server();
	System.out.println("initializing database...");
	server.putPropertiesFromFile("hsql/server");
	server.start();
	System.out.println("...done");
    }
}
