/*
 * Talks HTTP to the central server named in typecraftCentralURL, keeping login state in static
 * fields shared by the whole process. doLogin must succeed before getTypecraft or postTypecraft,
 * which check the login flag through ensureLogin and then put the host in front of a relative
 * path. The first login installs a process-wide cookie manager, so cookies set by the login reply
 * go with later HttpURLConnection requests. get and post return the whole response body as text
 * and wrap any failure in SimpleServerException.
 */
package tc2.standalone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.simple.JSONObject;

/**
 * returns data requested from the Typecraft central server
 */
public class Remote {

    public static String typecraftCentralURL = "www.typecraft.org";
    public static String username = "";
    public static String pwd = "";
    /**
     * Set only by doLogin: true after a Success reply, false after any other result.
     */
    public static boolean login = false;
    public static boolean cookiesEnabled = false;

    /**
     * Throws unless doLogin has succeeded; getTypecraft and postTypecraft call it before any
     * request.
     */
    public static void ensureLogin() throws SimpleServerException {
        if (!login) throw new SimpleServerException("please log in first");
        login = true;
    }

    /*
     * login to the central server
     */
    public static boolean doLogin(String u, String p) throws SimpleServerException {
        
        // Installs the default cookie handler once per process, accepting all cookies, so the
        // session cookie from the login reply is kept for later requests.
        if (!cookiesEnabled) {
            CookieManager manager = new CookieManager();
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(manager);
            cookiesEnabled = true;
        }
        
        String u2, p2;
        try {
            // Name and password are URL-encoded so characters such as & or = cannot break the form
            // body.
            u2 = URLEncoder.encode(u, "UTF8");
            p2 = URLEncoder.encode(p, "UTF8");
        } catch (Exception e) {
            throw new SimpleServerException("unexpected error", e);
        }
        try {
            // the name and password go in the posted body, not in the URL
            JSONObject ib = InterfaceJson.string2Json(post("http://" + typecraftCentralURL + "/tc2wiki/api.php",
                    "action=login&lgname=" + u2 + "&lgpassword=" + p2 + "&format=json", "application/x-www-form-urlencoded"));
            // The reply is read as JSON with a login object whose result field is checked; any
            // value other than Success leaves the stored name and password unchanged.
            ib = (JSONObject) ib.get("login");
            String result = (String) ib.get("result");
            if (!result.equals("Success")) {
                login = false;
                throw new SimpleServerException("login error: " + result);
            }
            // Name and password are stored only after a successful login.
            username = u;
            pwd = p;
            login = true;
            return true;
        } catch (Error e) {
            throw new SimpleServerException("error communicating with central server", e);
        }
    }

    /*
     * do a simple http get
     */
    public static String getTypecraft(String phpFile) throws SimpleServerException {
        ensureLogin();
        return get("http://" + typecraftCentralURL + "/" + phpFile);
    }

    /**
     * Reads the response line by line and rejoins the lines with the platform line separator, so a
     * non-empty result always ends with a separator. On any failure the connection is dropped and
     * the exception is wrapped with the URL.
     */
    public static String get(String url_string) throws SimpleServerException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        HttpURLConnection http = null;
        try {
            URL url = new URL(url_string);
            http = (HttpURLConnection) url.openConnection();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(http.getInputStream(), "UTF8"));
            String str;

            while ((str = in.readLine()) != null) {
                pw.println(str);
            }

            in.close();            
        } catch (Exception e) {
            if (http != null) http.disconnect();
            throw new SimpleServerException("error communicating with URL " + url_string, e);
        }
        return sw.toString();
    }

    /*
     * do a simple http post
     */
    public static String postTypecraft(String phpFile, String postBody) throws SimpleServerException {
        ensureLogin();
        return post("http://" + typecraftCentralURL + "/" + phpFile, postBody);
    }

    /**
     * Posts text with a plain-text UTF-8 content type.
     */
    public static String post(String url_string, String postBody) throws SimpleServerException {
        return post(url_string, postBody, "text/plain; charset=UTF-8");
    }

    /**
     * Sends postBody encoded as UTF-8 with the given content type and returns the response body,
     * rebuilt line by line as in get; the writer is flushed so the whole body is sent before the
     * reply is read.
     */
    public static String post(String url_string, String postBody, String contentType) throws SimpleServerException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        HttpURLConnection http = null;
        try {
            // create a url connection object
            URL url = new URL(url_string);
            http = (HttpURLConnection) url.openConnection();

            // set the output to true, indicating you are outputting(uploading) POST data
            http.setDoOutput(true);

            http.setRequestProperty("Content-Length", "" + postBody.length());
            http.setRequestProperty("Content-Type", contentType);

            OutputStreamWriter out = new OutputStreamWriter(http.getOutputStream(), "UTF8");
            out.write(postBody);
            out.flush();

            // read the results from the url
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(http.getInputStream(), "UTF8"));
            String str;
            while ((str = in.readLine()) != null) {
                pw.println(str);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            if (http != null) http.disconnect();
            throw new SimpleServerException("error POSTing to URL "+url_string, e);
        }
        return sw.toString();
    }

    /**
     * Manual check: opens the local database, logs in, posts a phrase set command to tc2/Phrase
     * and prints the reply.
     */
    public static void main(String[] args) throws Exception {
        SwingGUI.log = System.out;
        new Database();
        Remote.doLogin("testuser", "PASSWORD");
        SwingGUI.log.println(
        postTypecraft("tc2/Phrase", 
        "{\"cmd\":\"set\",\"phrase\":{\"gtset\":2,\"translation\":\"The weather got better. TEST2\",\"globtags\":[{\"level\":1,\"name\":\"Arriving\",\"id\":70},{\"level\":5,\"name\":\"scrambling\",\"id\":28},{\"level\":2,\"name\":\"subjectRelative\",\"id\":54},{\"level\":3,\"name\":\"themeSubject\",\"id\":44},{\"level\":7,\"name\":\"quantification\",\"id\":7},{\"level\":6,\"name\":\"imperative\",\"id\":22}],\"lang\":\"Korean\",\"phrase\":\"날씨가 풀리었다\",\"gtlevels\":8,\"validity\":\"VALID\",\"words\":[{\"morphemes\":[{\"gloss\":\"\",\"meaning\":\"weatherQQ\",\"id\":40265,\"morph\":\"nalssi\"},{\"gloss\":\"NOM\",\"meaning\":null,\"id\":40266,\"morph\":\"ka\"}],\"pos\":\"N\",\"latin\":\"nalssika\",\"id\":25474},{\"morphemes\":[{\"gloss\":\"\",\"meaning\":\"solve\",\"id\":40172,\"morph\":\"phul\"},{\"gloss\":\"PASS\",\"meaning\":null,\"id\":40173,\"morph\":\"ri\"},{\"gloss\":\"PST\",\"meaning\":null,\"id\":40174,\"morph\":\"əss\"},{\"gloss\":\"DECL\",\"meaning\":null,\"id\":40175,\"morph\":\"ta\"}],\"pos\":\"V\",\"latin\":\"phulriəssta\",\"id\":25673}],\"constr\":\"Passive-morphological\",\"text_id\":535,\"text_title\":\"철수가찬사를 들었다\",\"id\":8216}}"));
    }
}
