/*
 * Before each test the setup stores one VALID phrase with the word barked and global tags 1 and 15
 * in an English text of user 1 and group 1, then flushes so the queries see it; close rolls it all
 * back. The tests expect StaticManager to reach the language and constructions through the
 * phrase's text, and suggestWord to find a word only for its owner or when the text's group is
 * passed.
 */
package tc2.util;

import static org.junit.Assert.*;

import java.util.Set;

import org.hibernate.Session;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tc2.TestDb;
import tc2.common.GlobalTag;
import tc2.common.Language;
import tc2.individual.Phrase;
import tc2.individual.Text;
import tc2.individual.Word;
import tc2.user.TC2Group;
import tc2.user.TC2User;

/** StaticManager's queries and SuggestAnnotation.suggestWord over a saved, annotated phrase. */
public class QueriesTest {
	Session s;
	Phrase p;
	Language eng;

	@Before
	public void savePhrase() throws Exception {
		s = TestDb.open();
		eng = (Language) s.get(Language.class, "eng");
		Text t = new Text();
		t.setLanguage(eng);
		t.setPlainText("Dogs barked.");
		t.setOwner((TC2User) s.get(TC2User.class, 1));
		t.setGroup((TC2Group) s.get(TC2Group.class, 1));
		p = new Phrase();
		t.addPhrase(p);
		p.setFromJSONObject((JSONObject) new JSONParser().parse("{\"phrase\":\"Dogs barked\",\"validity\":\"VALID\",\"gtset\":1,"
			+ "\"globtags\":[{\"id\":1},{\"id\":15}],\"words\":[{\"latin\":\"barked\",\"pos\":\"V\",\"morphemes\":"
			+ "[{\"morph\":\"bark\",\"meaning\":\"bark\"},{\"morph\":\"ed\",\"gloss\":\"PAST\"}]}]}"));
		s.save(t);
		// No clear follows, so later gets in the test may return the cached instances.
		s.flush();
	}

	@After
	public void close() {
		s.getTransaction().rollback();
		s.close();
	}

	@Test
	public void staticManagerQueriesReachTheLanguageThroughTheText() {
		StaticManager sm = new StaticManager();
		GlobalTag decl = GlobalTag.createConstructionFromId(1L);
		assertEquals("[English]", sm.getLanguagesWithPhrases(s).toString());
		assertEquals("[English]", sm.getLanguagesForConstruction(s, decl).toString());
		Set<GlobalTag> constr = sm.getConstructionsForLanguage(s, eng);
		assertEquals(2, constr.size());
		assertTrue(constr.contains(decl));
		assertEquals(constr, sm.getConstructionsWithPhrases(s));
		assertEquals("[" + p.getId() + "]", ids(sm.getPhrasesFiltered(s, decl, eng)));
		// The same construction with another language finds nothing; construction 2 was not
		// attached, so it finds nothing even with no language filter.
		assertTrue(sm.getPhrasesFiltered(s, decl, (Language) s.get(Language.class, "deu")).isEmpty());
		assertTrue(sm.getPhrasesFiltered(s, GlobalTag.createConstructionFromId(2L), null).isEmpty());
	}

	/**
	 * Writes the ids in iteration order with nothing between them; with the one phrase saved here,
	 * id 7 gives "[7]".
	 */
	String ids(Set<Phrase> phrases) {
		StringBuilder b = new StringBuilder();
		for (Phrase ph : phrases)
			b.append(ph.getId());
		return "[" + b + "]";
	}

	@Test
	public void suggestWordFindsWordsOfTheUsersOrGroupsTexts() {
		TC2User owner = (TC2User) s.get(TC2User.class, 1), other = (TC2User) s.get(TC2User.class, 2);
		TC2Group[] group1 = { (TC2Group) s.get(TC2Group.class, 1) };
		Word[] w = SuggestAnnotation.suggestWord(s, owner, null, "eng", new String[] { "barked", "meowed" });
		assertEquals("barked", w[0].getLatin());
		assertEquals("PAST", w[0].getMorphemes().get(1).toJSONObject().get("gloss"));
		// A word with no match leaves null at its index, so the result has one slot per requested
		// word.
		assertNull(w[1]);
		// User 2 alone sees nothing, but passing group 1, the text's group, finds the word.
		assertNull(SuggestAnnotation.suggestWord(s, other, null, "eng", new String[] { "barked" })[0]);
		assertNotNull(SuggestAnnotation.suggestWord(s, other, group1, "eng", new String[] { "barked" })[0]);
		// A different language code, or no user at all, finds nothing.
		assertNull(SuggestAnnotation.suggestWord(s, owner, null, "deu", new String[] { "barked" })[0]);
		assertNull(SuggestAnnotation.suggestWord(s, null, null, "eng", new String[] { "barked" })[0]);
	}
}
