/*
 * JUnit tests of Phrase and Text against the test database: JSON and XML round trips, refusal of
 * unknown POS and gloss tags, HTML and LaTeX export, and PermissionManager's answers. Each test
 * gets its session from TestDb.open, and close rolls the transaction back, so nothing a test saves
 * is seen by the next. Most tests start from savedPhrase, which stores a JSON phrase in a new
 * English text owned by user 1 in group 1 and reads it back from the database.
 */
package tc2.individual;

import static org.junit.Assert.*;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.Session;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tc2.TestDb;
import tc2.common.GlossTagNotFoundException;
import tc2.common.Language;
import tc2.common.POSTagNotFoundException;
import tc2.user.Permission;
import tc2.user.PermissionManager;
import tc2.user.TC2Group;
import tc2.user.TC2User;
import tc2.util.export.ExportHTML;
import tc2.util.export.ExportLatex;

public class ModelTest {
	/**
	 * One phrase of two words, each a stem and a suffix; the first stem has an empty gloss and the
	 * second stem has no gloss key. Three global tag ids are given, yet the round-trip test
	 * expects two constructions.
	 */
	static final String PHRASE = "{\"phrase\":\"Dogs barked\",\"translation\":\"The dogs barked\",\"validity\":\"UNKNOWN\",\"woif\":1,"
		+ "\"gtset\":1,\"constr\":\"simple\",\"globtags\":[{\"id\":1},{\"id\":15},{\"id\":999}],\"words\":["
		+ "{\"latin\":\"Dogs\",\"pos\":\"N\",\"morphemes\":[{\"morph\":\"dog\",\"meaning\":\"dog\",\"gloss\":\"\"},{\"morph\":\"s\",\"gloss\":\"PL.DEF\"}]},"
		+ "{\"latin\":\"barked\",\"pos\":\"V\",\"morphemes\":[{\"morph\":\"bark\",\"meaning\":\"bark\"},{\"morph\":\"ed\",\"gloss\":\"PAST\"}]}]}";

	Session s;

	@Before
	public void open() throws Exception {
		s = TestDb.open();
	}

	@After
	public void close() {
		s.getTransaction().rollback();
		s.close();
	}

	Phrase savedPhrase(String json) throws Exception {
		Text t = new Text();
		t.setLanguage((Language) s.get(Language.class, "eng"));
		t.setPlainText("Dogs barked.");
		t.setOwner((TC2User) s.get(TC2User.class, 1));
		t.setGroup((TC2Group) s.get(TC2Group.class, 1));
		Phrase p = new Phrase();
		t.addPhrase(p);
		p.setFromJSONObject((JSONObject) new JSONParser().parse(json));
		s.save(t);
		s.flush();
		// clear empties the session cache, so the get below loads the phrase afresh from the
		// database instead of returning p; without it the test would only check objects in memory.
		s.clear();
		return (Phrase) s.get(Phrase.class, p.getId());
	}

	@Test
	public void phraseJsonRoundTripsThroughTheDatabase() throws Exception {
		Phrase p = savedPhrase(PHRASE);
		assertNotNull(p.getLastUpdated());
		JSONObject j = p.toJSONObject();
		assertEquals("English", j.get("lang"));
		assertEquals("UNKNOWN", j.get("validity"));
		assertEquals(1, j.get("woif"));
		assertEquals(8, j.get("gtlevels"));
		assertEquals("decl-------Agreement", p.getConstructionString());
		assertEquals(2, p.getConstructions().size());
		String words = j.get("words").toString();
		assertTrue(words, words.contains("\"gloss\":\"PL.DEF\"") && words.contains("\"pos\":\"V\""));
		// Sent back with ids, the same word and morpheme objects are kept.
		Word first = p.getWords().get(0);
		p.setFromJSONObject((JSONObject) new JSONParser().parse(j.toJSONString()));
		assertSame(first, p.getWords().get(0));
		assertEquals("s", first.getMorphemes().get(1).getMorpheme());
	}

