/*
 * Runs the desktop client against a stub central server started inside the same JVM. up starts the
 * local parts, loads the central server through a class loader of its own and signs an admin
 * HttpClient in to it, so central and column can read what reached the server. Steps that touch
 * Swing or the shared Hibernate session run on the event thread through edt and click; click also
 * closes the message dialog a step leaves open and returns its message. Tests sign in through
 * Remote, build a local text with localText, upload it with the text window's button and compare
 * local ids with the remote ids LocalRemote pairs them with. Remote's login state and
 * GuiMain.session are static and shared by all tests.
 */
package tc2.standalone;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

import tc2.individual.Phrase;

/**
 * Remote sign-in, upload, prepare for wiki, local copy and the local server's remote routes: the desktop parts (StartTest.up) with the central
 * server of stubs/ on localhost:8080 (appProperties), on the PostgreSQL database tc2 that .ci/run loads.
 */
public class RemoteTest {

    /**
     * A non-null client means the central server is already running in this JVM, so up returns
     * right after StartTest.up.
     */
    static HttpClient reader;

    @BeforeClass
    public static void up() throws Exception {
        StartTest.up();
        if (reader != null) return;
        // The central server gets a class loader of its own without this module's classes: there the first
        // hibernate.cfg.xml is 001's (PostgreSQL) and HibernateUtil holds a session factory of its own.
        List<URL> urls = new ArrayList<URL>();
        // Keeps every class path entry except those under this module's target directory, which is
        // found through the basedir system property.
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
            if (!new File(e).getAbsolutePath().startsWith(new File(System.getProperty("basedir"), "target").getAbsolutePath())) urls.add(new File(e).toURI().toURL());
        // Giving the platform class loader as parent keeps the application class path out, so the
        // server's classes and resources come only from urls.
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        ClassLoader own = Thread.currentThread().getContextClassLoader();
        // The context loader is swapped only around the start call; restoring it afterwards makes
        // this thread's later lookups use the test's own classes and configuration again.
        Thread.currentThread().setContextClassLoader(loader);
        // The server class is reached by reflection because it comes from the other loader; it is
        // started on port 8080.
        loader.loadClass("tc2.stubs.CentralServer").getMethod("start", int.class).invoke(null, 8080);
        Thread.currentThread().setContextClassLoader(own);
        // The cookie manager keeps the session cookie from the login below, and every later
        // central call sends it.
        reader = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Signs in as the admin through a form post to the wiki API; the reply is not checked.
        reader.send(HttpRequest.newBuilder(URI.create("http://localhost:8080/tc2wiki/api.php")).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("action=login&lgname=admin&lgpassword=adminpass&format=json")).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** What the central server holds, read by the admin with a cookie jar of its own. */
    static JSONObject central(String servlet, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:8080/tc2/" + servlet)).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return InterfaceJson.string2Json(reader.send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * FutureTask carries the result back to the test thread: f.get blocks until the event thread
     * has run c and rethrows any failure wrapped in an ExecutionException.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<T>(c);
        EventQueue.invokeLater(f);
        return f.get();
    }

    /** Runs r on the event thread as a click does; closes the message dialog it left open and returns its message, or null. */
    static Object click(Runnable r) throws Exception {
        // r is queued, and the empty task queued after it is dispatched even while r's modal
        // dialog is open, because the dialog's own loop keeps dispatching events; so the wait ends
        // with the dialog still showing.
        EventQueue.invokeLater(r);
        EventQueue.invokeAndWait(() -> { });
        // Only a showing JDialog whose first content component is a JOptionPane counts, and only
        // the first such dialog is closed.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                Object message = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
                // Disposing the dialog ends its modal loop so r can finish; the empty task queued
                // next waits for whatever r does after the dialog returns.
                EventQueue.invokeAndWait(w::dispose);
                EventQueue.invokeAndWait(() -> { });
                return message;
            }
        return null;
    }

