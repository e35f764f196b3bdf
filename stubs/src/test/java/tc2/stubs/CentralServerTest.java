// Tests of the central server through the stand-in launcher, against the PostgreSQL database tc2.
package tc2.stubs;

import static org.junit.Assert.*;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.eclipse.jetty.server.Server;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The central server's servlets hosted by the launcher, on the PostgreSQL that .ci/run starts. */
public class CentralServerTest {
	/**
	 * Shared by every test in the class: started once before the first test and stopped after the
	 * last, so all tests go to one server and one database.
	 */
	static Server server;
	static String base;
	/**
	 * JUnit 4 makes a new instance for each test method, so each test gets its own nanoTime-based
	 * word; rows from earlier tests or runs in the same database then never match that word.
	 */
	final String tag = "t" + System.nanoTime();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; the server's URI reports the real one.
		server = CentralServer.start(0);
		base = server.getURI().toString().replaceAll("/$", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Each client gets its own CookieManager, so the session cookie that WikiLogin sets comes back
	 * on later requests. Separate clients therefore act as separate users. Name and password go
	 * into the form unencoded, so they must not contain characters that need URL encoding.
	 */
	static HttpClient signIn(String name, String password) throws Exception {
		HttpClient c = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String r = post(c, "/tc2wiki/api.php", "action=login&lgname=" + name + "&lgpassword=" + password + "&format=json",
			"application/x-www-form-urlencoded");
		assertEquals("{\"login\":{\"result\":\"Success\"}}", r);
		return c;
	}

	static String get(HttpClient c, String path) throws Exception {
		return c.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * Returns the body whatever the status code, so error replies reach the assertions as text.
	 */
	static String post(HttpClient c, String path, String body, String type) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", type)
			.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return c.send(req, HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * Posts the raw JSON command to /tc2/<servlet> and parses the reply. The reply can be an
	 * object or an array, so callers cast it to what they expect.
	 */
	static Object json(HttpClient c, String servlet, String body) throws Exception {
		return new JSONParser().parse(post(c, "/tc2/" + servlet, body, "text/plain; charset=UTF-8"));
	}

	static String form(HttpClient c, String servlet, String params) throws Exception {
		return post(c, "/tc2/" + servlet, params, "application/x-www-form-urlencoded");
	}

	/**
	 * Builds a phrase of two words, "Dogs" (N) and the given word (V). Each word has two
	 * morphemes: the first carries a meaning and the second a gloss. Global tags 1 and 15 are
	 * attached. The word also ends the phrase text, e.g. word "howled" gives "Dogs howled".
	 */
	static String phraseJson(long id, String word) {
		return "{\"id\":" + id + ",\"phrase\":\"Dogs " + word + "\",\"translation\":\"The dogs barked\",\"validity\":\"VALID\","
			+ "\"woif\":1,\"gtset\":1,\"constr\":\"simple\",\"globtags\":[{\"id\":1},{\"id\":15}],\"words\":["
			+ "{\"latin\":\"Dogs\",\"pos\":\"N\",\"morphemes\":[{\"morph\":\"dog\",\"meaning\":\"dog\"},{\"morph\":\"s\",\"gloss\":\"PL.DEF\"}]},"
			+ "{\"latin\":\"" + word + "\",\"pos\":\"V\",\"morphemes\":[{\"morph\":\"bark\",\"meaning\":\"bark\"},{\"morph\":\"ed\",\"gloss\":\"PAST\"}]}]}";
	}

	/** A new text of the user's in the given language with one phrase annotated with the word; returns the phrase id. */
	static long annotatedPhrase(HttpClient c, String lang, String word) throws Exception {
		// The text is created with exactly one new phrase, so the reply's first phrase is the one
		// to annotate.
		JSONObject t = (JSONObject) json(c, "Text", "{\"cmd\":\"set\",\"text\":{\"title\":\"T\",\"titleTransl\":\"\",\"iso639\":\"" + lang
			+ "\",\"plaintext\":\"Dogs " + word + ".\",\"public\":false,\"group\":\"1\",\"newphrases\":[\"Dogs " + word + "\"]}}");
		long id = (Long) ((JSONObject) ((JSONArray) t.get("phrases")).get(0)).get("id");
		JSONObject set = (JSONObject) json(c, "Phrase", "{\"cmd\":\"set\",\"phrase\":" + phraseJson(id, word) + "}");
		// Passing the whole reply as the message shows the server's error text if the save fails.
		assertNull(set.toString(), set.get("error"));
		return id;
	}

	@Test
	public void phraseRoundTripsAndOnlyWritersMayChangeIt() throws Exception {
		HttpClient owner = signIn("owner", "ownerpass");
		long id = annotatedPhrase(owner, "eng", "barked");
		// Reads the phrase back and checks that values from phraseJson survived the save, down to
		// the second morpheme's gloss.
		JSONObject p = (JSONObject) ((JSONObject) json(owner, "Phrase", "{\"cmd\":\"get\",\"id\":" + id + "}")).get("phrase");
		assertEquals("The dogs barked", p.get("translation"));
		assertEquals(1L, p.get("woif"));
		assertEquals(2, ((JSONArray) p.get("globtags")).size());
		JSONObject dogs = (JSONObject) ((JSONArray) p.get("words")).get(0);
		assertEquals("N", dogs.get("pos"));
		JSONObject s = (JSONObject) ((JSONArray) dogs.get("morphemes")).get(1);
		assertEquals("PL.DEF", s.get("gloss"));

		// A second user may not overwrite the owner's phrase, but the admin may; the admin's reply
		// carries the new text built from "howled".
		JSONObject refused = (JSONObject) json(signIn("other", "otherpass"), "Phrase", "{\"cmd\":\"set\",\"phrase\":" + phraseJson(id, "x") + "}");
		assertEquals("ERROR: No permission to modify this phrase.", refused.get("message"));
		JSONObject byAdmin = (JSONObject) json(signIn("admin", "adminpass"), "Phrase", "{\"cmd\":\"set\",\"phrase\":" + phraseJson(id, "howled") + "}");
		assertEquals("Dogs howled", byAdmin.get("phrase"));
	}

	@Test
	public void textIsSetReadAndDeleted() throws Exception {
		HttpClient owner = signIn("owner", "ownerpass");
		// Two new phrases, so the text should come back with two phrase rows.
		JSONObject t = (JSONObject) json(owner, "Text", "{\"cmd\":\"set\",\"text\":{\"title\":\"Dogs\",\"titleTransl\":\"Hunder\",\"iso639\":\"nob\","
			+ "\"plaintext\":\"A. B.\",\"public\":true,\"group\":\"1\",\"newphrases\":[\"A\",\"B\"]}}");
		long id = (Long) t.get("id");
		JSONObject got = (JSONObject) json(owner, "Text", "{\"cmd\":\"get\",\"id\":" + id + "}");
		// The stored code nob comes back as its language name.
		assertEquals("Norwegian Bokmål", got.get("lang"));
		assertEquals(true, got.get("public"));
		assertEquals(false, got.get("readonly"));
		JSONArray phrases = (JSONArray) got.get("phrases");
		assertEquals(2, phrases.size());
		// The text is public, so another user can read it, but only with readonly set.
		JSONObject other = (JSONObject) json(signIn("other", "otherpass"), "Text", "{\"cmd\":\"get\",\"id\":" + id + "}");
		assertEquals(true, other.get("readonly"));

		Object b = ((JSONObject) phrases.get(1)).get("id");
		// Deleting the second phrase should leave only "A", with its original id.
		JSONObject left = (JSONObject) json(owner, "Text", "{\"cmd\":\"deletephrases\",\"text\":{\"id\":" + id + ",\"deletephrases\":[" + b + "]}}");
		assertEquals("[{\"phrase\":\"A\",\"id\":" + ((JSONObject) phrases.get(0)).get("id") + "}]", left.get("phrases").toString());
		// A successful text deletion answers with an empty object; reading the text afterwards
		// gives an error message.
		assertEquals("{}", json(owner, "Text", "{\"cmd\":\"deletetext\",\"text\":{\"id\":" + id + "}}").toString());
		JSONObject gone = (JSONObject) json(owner, "Text", "{\"cmd\":\"get\",\"id\":" + id + "}");
		assertEquals("ERROR: Text not found (deleted already?)", gone.get("message"));
	}

	@Test
	public void commonCompletesLanguagesAndListsTags() throws Exception {
		// A client with no sign-in: Common is expected to answer without a session.
		HttpClient c = HttpClient.newHttpClient();
		// Completing "nor" returns a [code, name] pair for each matching language.
		assertEquals("[[\"nor\",\"Norwegian\"],[\"nob\",\"Norwegian Bokmål\"]]",
			json(c, "Common", "{\"cmd\":\"compl\",\"type\":\"language\",\"data\":\"nor\"}").toString());
		JSONObject constr = (JSONObject) json(c, "Common", "{\"cmd\":\"list\",\"type\":\"construction\",\"tagset\":1}");
		// These counts are fixed by the contents of the tc2 database for tagset 1.
		assertEquals(8, ((JSONArray) constr.get("names")).size());
		assertEquals(16, ((JSONArray) constr.get("tags")).size());
		assertEquals("[{\"id\":1,\"n\":\"Global tags\"}]", constr.get("tagsets").toString());
		assertEquals("[\"ADJ\",\"adjective\"]", ((JSONArray) json(c, "Common", "{\"cmd\":\"list\",\"type\":\"pos\"}")).get(0).toString());
		assertEquals(8, ((JSONArray) json(c, "Common", "{\"cmd\":\"list\",\"type\":\"glosstag\"}")).size());
	}

	@Test
	public void autoSuggestOffersAWordAnnotatedBefore() throws Exception {
		HttpClient owner = signIn("owner", "ownerpass");
		annotatedPhrase(owner, "eng", tag);
		// Suggestions line up with the requested words by position. The unique tag was annotated
		// just before and gets a suggestion; "x" plus the tag never was and gets null.
		JSONArray s = (JSONArray) json(owner, "AutoSuggest", "{\"cmd\":\"acompl\",\"lang\":\"eng\",\"words\":[\"" + tag + "\",\"x" + tag + "\"]}");
		JSONObject w = (JSONObject) s.get(0);
		assertEquals(tag, w.get("latin"));
		assertEquals("V", w.get("pos"));
		assertEquals(2, ((JSONArray) w.get("morphemes")).size());
		assertNull(s.get(1));
		// the other user has no text with that word
		assertNull(((JSONArray) json(signIn("other", "otherpass"), "AutoSuggest", "{\"cmd\":\"acompl\",\"lang\":\"eng\",\"words\":[\"" + tag + "\"]}")).get(0));
	}

	@Test
	public void exportGivesEachFormat() throws Exception {
		HttpClient owner = signIn("owner", "ownerpass");
		long id = annotatedPhrase(owner, "eng", tag);
		// The html export takes a "phrases" parameter; the other formats take "phrase".
		String html = form(owner, "Export", "export=html&phrases=" + id);
		assertTrue(html, html.startsWith("<!DOCTYPE HTML") && html.contains("<span style=\"font-style: italic\">dog</span>"));
		assertTrue(form(owner, "Export", "export=htmlint&phrase=" + id).startsWith("<table"));
		assertTrue(form(owner, "Export", "export=latex&phrase=" + id).contains("\\textit{dog}&PL.DEF"));
		String xml = form(owner, "Export", "export=xml&phrase=" + id);
		// The XML is expected to list DEF as its own gloss element, from the second morpheme's
		// PL.DEF.
		assertTrue(xml, xml.contains("<word id=") && xml.contains("<gloss>DEF</gloss>"));
		// without a sign-in nothing is exported
		assertFalse(form(HttpClient.newHttpClient(), "Export", "export=latex&phrase=" + id).contains("dog"));
	}

	@Test
	public void searchListsPhrasesByTheFormsCriteria() throws Exception {
		HttpClient owner = signIn("owner", "ownerpass");
		annotatedPhrase(owner, "eng", tag);
		// Two phrases with the same unique word, in English and in German, so the plain search
		// finds exactly 2.
		annotatedPhrase(owner, "deu", tag);
		String all = "gtlevels=8&phrase_string=" + tag;
		assertTrue(form(owner, "Search", all).contains("Search result (2 phrases found)"));
		// Adding criteria for language, morpheme, glosses, a global tag and own texts only should
		// narrow the result to the German phrase, with German shown in the language column.
		String page = form(owner, "Search", all + "&language=deu&exact_morph=s&gloss1=1&gloss12op=and&gloss2=6&gtag7=15&ownonly=on");
		assertTrue(page, page.contains("Search result (1 phrases found)") && page.contains("<td class='srchphrcol2'>German</td>"));
		// A different first gloss, joined with "and", matches neither phrase.
		assertTrue(form(owner, "Search", all + "&gloss1=3&gloss12op=and&gloss2=6").contains("Search result (0 phrases found)"));
		// another user finds only public texts, and these are not public
		assertTrue(form(signIn("other", "otherpass"), "Search", all).contains("Search result (0 phrases found)"));
		// a bad number is reported as text, without the stack trace
		String bad = form(owner, "Search", "gtlevels=eight");
		// The error page shows the bad value HTML-escaped.
		assertTrue(bad, bad.contains("&quot;eight&quot;") && !bad.contains("NumberFormatException"));
	}

	@Test
	public void failedRequestsGiveTheirDatabaseConnectionBack() throws Exception {
		HttpClient owner = signIn("owner", "ownerpass");
		// A separate JDBC connection is used to count the other backends on database tc2;
		// pg_backend_pid() leaves this connection out of the count.
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/tc2", "tc2", "tc2")) {
			int before = 0;
			// Each round sends six requests that fail: unknown ids, a missing word list, an
			// unknown tagset and non-numeric parameters. The count after round 0 is the baseline,
			// so connections that a pool opens for the first time count as normal. Rounds 1 and 2
			// must match it; a connection kept by any failed request would raise the count.
			for (int round = 0; round < 3; round++) {
				post(owner, "/tc2/Text", "{\"cmd\":\"get\",\"id\":999999999}", "text/plain");
				post(owner, "/tc2/Phrase", "{\"cmd\":\"get\",\"id\":999999999}", "text/plain");
				post(owner, "/tc2/AutoSuggest", "{\"cmd\":\"acompl\",\"lang\":\"eng\"}", "text/plain");
				post(owner, "/tc2/Common", "{\"cmd\":\"list\",\"type\":\"construction\",\"tagset\":999999}", "text/plain");
				form(owner, "Export", "export=html&phrase=x");
				form(owner, "Search", "gtlevels=x");
				ResultSet r = db.createStatement().executeQuery("select count(*) from pg_stat_activity where datname = 'tc2' and pid <> pg_backend_pid()");
				r.next();
				if (round == 0) before = r.getInt(1);
				else assertEquals(before, r.getInt(1));
			}
		}
	}
}
