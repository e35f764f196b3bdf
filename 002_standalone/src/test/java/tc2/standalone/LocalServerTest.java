/*
 * Exercises the local HTTP server's routes end to end, the way a browser page or a JSON client
 * would call them. Each request goes through call, which opens a connection, posts a body if one
 * is given and returns the reply text for any status; json parses that reply as one JSON object.
 * Before every test newText creates a text of two phrases and annotates the first, and after it
 * deleteText removes the text again. The shared http field keeps the latest connection, so a test
 * reads headers and content type right after the call they belong to. StartTest.up must have
 * started the database, the server and the main window first.
 */
package tc2.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tc2.util.export.ExportHTML;

/** The routes of the local server, called over HTTP as a browser or a JSON client calls them. */
public class LocalServerTest {

    /**
     * The annotation set on the first phrase: "dogs" is a noun of the morphemes dog and s, with s
     * glossed PL, and "bark" is a verb of one morpheme. The search, export and suggestion tests
     * rely on these values.
     */
    static final String WORDS = "[{\"latin\":\"dogs\",\"pos\":\"N\",\"morphemes\":[{\"morph\":\"dog\",\"meaning\":\"dog\",\"gloss\":\"\"},"
        + "{\"morph\":\"s\",\"gloss\":\"PL\"}]},{\"latin\":\"bark\",\"pos\":\"V\",\"morphemes\":[{\"morph\":\"bark\",\"meaning\":\"bark\"}]}]";

    /**
     * Each call replaces this connection, so a test that checks the content type or a header must
     * do so before its next call.
     */
    HttpURLConnection http;
    /**
     * nanoTime makes the title differ from run to run, so page and search checks that look for it
     * match only the text made here.
     */
    String title = "LocalServerTest " + System.nanoTime();
    /**
     * textId is the text made in newText; pid and pid2 are its phrases in the order of newphrases,
     * "dogs bark" then "cats sleep".
     */
    long textId, pid, pid2;