	@Test
	public void unknownTagsAreRefused() throws Exception {
		try {
			// Only the second word's POS is changed, to a tag the cache lacks; the exception must
			// name that tag.
			savedPhrase(PHRASE.replace("\"pos\":\"V\"", "\"pos\":\"XX\""));
			fail();
		} catch (POSTagNotFoundException e) {
			assertEquals("XX", e.getPOSTag());
		}
		try {
			// The gloss PL.DEF becomes PL.NOPE, and the exception is expected to name only the
			// unknown part, NOPE.
			savedPhrase(PHRASE.replace("PL.DEF", "PL.NOPE"));
			fail();
		} catch (GlossTagNotFoundException e) {
			assertEquals("NOPE", e.getGlossTag());
		}
	}

	@Test
	public void textXmlRoundTrips() throws Exception {
		Text t = savedPhrase(PHRASE).getText();
		t.setTitleTranslation("Hunder");
		Element el = t.toXML(DocumentHelper.createDocument());
		Text back = new Text();
		// setFromXML is given the session, and the test expects it to resolve the language back to
		// its alpha3 code eng.
		back.setFromXML(s, el);
		assertEquals("eng", back.getLanguage().getAlpha3());
		assertEquals("Hunder", back.getTitleTranslation());
		assertEquals("Dogs barked.", back.getPlainText());
		Phrase p = back.getPhrases().get(0);
		assertSame(back, p.getText());
		assertEquals(Phrase.Validity.UNKNOWN, p.getValidity());
		assertEquals("decl-------Agreement", p.getConstructionString());
		assertEquals("barked", p.getWordOfInterest().getLatin());
		assertEquals("PL.DEF", p.getWords().get(0).getMorphemes().get(1).toJSONObject().get("gloss"));
		// The suffix had no meaning in the JSON, and the XML trip must not turn that into an empty
		// string.
		assertNull(p.getWords().get(0).getMorphemes().get(1).getMeaning());
		// a new text with no phrases and no plain text
		assertEquals("(no title)", new Text().getTitle());
	}

	@Test
	public void exportsHtmlAndLatex() throws Exception {
		Phrase p = savedPhrase(PHRASE);
		String html = new ExportHTML().exportPhrase(p);
		assertTrue(html, html.contains("?<span style=\"font-weight: bold\">Dogs barked</span>"));
		assertTrue(html, html.contains("<span title='past tense'>PAST</span>"));
		// each morpheme has its own cells, so the first one's meaning is there too
		assertTrue(html, html.contains("<td >dog&nbsp;</td>") && html.contains("<span style=\"font-style: italic\">dog</span>"));
		assertTrue(html, html.startsWith("decl-------Agreement"));
		String tex = new ExportLatex().exportPhrase(p);
		assertTrue(tex, tex.startsWith("\\textsc{decl-------Agreement}"));
		assertTrue(tex, tex.contains("\\textit{dog}&PL.DEF"));
		assertTrue(tex, tex.contains("\\textit{bark}&PAST"));
		// LaTeX's special characters are printed as they are
		tex = new ExportLatex().exportPhrase(savedPhrase(PHRASE.replace("The dogs barked", "50% & more")));
		assertTrue(tex, tex.contains("`50\\% \\& more'"));
	}

	@Test
	public void permissions() throws Exception {
		Phrase p = savedPhrase(PHRASE);
		PermissionManager pm = new PermissionManager();
		TC2User owner = (TC2User) s.get(TC2User.class, 1), other = (TC2User) s.get(TC2User.class, 2),
			admin = (TC2User) s.get(TC2User.class, 3);
		// User 2 is neither owner nor member of group 1, yet may read but not write.
		assertTrue(pm.hasPermission(Permission.read, other, p));
		assertFalse(pm.hasPermission(Permission.write, other, p));
		assertTrue(pm.hasPermission(Permission.write, owner, p));
		// newtext is refused even to the owner when asked about an existing text.
		assertFalse(pm.hasPermission(Permission.newtext, owner, p.getText()));
		// User 3 owns nothing here but is the only member of the admins group seeded by TestDb.
		assertTrue(pm.hasPermission(Permission.write, admin, p.getText()));
		// a member of the text's group may write
		TC2Group g = (TC2Group) s.get(TC2Group.class, 1);
		g.getMembers().add(other);
		// Flush writes the new membership and clear drops cached objects, so user 2 and the phrase
		// are reloaded with it.
		s.flush();
		s.clear();
		other = (TC2User) s.get(TC2User.class, 2);
		assertTrue(pm.hasPermission(Permission.write, other, (Phrase) s.get(Phrase.class, p.getId())));
	}
}
