/*
 * Serves the local editor over HTTP on the loopback interface, answering GET with files from a
 * document root or with generated pages, and POST with the output of data handlers. Each accepted
 * connection gets its own thread, which first starts another thread to wait for the next client.
 * get and post are synchronized on the server object because all handlers share one static
 * Hibernate session, which is passed to GuiMain.nextTransaction after each response. main loads
 * the database and central host, starts the server, then sends one test request to itself.
 */
package tc2.standalone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.hibernate.Session;

import tc2.util.HibernateUtil;

public class SimpleServer implements Runnable {

    /**
     * One session for the whole process, opened when the class loads; the constructor begins its
     * first transaction and every later request reuses it.
     */
    static Session session = HibernateUtil.getSessionFactory().openSession();
    static Integer userid = 0;
    /**
     * Discards all log output unless main receives the debug argument.
     */
    public static PrintStream log = new PrintStream(new NullOutputStream());

    private ServerSocket server = null;
    private int port;
    private String docroot;

    /**
     * Start the web server listening on the specified port, using the specified
     * directory as the document root
     */
    protected SimpleServer(int port, String docroot)
            throws IOException {
        session.beginTransaction();
        this.port = port;
        this.docroot = docroot;
        // the local editor answers this machine only
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // The socket accepts only connections to the loopback address, queueing up to 50; this
        // starts the first listener thread and the constructor returns while it waits in accept.
        this.newListener();
    }

