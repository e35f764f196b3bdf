package tc2.standalone;

import java.io.PrintStream;

public class SwingGUI {
    static Integer userid = 0;
    public static PrintStream log = System.out;

    /**
     * Attempt to start the server from the command line. This attempt may fail
     * with a SecurityException or a BindException.
     */
    public static void main(String[] args) {

        if (args.length > 0 && args[0].equals("debug")) {
            log = System.out;
            SimpleServer.log = System.out;
        }

        // connect to local database
        new Database();

        int port = 2001;
        String docroot = "web";

        try {
            System.out.println("please wait...");
            new SimpleServer(port, docroot);

            // do a test request
            Remote.get("http://localhost:" + port + "/tc2/jsp/template.jsp");
            System.out.println("system initialization complete");
            System.out.println("(listening on http://localhost:" + port + ")");
        } catch (Exception e) {
            SimpleServer.log.println("Unable to start SimpleServer: " + e.getMessage());
            e.printStackTrace();
        }

        GuiMain.create();
    }
}