    /** The button or text field in c showing the text. */
    static Component find(Container c, String text) {
        // Searches depth first and returns the first button or text component whose text is
        // exactly the given one.
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return k;
            if (k instanceof JTextComponent && text.equals(((JTextComponent) k).getText())) return k;
            Component f = k instanceof Container ? find((Container) k, text) : null;
            if (f != null) return f;
        }
        return null;
    }

    static void login(String user) throws Exception {
        // Each test account's password is its user name followed by "pass".
        assertTrue(Remote.doLogin(user, user + "pass"));
    }

    /** A local text of three phrases, the first annotated; its window open. */
    static GuiText localText() throws Exception {
        // Built on the event thread, where the windows also use GuiMain.session.
        Long id = edt(() -> {
            StringWriter w = new StringWriter();
            // textSet writes its JSON reply into w, which is parsed below for the new text and
            // phrase ids.
            InterfaceJson.textSet((JSONObject) JSONValue.parse("{\"text\":{\"title\":\"Dogs\",\"titleTransl\":\"Hunder\",\"iso639\":\"eng\","
                + "\"plaintext\":\"Dogs barked. Cats slept. Birds sang.\",\"group\":\"1\",\"newphrases\":[\"Dogs barked\",\"Cats slept\",\"Birds sang\"]}}"),
                new PrintWriter(w), GuiMain.session);
            JSONObject t = (JSONObject) JSONValue.parse(w.toString());
            // The id of the first phrase, the only one that is annotated.
            Object a = ((JSONObject) ((JSONArray) t.get("phrases")).get(0)).get("id");
            InterfaceJson.phraseSet((JSONObject) JSONValue.parse("{\"phrase\":{\"id\":" + a + ",\"phrase\":\"Dogs barked\",\"translation\":\"The dogs barked\","
                + "\"validity\":\"VALID\",\"gtset\":1,\"constr\":\"simple\",\"globtags\":[{\"id\":1},{\"id\":15}],\"words\":["
                + "{\"latin\":\"Dogs\",\"pos\":\"N\",\"morphemes\":[{\"morph\":\"dog\",\"meaning\":\"dog\"},{\"morph\":\"s\",\"gloss\":\"PL.DEF\"}]},"
                + "{\"latin\":\"barked\",\"pos\":\"V\",\"morphemes\":[{\"morph\":\"bark\",\"meaning\":\"bark\"},{\"morph\":\"ed\",\"gloss\":\"PAST\"}]}]}}"), GuiMain.session);
            // Moves the session on to a new transaction, so the text and annotation are committed
            // before the window opens.
            GuiMain.nextTransaction(GuiMain.session);
            return (Long) t.get("id");
        });
        // create builds the window through the event queue; the empty invokeAndWait waits for
        // that, after which instanceMap holds the window.
        GuiText.create(id, GuiMain.session);
        EventQueue.invokeAndWait(() -> { });
        return GuiText.instanceMap.get(id);
    }

    static Object upload(GuiText gui) throws Exception {
        // The upload button shows a message dialog only when something goes wrong, so null means
        // the upload raised no message.
        return click(((AbstractButton) find(gui, "upload text"))::doClick);
    }

    static Long remote(Long localId) throws Exception {
        // Looks up the remote id paired with a local text id; null means the text has no pair.
        return edt(() -> LocalRemote.findRemoteId(localId, GuiMain.session));
    }

    static Long remotePhrase(Phrase p) throws Exception {
        return edt(() -> LocalRemote.findRemotePhraseId(p.getId(), GuiMain.session));
    }

    /** The phrases of the text window, in its order. */
    static List<Phrase> phrases(GuiText gui) throws Exception {
        // rowPhrase lists the phrase ids in model row order, and each id is loaded through the
        // shared session.
        return edt(() -> gui.phrasesTable.rowPhrase.stream().map(p -> (Phrase) GuiMain.session.get(Phrase.class, p)).toList());
    }

    /** One field of each phrase of the text on the central server, in its order. */
    static String column(Long remoteText, String key) throws Exception {
        // Reads the remote text as the admin and collects one key from each of its phrases, e.g.
        // "[Dogs barked, Cats slept, Birds sang]" for the key phrase.
        JSONArray phrases = (JSONArray) central("Text", "{\"cmd\":\"get\",\"id\":" + remoteText + "}").get("phrases");
        return phrases.stream().map(p -> ((JSONObject) p).get(key)).toList().toString();
    }

    @Test
    public void remoteLoginSignsInWithTheConfiguredUser() throws Exception {
        // remoteLogin signs in with these static credentials.
        Remote.username = "owner";
        Remote.pwd = "ownerpass";
        // remoteLogin reports its result in a message dialog, which click returns.
        assertEquals("login successful", click(() -> GuiMain.remoteLogin(GuiMain.instance)));
        assertTrue(Remote.login);
        // After a login the texts table has one row for every text in the local database.
        assertEquals(edt(() -> GuiMain.session.createQuery("select count(*) from Text").uniqueResult()), (long) GuiMain.instance.myTextsTable.getRowCount());
    }

    @Test
    public void remoteLoginFailureSaysWhyAndAsksForThePassword() throws Exception {
        Remote.username = "owner";
        Remote.pwd = "wrong";
        // A wrong password leaves Remote.login false and puts the config pane on the right side of
        // the main window.
        assertEquals("login error: WrongPass", click(() -> GuiMain.remoteLogin(GuiMain.instance)));
        assertFalse(Remote.login);
        assertSame(WindowsTest.get(GuiMain.instance, "configScrollPane"), edt(() -> GuiMain.instance.jSplitPane.getRightComponent()));
        // The server URL is pointed at a port where nothing listens, so the connection fails and
        // the offline message appears; finally restores the URL for later tests.
        Remote.typecraftCentralURL = "localhost:1";
        try {
            assertEquals("Unable to find remote server.\n(Are you online?)", click(() -> GuiMain.remoteLogin(GuiMain.instance)));
        } finally {
            Remote.typecraftCentralURL = "localhost:8080";
        }
    }

    @Test
    public void uploadSendsTheTextThenUpdatesItAndRemovesDeletedPhrases() throws Exception {
        login("owner");
        GuiText gui = localText();
        // The phrases are read before the upload, in table order, so their local ids can be mapped
        // to remote ids afterwards.
        List<Phrase> phrases = phrases(gui);
        assertNull(upload(gui));
        // The remote id of the text, reached through the first phrase's text.
        Long rid = remote(phrases.get(0).getText().getId());
        JSONObject text = central("Text", "{\"cmd\":\"get\",\"id\":" + rid + "}");
        assertEquals("Dogs", text.get("title"));
        assertEquals("owner", text.get("owner"));
        assertEquals("[Dogs barked, Cats slept, Birds sang]", column(rid, "phrase"));
        JSONObject a = (JSONObject) central("Phrase", "{\"cmd\":\"get\",\"id\":" + remotePhrase(phrases.get(0)) + "}").get("phrase");
        assertEquals("The dogs barked", a.get("translation"));
        // Global tags 1 and 15 arrive on the server as named tags; the names are sorted because
        // their order is not fixed.
        assertEquals("[Agreement, decl]", ((JSONArray) a.get("globtags")).stream().map(g -> ((JSONObject) g).get("name")).sorted().toList().toString());
        JSONObject dogs = (JSONObject) ((JSONArray) a.get("words")).get(0);
        assertEquals("N", dogs.get("pos"));
        assertEquals("dog", ((JSONObject) ((JSONArray) dogs.get("morphemes")).get(0)).get("meaning"));
        assertEquals("PL.DEF", ((JSONObject) ((JSONArray) dogs.get("morphemes")).get(1)).get("gloss"));

        // the phrase window edits the first phrase and deletes the second
        GuiPhrase.create(phrases.get(0).getId(), GuiMain.session);
        EventQueue.invokeAndWait(() -> { });
        GuiPhrase first = GuiPhrase.instanceMap.get(phrases.get(0).getId());
        ((JTextComponent) find(first, "The dogs barked")).setText("The dogs were barking");
        EventQueue.invokeAndWait(() -> first.dispatchEvent(new WindowEvent(first, WindowEvent.WINDOW_CLOSING)));
        GuiPhrase.create(phrases.get(1).getId(), GuiMain.session);
        EventQueue.invokeAndWait(() -> { });
        GuiPhrase second = GuiPhrase.instanceMap.get(phrases.get(1).getId());
        // The first menu of the phrase window's menu bar holds the "delete" item.
        JMenu options = second.getJMenuBar().getMenu(0);
        for (int i = 0; i < options.getItemCount(); i++)
            if ("delete".equals(options.getItem(i).getText())) assertNull(click(options.getItem(i)::doClick));
        EventQueue.invokeAndWait(second::dispose);

        // A second upload keeps the same remote text id and updates it: the remote phrase list
        // drops the deleted second phrase and keeps the order of the rest.
        assertNull(upload(gui));
        assertEquals(rid, remote(phrases.get(0).getText().getId()));
        assertEquals("[" + remotePhrase(phrases.get(0)) + ", " + remotePhrase(phrases.get(2)) + "]", column(rid, "id"));
        a = (JSONObject) central("Phrase", "{\"cmd\":\"get\",\"id\":" + remotePhrase(phrases.get(0)) + "}").get("phrase");
        assertEquals("The dogs were barking", a.get("translation"));
    }

    @Test
    public void prepareForWikiNamesUploadedPhrasesByTheirRemoteIds() throws Exception {
        login("owner");
        GuiText gui = localText();
        // Every phrase is selected; before an upload "prepare for wiki" refuses with a message.
        EventQueue.invokeAndWait(gui.phrasesTable::selectAll);
        assertEquals("Please upload text to server first", click(gui.jMenuItem2::doClick));
        assertNull(upload(gui));
        String wiki = "";
        // The expected text holds one <Phrase> element per phrase with its remote id, each after a
        // newline; substring(1) drops the first newline.
        for (Phrase p : phrases(gui)) wiki += "\n<Phrase>" + remotePhrase(p) + "</Phrase>";
        // After the upload the dialog's message is a panel, and its second component is the text
        // area with the wiki lines.
        JPanel shown = (JPanel) click(gui.jMenuItem2::doClick);
        assertEquals(wiki.substring(1), ((JTextArea) shown.getComponent(1)).getText());
    }

    @Test
    public void localCopyDetachesAnotherUsersTextSoThatItUploadsAnew() throws Exception {
        login("owner");
        GuiText gui = localText();
        assertNull(upload(gui));
        Long id = phrases(gui).get(0).getText().getId();
        Long first = remote(id);
        login("other");
        // The text belongs to "owner" on the central server, so "other" may not upload it.
        assertEquals("No permission to upload this text.\nMake a local copy first.", upload(gui));

        // the popup of the texts table offers "local copy" for an uploaded text
        GuiMain main = GuiMain.instance;
        assertNull(click(((AbstractButton) find(main, "my texts"))::doClick));
        // The text's model row is turned into a view row, since the table view may order rows
        // differently, and its cell in column 1 gives the point to press.
        Rectangle cell = main.myTextsTable.getCellRect(main.myTextsTable.convertRowIndexToView(main.myTextsTable.rowText.indexOf(id)), 1, true);
        // A right button press flagged as popup trigger opens the table's popup; for an uploaded
        // text the local copy item is enabled.
        EventQueue.invokeAndWait(() -> main.myTextsTable.dispatchEvent(
            new MouseEvent(main.myTextsTable, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 1, cell.y + 1, 1, true, MouseEvent.BUTTON3)));
        assertTrue(main.popup.isVisible() && main.menuItem1.isEnabled());
        assertNull(click(main.menuItem1::doClick));
        // The local copy removes the text's pair, so it no longer has a remote id.
        assertNull(remote(id));

        // Without a pair the upload creates a new remote text owned by "other", while the first
        // remote text stays with "owner".
        assertNull(upload(gui));
        assertNotEquals(first, remote(id));
        assertEquals("other", central("Text", "{\"cmd\":\"get\",\"id\":" + remote(id) + "}").get("owner"));
        assertEquals("owner", central("Text", "{\"cmd\":\"get\",\"id\":" + first + "}").get("owner"));
    }

    @Test
    public void localServerSignsInAndUploadsThroughHttp() throws Exception {
        String local = "http://localhost:2001/tc2/";
        // login.jsp on the local server signs the desktop client in to the central server and
        // reports the result in its page.
        assertTrue(Remote.post(local + "jsp/login.jsp", "wpName=owner&wpPassword=x").contains("login error: WrongPass"));
        assertTrue(Remote.post(local + "jsp/login.jsp", "wpName=owner&wpPassword=ownerpass").contains("Login successful."));
        String fields = "\"title\":\"Cats\",\"titleTransl\":\"\",\"iso639\":\"eng\",\"plaintext\":\"Cats slept. Birds sang.\",\"public\":false,\"group\":\"1\"";
        JSONObject t = InterfaceJson.string2Json(Remote.post(local + "Text", "{\"cmd\":\"set\",\"text\":{" + fields + ",\"newphrases\":[\"Cats slept\",\"Birds sang\"]}}"));
        // setServer sends the text with the phrase ids the set returned and answers with the same
        // object as the set.
        String sent = "{\"cmd\":\"setServer\",\"text\":{\"id\":" + t.get("id") + "," + fields + ",\"phrases\":" + t.get("phrases") + "}}";
        assertEquals(t, InterfaceJson.string2Json(Remote.post(local + "Text", sent)));
        Long rid = null;
        // the local server commits after it has answered
        for (int i = 0; i < 50 && rid == null; i++, Thread.sleep(100)) rid = remote((Long) t.get("id"));
        assertEquals("Cats", central("Text", "{\"cmd\":\"get\",\"id\":" + rid + "}").get("title"));
        assertEquals("[Cats slept, Birds sang]", column(rid, "phrase"));
    }
}