    /*
     * run server
     */
    @Override
    public void run() {
        Socket socket;
        try {
            // If accept fails this thread ends without starting a replacement, so no further
            // connections are taken.
            socket = this.server.accept();
        } catch (IOException e) {
            log.println("SimpleServer died: " + e.getMessage());
            e.printStackTrace();
            return;
        }
        // A new thread takes over waiting for the next client before this one handles its request,
        // so a slow request does not hold up accepting.
        this.newListener();
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            try {
                // input reader
                DataInputStream in = new DataInputStream(socket.getInputStream());
                
                // initial request
                String request = in.readLine();
                String uri = ""; // the uri requested
                log.println("requestLine: " + request);
                // The request line minus the method and its last character is split at the first
                // space. Example: GET /a.html?x=1 HTTP/1.0 becomes a.html?x=1 HTTP/1. and the URI
                // is a.html?x=1, with no leading slash; with no space the URI stays empty.
                if (request.startsWith("GET /")) {

                    // first line of header
                    request = request.substring(5, request.length() - 1).trim();
                    int index = request.indexOf(" ");
                    if (index != -1) {
                        uri = request.substring(0, index);
                    }
                    // HTTP GET method
                    get(uri, in, out);
                }

                // Same parsing for POST, skipping six characters; post rejects an empty URI.
                if (request.startsWith("POST /")) {

                    // first line of header
                    request = request.substring(6, request.length() - 1).trim();
                    int index = request.indexOf(" ");
                    if (index != -1) {
                        uri = request.substring(0, index);
                    }
                    // HTTP POST method
                    post(uri, in, out);
                }
            } catch (Exception e) {
                // Any failure while parsing or handling, such as an unknown content type or POST
                // URI, is answered with status 400 carrying the exception message and an empty
                // body.
                log.println("ERROR: " + e.getMessage());
                e.printStackTrace();
                out.writeBytes("HTTP/1.0 400 " + e.getMessage() + "\r\n");
                out.writeBytes("Content-Type: text/html\r\n\r\n");

                out.flush();
            }
        } catch (IOException e) {
            log.println("error writing response: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                // Each connection serves one request and is closed here.
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Start listening for the next connection
     */
    private void newListener() {
        (new Thread(this)).start();
    }

    /* get and post take one request at a time: their handlers share one Hibernate session */
    private synchronized void get(String uri, DataInputStream in, DataOutputStream out)
            throws IOException, Exception {
        String line = null;

        if (uri.length() == 0) {
            uri = "index.html";
        }

        String uriOrig = uri;

        // parameters
        String parameterString = "";
        // Everything after the first ? is handed unparsed to the generated-page handlers; the part
        // before it selects the file or handler.
        int q = uri.indexOf("?");
        if (q != -1) {
            uriOrig = uri.substring(0, q);
            parameterString = uri.substring(q + 1);
        }

        // discard remaining headers
        while (true) {
            // Headers are read and ignored up to the blank line that ends them.
            line = in.readLine();
            if ((line.length() == 0)
                    || (line.charAt(0) == '\r')
                    || (line.charAt(0) == '\n')) {
                break;
            }
        }

        // The content type comes from the extension alone and is chosen before any handler runs; a
        // path with none of the listed extensions fails with an IOException, and .jsp pages are
        // sent as HTML.
        String contentType = "text/unknown";

        log.println("uri: |" + uriOrig + "|");
        log.println("parameterString: |" + parameterString + "|");

        // determine content type
        if (uriOrig.endsWith(".html")) {
            contentType = "text/html; charset=utf-8";
        } else if (uriOrig.endsWith(".htm")) {
            contentType = "text/html; charset=utf-8";
        } else if (uriOrig.endsWith(".js")) {
            contentType = "text/javascript; charset=utf-8";
        } else if (uriOrig.endsWith(".php")) {
            contentType = "text/javascript";
        } else if (uriOrig.endsWith(".css")) {
            contentType = "text/css";
        } else if (uriOrig.endsWith(".png")) {
            contentType = "image/png";
        } else if (uriOrig.endsWith(".jpg")) {
            contentType = "image/jpeg";
        } else if (uriOrig.endsWith(".gif")) {
            contentType = "image/gif";
        } else if (uriOrig.endsWith(".xml")) {
            contentType = "text/xml; charset=utf-8";
        } else if (uriOrig.endsWith(".jsp")) {
            contentType = "text/html;charset=UTF-8";
        } else if (uriOrig.endsWith(".ico")) {
            contentType = "image/x-icon";
        } else {
            throw new IOException("unknown content type (uri: " + uriOrig + ")");
        }

        log.println("contentType: " + contentType);

        byte[] responseBody;

        // Paths are matched exactly, without the leading slash; each page's text is encoded as
        // UTF-8, and only tceditor is given the shared session.
        if (uriOrig.equals("tc2/jsp/search_phrases.jsp")) {
            responseBody = Get.searchPhrases(parameterString).getBytes("UTF8");
        } else if (uriOrig.equals("tc2/jsp/search_texts.jsp")) {
            responseBody = Get.searchTexts(parameterString).getBytes("UTF8");
        } else if (uriOrig.equals("tc2/jsp/tceditor.jsp")) {
            responseBody = Get.tceditor(parameterString, session).getBytes("UTF8");
        } else if (uriOrig.equals("tc2/jsp/my_texts.jsp")) {
            responseBody = Get.myTexts(parameterString).getBytes("UTF8");
        } else if (uriOrig.equals("tc2/jsp/pos_tags.jsp")) {
            responseBody = Get.tagList("POSTags").getBytes("UTF8");
        } else if (uriOrig.equals("tc2/jsp/gloss_tags.jsp")) {
            responseBody = Get.tagList("GlossTags").getBytes("UTF8");
        } else if (uriOrig.equals("tc2/jsp/template.jsp")) {
            responseBody = Get.template(parameterString).getBytes("UTF8");
        } else if (uriOrig.equals("tc2/jsp/login.jsp")) {
            responseBody = Get.login(parameterString).getBytes("UTF8");
        } else if (uriOrig.equals("tc2/jsp/config.jsp")) {
            responseBody = Get.config(parameterString).getBytes("UTF8");
        } else {
            // Any other path is read from the document root.
            responseBody = getBytes(uriOrig);
        }

        try {
            // Send the response, with content and a blank line
            out.writeBytes("HTTP/1.0 200 OK\r\n");
            out.writeBytes("Content-Length: " + responseBody.length + "\r\n");
            out.writeBytes("Content-Type: " + contentType + "\r\n\r\n");

            out.write(responseBody);
            out.flush();
        } catch (IOException ex) {
            // ignore
        } finally {
            // Runs even when writing the response fails, so the session is passed on after every
            // response attempt.
            GuiMain.nextTransaction(session);
        }
    }

    /**
     * Reads headers up to the blank line, then exactly Content-Length bytes of body decoded as
     * UTF-8, and dispatches on the exact URI. Handlers write into a string buffer and may change
     * response headers through outputHeader.
     */
    private synchronized void post(String uri, DataInputStream in, DataOutputStream out)
            throws IOException, Exception {

        String line = null;
        int contentLength = 0;

        // process header
        while (true) {

            line = in.readLine();

            // get contentLength from header
            if (line.startsWith("Content-Length: ")) {
                // Only a header spelled exactly Content-Length: in this case is recognised, so
                // Content-Length: 42 gives 42; without it the length stays 0 and the body is
                // empty.
                contentLength = Integer.parseInt(line.substring(16));
            }

            log.println("header: " + line);

            if ((line.length() == 0)
                    || (line.charAt(0) == '\r')
                    || (line.charAt(0) == '\n')) {
                break;
            }
        }

        // read message body
        byte[] requestBody = new byte[contentLength];
        // Blocks until the whole body has arrived, which relies on the loop above having consumed
        // every header line.
        in.readFully(requestBody, 0, contentLength);
        String inputMessageBody = new String(requestBody, "UTF8");

        // malformed header
        if (uri.length() == 0) {
            // Checked only after the body is read, so the input is already consumed when the 400
            // is sent.
            throw new IOException("Malformed Header");
        }

        // setup output header
        Map<String, String> outputHeader = new HashMap<String, String>();
        // Default response type; a handler or the search_texts branch may overwrite it.
        outputHeader.put("Content-Type", "text/plain");

        log.println("uri: |" + uri + "|");
        log.println("contentLength: " + contentLength);
        log.println("inputMessageBody: " + inputMessageBody);

        String outputMessageBody = "";

        // output stream
        StringWriter sw = new StringWriter();
        PrintWriter out2 = new PrintWriter(sw);

        // input stream (from string)
        StringReader in2 = new StringReader(inputMessageBody);

        // deal with the URI
        if (uri.equals("tc2/Text")) {
            // Some handlers take the body as a string, while AutoSuggest and Common read it
            // through the StringReader in2.
            Post.textFactorized2(inputMessageBody, out2, outputHeader, session);
        } else if (uri.equals("tc2/Phrase")) {
            Post.phraseFactorized2(inputMessageBody, out2, outputHeader, session);
        } else if (uri.equals("tc2/AutoSuggest")) {
            Post.autoSuggestFactorized(in2, out2, outputHeader, session);
        } else if (uri.equals("tc2/Export")) {
            Post.exportFactorized2(inputMessageBody, out2, outputHeader, session);
        } else if (uri.equals("tc2/Search")) {
            Post.searchFactorized2(inputMessageBody, out2, outputHeader, session);
        } else if (uri.equals("tc2/Common")) {
            Post.commonFactorized(in2, out2, outputHeader, session);
        } else if (uri.equals("tc2/jsp/search_texts.jsp")) {
            // output is produced below
        } else if (uri.equals("tc2/jsp/login.jsp")) {
            Post.login2(inputMessageBody, out2, outputHeader);
        } else if (uri.equals("tc2/jsp/config.jsp")) {
            Post.config2(inputMessageBody, out2, outputHeader);
        } else {
            throw new Exception("unknown POST URI: " + uri);
        }

        // get the output and return it
        if (uri.equals("tc2/jsp/search_texts.jsp")) {
            // search_texts.jsp reuses the GET page generator with the POST body as its parameter
            // string and answers HTML.
            outputMessageBody = Get.searchTexts(inputMessageBody);
            outputHeader.put("Content-Type", "text/html; charset=UTF-8");
        } else {
            outputMessageBody = sw.toString();
        }

        log.println("outputMessageBody: " + outputMessageBody);

        // send response
        byte[] outputBytes = outputMessageBody.getBytes("UTF8");
        try {
            // Send the response, with content and a blank line
            out.writeBytes("HTTP/1.0 200 OK\r\n");
            out.writeBytes("Content-Length: " + outputBytes.length + "\r\n");
            // Content-Length above is the UTF-8 byte count, not the character count; the other
            // headers follow in HashMap order, which is unspecified.
            for (Map.Entry<String, String> e : outputHeader.entrySet()) {
                out.writeBytes(e.getKey() + ": " + e.getValue() + "\r\n");
            }
            out.writeBytes("\r\n");
            out.write(outputBytes);
            out.flush();
        } catch (IOException ex) {
            // ignore
        } finally {
            GuiMain.nextTransaction(session);
        }
    }

    public byte[] getBytes(String filename)
            throws IOException {
        // Find this file in the docroot
        String fullName = this.docroot + File.separator + filename;
        log.println("retrieving: |" + fullName + "|");
        // Canonical paths resolve .. and symbolic links before the containment check; for example,
        // with docroot web the name ../secret.txt resolves outside web and is refused.
        File f = new File(fullName).getCanonicalFile();
        String basePath = new File(this.docroot + File.separator).getCanonicalPath();
        // A trailing separator is forced so a sibling folder such as web2 does not count as lying
        // inside web.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!f.getPath().startsWith(basePath)) {
            throw new IOException("File not found: " + filename);
        }
        int len = (int) f.length();
        // File.length also returns 0 for a missing file, so a missing and an empty file both end
        // here.
        if (len == 0) {
            throw new IOException("File length is zero: " + filename);
        }

        // Get a stream to read from the file
        FileInputStream fis = new FileInputStream(f);
        DataInputStream dis = new DataInputStream(fis);

        // Read the file contents into a byte[] array
        byte[] data = new byte[len];
        try {
            // Reads exactly len bytes; the stream is closed even if reading fails.
            dis.readFully(data);
        } finally {
            dis.close();
        }

        return data;
    }

    /**
     * Starts the server on fixed port 2001 with document root web, relative to the working
     * directory.
     */
    public static void main(String[] args) {

        if (args.length > 0 && args[0].equals("debug")) {
            log = System.out;
        }


        int port = 2001;
        String docroot = "web";

        // connect to local database
        new Database();

        try {
            // the central server that appProperties names, as the window's config reads it
            Properties props = new Properties();
            // If appProperties cannot be opened, the IOException is caught below and no server is
            // started.
            FileInputStream in = new FileInputStream("appProperties");
            props.load(in);
            in.close();
            // typecraftCentral overrides the central host; without it the default is kept.
            Remote.typecraftCentralURL = props.getProperty("typecraftCentral", Remote.typecraftCentralURL);
            System.out.println("please wait...");
            new SimpleServer(port, docroot);

            // do a test request
            Remote.get("http://localhost:" + port + "/tc2/jsp/template.jsp");

            // Printed only if the test GET of template.jsp through the running server succeeded;
            // if it fails the error is logged but the listener threads keep running.
            System.out.println("initialization complete");
            System.out.println("");
            System.out.println(" ************************************");
            System.out.println("* LISTENING ON http://localhost:" + port + " *");
            System.out.println(" ************************************");
        } catch (IOException e) {
            // The message goes to log, which discards it unless debug was given; the stack trace
            // still goes to standard error.
            log.println("Unable to start SimpleServer: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            log.println("Unable to start SimpleServer: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