    /**
     * The path has no leading slash, so an empty path asks for the server's root page.
     */
    String call(String method, String path, String body) throws Exception {
        http = (HttpURLConnection) new URL("http://localhost:2001/" + path).openConnection();
        http.setRequestMethod(method);
        // Only a body turns on output, so a GET with a null body sends no content.
        if (body != null) {
            http.setDoOutput(true);
            OutputStream out = http.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // A reply with any status other than 200 is read from the error stream, so tests can
        // assert on error pages too; if that stream is null the method returns "".
        InputStream in = http.getResponseCode() == 200 ? http.getInputStream() : http.getErrorStream();
        // The whole reply is decoded as UTF-8, which the check for the option text "Norwegian
        // Bokmål" needs.
        return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
    }

    /**
     * The cast to JSONObject fails on a reply that is an array, so the AutoSuggest test parses its
     * reply on its own.
     */
    JSONObject json(String path, String body) throws Exception {
        return (JSONObject) new JSONParser().parse(call("POST", path, body));
    }

    @Before
    public void newText() throws Exception {
        // StartTest.up starts the shared parts only on its first call and on every call waits
        // until the event queue is idle.
        StartTest.up();
        // One "set" call with newphrases creates the text and both phrases; the reply holds the
        // new id and a phrases array whose entries carry the phrase ids.
        JSONObject r = json("tc2/Text", "{\"cmd\":\"set\",\"text\":{\"title\":\"" + title + "\",\"titleTransl\":\"dogs\","
            + "\"iso639\":\"eng\",\"plaintext\":\"Dogs bark. Cats sleep.\",\"public\":false,\"group\":\"1\","
            + "\"newphrases\":[\"dogs bark\",\"cats sleep\"]}}");
        textId = (Long) r.get("id");
        JSONArray phrases = (JSONArray) r.get("phrases");
        pid = (Long) ((JSONObject) phrases.get(0)).get("id");
        pid2 = (Long) ((JSONObject) phrases.get(1)).get("id");
        // Only the first phrase is annotated: it gets a translation, VALID, global tag 1 and the
        // WORDS annotation. The second phrase stays bare, which is why the searches below find pid
        // and not pid2.
        json("tc2/Phrase", "{\"cmd\":\"set\",\"phrase\":{\"id\":" + pid + ",\"phrase\":\"dogs bark\",\"translation\":\"Hunde bellen\","
            + "\"validity\":\"VALID\",\"woif\":0,\"gtset\":1,\"constr\":\"plain\",\"globtags\":[{\"id\":1}],\"words\":" + WORDS + "}}");
    }

    @After
    public void deleteText() throws Exception {
        // Uses call rather than json and ignores the reply, because a test may already have
        // deleted the text, and then the server answers with an error object.
        call("POST", "tc2/Text", "{\"cmd\":\"deletetext\",\"text\":{\"id\":" + textId + "}}");
    }

    @Test
    public void pagesAndFilesAnswer() throws Exception {
        assertTrue(call("GET", "", null).contains("/tc2/jsp/template.jsp"));
        assertTrue(call("GET", "tc2/jsp/template.jsp", null).contains("/tc2/jsp/search_phrases.jsp"));
        assertTrue(call("GET", "tc2/jsp/login.jsp", null).contains("wpPassword"));
        // The width shown on the config page is read from ExportHTML in this same JVM, so the page
        // and the test see the same static value.
        assertTrue(call("GET", "tc2/jsp/config.jsp", null).contains("value='" + ExportHTML.getMaxWidth() + "'"));
        // The "my texts" page lists this run's text by its unique title.
        assertTrue(call("GET", "tc2/jsp/my_texts.jsp", null).contains(title));
        assertTrue(call("GET", "tc2/jsp/search_texts.jsp", null).contains("<option value='nob'>Norwegian Bokmål</option>"));
        assertTrue(call("GET", "tc2/jsp/search_phrases.jsp", null).contains("<option value='1'>N</option>"));
        assertTrue(call("GET", "tc2/jsp/pos_tags.jsp", null).contains("<td>V</td><td>verb</td>"));
        assertTrue(call("GET", "tc2/jsp/gloss_tags.jsp", null).contains("<td>PL</td><td>plural</td>"));
        assertTrue(call("GET", "tc2/tc2tabbed.js", null).contains("function ourOnDOMReady"));
        // http still holds the connection of the script request, so this checks the type served
        // for that file.
        assertEquals("text/javascript; charset=utf-8", http.getContentType());
    }

    @Test
    public void textPagesShowTheTextFromTheDatabase() throws Exception {
        // Passing pid marks that phrase's div with a yellow background; the other phrase's div
        // carries no style.
        String editor = call("GET", "tc2/jsp/tceditor.jsp?id=" + textId + "&pid=" + pid, null);
        assertTrue(editor.contains("<h1>" + title + "</h1>"));
        assertTrue(editor.contains("<div id='p" + pid + "' style='background-color:#ffff90'>"));
        assertTrue(editor.contains("<div id='p" + pid2 + "'>"));
        // Id 0 matches no text, so the editor page answers with "Text not found".
        assertTrue(call("GET", "tc2/jsp/tceditor.jsp?id=0", null).contains("Text not found"));
        // The form body is encoded by hand: the spaces in the title become '+', and the rest of
        // the title is letters and digits that need no escaping. Exactly one text matches, and its
        // link points at the editor page for textId.
        String found = call("POST", "tc2/jsp/search_texts.jsp", "language=eng&title=" + title.replace(' ', '+') + "&title_translation=&plain_text=");
        assertTrue(found.contains("<p>1 texts</p>") && found.contains("tceditor.jsp?id=" + textId + "'"));
        // The same title with the language deu finds nothing, because the text was stored as eng.
        assertTrue(call("POST", "tc2/jsp/search_texts.jsp", "language=deu&title=" + title.replace(' ', '+')).contains("<p>0 texts</p>"));
    }

    @Test
    public void textGetSetDeletePhrasesDeleteText() throws Exception {
        JSONObject t = json("tc2/Text", "{\"cmd\":\"get\",\"id\":" + textId + "}");
        assertEquals(title, t.get("title"));
        assertEquals("English", t.get("lang"));
        assertEquals(Boolean.FALSE, t.get("readonly"));
        assertEquals(2, ((JSONArray) t.get("phrases")).size());
        // Deleting pid2 answers with the phrases that are left, so only "dogs bark" with pid
        // remains.
        JSONObject r = json("tc2/Text", "{\"cmd\":\"deletephrases\",\"text\":{\"id\":" + textId + ",\"deletephrases\":[" + pid2 + "]}}");
        assertEquals("[{\"phrase\":\"dogs bark\",\"id\":" + pid + "}]", r.get("phrases").toString());
        // A successful deletetext answers with an empty object.
        assertEquals("{}", json("tc2/Text", "{\"cmd\":\"deletetext\",\"text\":{\"id\":" + textId + "}}").toString());
        // errors come back in the protocol's form
        JSONObject e = json("tc2/Text", "{\"cmd\":\"get\",\"id\":" + textId + "}");
        // A missing text gives error 1 and this message; a second deletetext gets the same object,
        // so the @After call after this test gets only an error.
        assertEquals(1L, e.get("error"));
        assertEquals("ERROR: Text not found (deleted already?)", e.get("message"));
        assertEquals(e, json("tc2/Text", "{\"cmd\":\"deletetext\",\"text\":{\"id\":" + textId + "}}"));
    }

    @Test
    public void phraseSetReadsBackAndARefusedSetChangesNothing() throws Exception {
        // Reads back the values newText set on the first phrase.
        JSONObject p = (JSONObject) json("tc2/Phrase", "{\"cmd\":\"get\",\"id\":" + pid + "}").get("phrase");
        assertEquals("Hunde bellen", p.get("translation"));
        assertEquals("plain", p.get("constr"));
        String words = p.get("words").toString();
        assertTrue(words, words.contains("\"gloss\":\"PL\"") && words.contains("\"latin\":\"bark\""));
        // "NOPE" is not a POS tag, so the whole set is refused with the generic error message.
        JSONObject e = json("tc2/Phrase", "{\"cmd\":\"set\",\"phrase\":{\"id\":" + pid + ",\"phrase\":\"changed\",\"translation\":\"\","
            + "\"validity\":\"VALID\",\"gtset\":1,\"globtags\":[],\"words\":[{\"latin\":\"x\",\"pos\":\"NOPE\",\"morphemes\":[]}]}}");
        assertEquals("ERROR: unexpected error", e.get("message"));
        // After the refused set the phrase text and the string form of its words equal those read
        // before it, so no part of the failed set was stored.
        p = (JSONObject) json("tc2/Phrase", "{\"cmd\":\"get\",\"id\":" + pid + "}").get("phrase");
        assertEquals("dogs bark", p.get("phrase"));
        assertEquals(words, p.get("words").toString());
    }

    @Test
    public void autoSuggestGivesEarlierAnnotation() throws Exception {
        // AutoSuggest answers with an array of one entry per word, so the reply is parsed here and
        // not through json.
        JSONArray a = (JSONArray) new JSONParser().parse(call("POST", "tc2/AutoSuggest",
            "{\"cmd\":\"acompl\",\"lang\":\"eng\",\"words\":[\"dogs\",\"LocalServerTest\"]}"));
        // "dogs" was annotated as N in newText, so its suggestion carries N; the test class name
        // was never annotated as a word, so its entry is null.
        assertEquals("N", ((JSONObject) a.get(0)).get("pos"));
        assertEquals(null, a.get(1));
    }

    @Test
    public void exportGivesEachFormat() throws Exception {
        // An html export of one phrase comes as an attachment named after the phrase id.
        String html = call("POST", "tc2/Export", "export=html&phrase=" + pid);
        assertEquals("attachment; filename=tc2_export_p" + pid + ".html", http.getHeaderField("Content-Disposition"));
        assertTrue(html.contains("<html>") && html.contains("dogs bark"));
        // htmlint gives a fragment without an html element, holding both phrases.
        String htmlint = call("POST", "tc2/Export", "export=htmlint&phrases=" + pid + "&phrases=" + pid2);
        assertTrue(!htmlint.contains("<html>") && htmlint.contains("dogs bark") && htmlint.contains("cats sleep"));
        assertTrue(call("POST", "tc2/Export", "export=latex&phrase=" + pid).contains("\\textbf{dogs bark}"));
        assertEquals("text/x-tex", http.getContentType());
        assertTrue(call("POST", "tc2/Export", "export=xml&phrases=" + pid).contains("<original>dogs bark</original>"));
        // An xml export through the phrases parameter has a '+' after the id in its file name.
        assertEquals("attachment; filename=tc2_export_p" + pid + "+.xml", http.getHeaderField("Content-Disposition"));
        // A pdf export answers with an empty body.
        assertEquals("", call("POST", "tc2/Export", "export=pdf&phrase=" + pid));
    }

    @Test
    public void searchGivesTheResultsPage() throws Exception {
        // This search asks for phrase text, a translation containing "Hunde" and the user's own
        // texts; only pid has that translation. The reply is a full page that loads the tabbed
        // script.
        String page = call("POST", "tc2/Search", "phrase_string=dogs+bark&transl_string=Hunde&gtlevels=0&ownonly=1");
        assertTrue(page.contains("ourOnDOMReady('phrSrchRslt')") && page.contains("src='tc2tabbed.js'"));
        assertTrue(page.contains("<input type='checkbox' name='phrases' value='" + pid + "'/>"));
        assertFalse(page.contains("value='" + pid2 + "'"));
        page = call("POST", "tc2/Search", "phrase_string=dogs&gtlevels=0&writeonly=1");
        assertTrue(page.contains("<input type='checkbox' name='phrases' value='" + pid + "'/>"));
        // The search by exact morpheme s, gloss tag 1 and shown annotations links each result to
        // the editor with its text and phrase id; the '&' is escaped as &amp; in the HTML.
        page = call("POST", "tc2/Search", "language=eng&exact_morph=s&gloss1=1&gloss12op=and&gtlevels=0&showann=1");
        assertTrue(page.contains("<a href='/tc2/jsp/tceditor.jsp?id=" + textId + "&amp;pid=" + pid + "'"));
    }

    @Test
    public void commonListsTags() throws Exception {
        // For pos and glosstag the list gives tag and name pairs, so the checks look for one pair
        // in the reply text.
        assertTrue(call("POST", "tc2/Common", "{\"cmd\":\"list\",\"type\":\"pos\"}").contains("[\"V\",\"verb\"]"));
        assertTrue(call("POST", "tc2/Common", "{\"cmd\":\"list\",\"type\":\"glosstag\"}").contains("[\"PL\",\"plural\"]"));
        // The construction list of tag set 1 gives eight names, the single tag set "Global tags",
        // and tag entries with level, name and id.
        JSONObject c = json("tc2/Common", "{\"cmd\":\"list\",\"type\":\"construction\",\"tagset\":1}");
        assertEquals(8, ((JSONArray) c.get("names")).size());
        assertEquals("[{\"id\":1,\"n\":\"Global tags\"}]", c.get("tagsets").toString());
        assertTrue(c.get("tags").toString().contains("{\"level\":7,\"name\":\"Agreement\",\"id\":15}"));
    }

    @Test
    public void configSetsTheHtmlWidthOnlyToAPositiveNumber() throws Exception {
        // ExportHTML's width is static state shared with other tests, so the old value is saved
        // here and restored in finally.
        int width = ExportHTML.getMaxWidth();
        try {
            // width + 7 differs from the current value, so the page accepts it.
            assertTrue(call("POST", "tc2/jsp/config.jsp", "htmlMaxWidth=" + (width + 7)).contains("Configuration settings changed."));
            assertTrue(call("GET", "tc2/jsp/config.jsp", null).contains("value='" + (width + 7) + "'"));
            // "abc" is no number, "-3" is not positive, and width + 7 again is no change, so each
            // of the three leaves the settings unchanged.
            for (String bad : new String[] { "abc", "-3", "" + (width + 7) }) {
                assertTrue(call("POST", "tc2/jsp/config.jsp", "htmlMaxWidth=" + bad).contains("Configuration settings UNCHANGED."));
            }
            assertEquals(width + 7, ExportHTML.getMaxWidth());
        } finally {
            ExportHTML.setMaxWidth(width);
        }
    }
}
