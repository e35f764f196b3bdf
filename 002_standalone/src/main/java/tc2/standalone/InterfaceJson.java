/*
 * Handles JSON requests for texts and phrases against the local Hibernate session and synchronises
 * them with a remote TypeCraft server reached through Remote.postTypecraft. textSet and phraseSet
 * write local data, textSetServer uploads a local text and textGetServer downloads a remote one,
 * recording id pairs in LocalRemote so a later upload updates the same remote text. Phrases are
 * created in two steps: placeholder phrases are first added to a text, then each one is filled by
 * a separate phrase set. All methods are static and share one parser, one TypeCraftBean and the
 * user id read from SwingGUI.userid.
 */
package tc2.standalone;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import tc2.common.GlobalTagSet;
import tc2.common.GlossTag;
import tc2.common.GlossTagNotFoundException;
import tc2.common.InvalidConstructionException;
import tc2.common.Language;
import tc2.common.LanguageNotFoundException;
import tc2.common.POS;
import tc2.common.POSTagNotFoundException;
import tc2.individual.Phrase;
import tc2.individual.Text;
import tc2.individual.Word;
import tc2.jboss.ejb.TypeCraft;
import tc2.jboss.ejb.TypeCraftBean;
import tc2.user.PermissionManager;
import tc2.user.TC2Group;
import tc2.user.TC2User;
import tc2.util.SuggestAnnotation;

public class InterfaceJson {
	/**
	 * Shared bean used to read and write phrases and to list POS and gloss tags.
	 */
	private static TypeCraft tc = new TypeCraftBean();
	/**
	 * Read on every call, so each request uses whatever SwingGUI.userid holds at that moment.
	 */
	static Integer userid() { return SwingGUI.userid; }
	
	/**
	 * One parser instance shared by every method that parses server replies.
	 */
	private static JSONParser parser = new JSONParser();
	
	private static PermissionManager pm = new PermissionManager();
	
	/**
	 * Creates or updates a text from inJSON.text and prints to out a JSON object with the text id
	 * and every phrase of the text as id and phrase. A null or non-positive id creates a new text
	 * owned by the current user in group 1; a positive id that no longer exists raises
	 * SimpleServerException. Each string in newphrases becomes a new phrase with an empty
	 * translation added to the text.
	 */
	public static void textSet(JSONObject inJSON, PrintWriter out, Session session) throws SimpleServerException {
		TC2User u = (TC2User) session.get(TC2User.class, userid());
		JSONObject text = (JSONObject) inJSON.get("text");
		Text textObj = null;
		Long textid = (Long) text.get("id");
		if (textid != null && textid > 0) {
			textObj = (Text) session.get(Text.class, textid);
			if (textObj == null) {
				throw new SimpleServerException("Text not found (deleted already?)");
			}
		}
		else {
			textObj = new Text();
			textObj.setOwner(u);
			textObj.setGroup((TC2Group) session.get(TC2Group.class, 1));
		}
		// get the parameters
		String title = (String) text.get("title");
		String titleTransl = (String) text.get("titleTransl");
		String lang = (String) text.get("iso639");
		String plaintext = (String) text.get("plaintext");
		Boolean publicValue = (Boolean) text.get("public");
		boolean isPublic = false;
		// A missing public flag counts as false.
		if (publicValue != null) isPublic = publicValue;
		JSONArray newphrases = (JSONArray) text.get("newphrases");
		// update the fields of the text object
		textObj.setLanguage((Language) session.get(Language.class, lang));
		textObj.setTitle(title);
		textObj.setTitleTranslation(titleTransl);
		textObj.setPlainText(plaintext);
		// publishing may be disabled by a user option
		if (!u.getOptions().containsKey("nopublish")) {
			textObj.setPublic(isPublic);
		}
		// only the owner may change the group
		if (textObj.getOwner().equals(u) && text.get("group") != null) {
			// FIXME - this definitely needs correct parse error checking
			Integer group = Integer.parseInt("" + text.get("group"));
			textObj.setGroup((TC2Group) session.get(TC2Group.class, group));
		}
		if (newphrases != null) {
			for (Object phrase0 : newphrases) {
				String phrase = (String) phrase0;
				Phrase phraseObj = new Phrase();
				phraseObj.setPhrase(phrase);
				phraseObj.setTranslation("");
				// Every new phrase gets global tag set 1.
				phraseObj.setGlobalTagset((GlobalTagSet) session.get(GlobalTagSet.class, 1L));
				textObj.addPhrase(phraseObj);
			}
		}
		session.save(textObj);
		session.flush();
		// Flush and refresh come before the reply is built so that the generated ids of the text
		// and its new phrases are loaded and can be written out.
		session.refresh(textObj);
		JSONObject out0 = new JSONObject();
		JSONArray newPhrases = new JSONArray();
		for(Phrase phrase : textObj.getPhrases()) {
			JSONObject np = new JSONObject();
			np.put("id", phrase.getId());
			np.put("phrase", phrase.getPhrase());
			newPhrases.add(np);
		}
		out0.put("id", textObj.getId());
		out0.put("phrases", newPhrases);
		out.println(out0);
	}
	
	/**
	 * Uploads a local text that has been saved locally and whose phrases all have ids. It first
	 * deletes remote phrases with no local pair, then sends the text with one placeholder per
	 * unpaired local phrase, pairs the phrases the server creates with those local ones, and
	 * finally uploads each phrase's full content under its remote id. Returns the local id and the
	 * request's phrase list as a JSON string.
	 */
	public static String textSetServer(JSONObject inJSON, Session session) throws SimpleServerException {
		JSONObject textj = (JSONObject) inJSON.get("text");
		Long localid = (Long) textj.get("id");
		Long remoteid = LocalRemote.findRemoteId(localid, session);
		if (localid == null) {
			throw new SimpleServerException("please save text locally before uploading");
		}
		// prune phrase ids not backed on server
		if (remoteid != null) {
			// Pruning first leaves the remote text holding only paired phrases, so the unpaired
			// phrases in the server's reply are exactly the new placeholders.
			pruneRemotePhrases(remoteid, session);
		}
		JSONArray phrases = (JSONArray) textj.get("phrases");

		// local phrase objects not from server
		Set<Long> localpids = new LinkedHashSet<Long>();
		for (Iterator phraseIt=phrases.iterator(); phraseIt.hasNext();) {
			JSONObject jphrase = (JSONObject) phraseIt.next();
			Long pid = (Long) jphrase.get("id");
			if (pid == null) {
				throw new SimpleServerException("please save text locally before uploading");
			}
			if (LocalRemote.findRemotePhraseId(pid, session) == null) {
				localpids.add(pid);
			}
		}
		JSONArray newPhrases = new JSONArray();
		for (Long phid : localpids) {
			// Placeholder text only; the real content of each phrase is uploaded further down.
			newPhrases.add("X");
		}
		textj.remove("phrases");
		textj.put("newphrases", newPhrases);
		// The local id must not reach the server; without a remote id the server creates a new
		// text.
		textj.remove("id");
		if (remoteid != null) {
			textj.put("id", remoteid);
		}
		// set the remote text object
		JSONObject setoutj = remoteTextSet(textj);
		if (remoteid == null) {
			remoteid = (Long) setoutj.get("id");
			// On the first upload the text pair is recorded so later uploads update the same
			// remote text.
			session.save(LocalRemote.pair(localid, remoteid));
		}
		JSONArray newphrasesj = (JSONArray) setoutj.get("phrases");

		Set<Long> remotepids = new LinkedHashSet<Long>();
		for (Iterator phraseIt=newphrasesj.iterator(); phraseIt.hasNext();) {
			JSONObject jphrase = (JSONObject) phraseIt.next();
			Long pid = (Long) jphrase.get("id");

			if (LocalRemote.findLocalPhraseId(pid, session) == null) {
				remotepids.add(pid);
			}
		}
		// For example, two unpaired local phrases need exactly two unpaired remote phrases; any
		// other count aborts before any phrase pair is saved.
		if (localpids.size() != remotepids.size()) {
			throw new SimpleServerException("error saving remote text");
		}

		// Pairs in order: the i-th unpaired local phrase takes the i-th phrase the server just
		// created, so the remote text keeps the local order of the phrases.
		Iterator<Long> ri = remotepids.iterator();
		for (Long lid : localpids) {
			Long rid = ri.next();
			session.save(LocalRemote.phrasePair(lid, rid));
		}
		// upload the content of every phrase
		for (Iterator phraseIt=phrases.iterator(); phraseIt.hasNext();) {
			JSONObject jphrase = (JSONObject) phraseIt.next();
			Long lid = (Long) jphrase.get("id");
			Long rid = LocalRemote.findRemotePhraseId(lid, session);
			// Reads the full phrase locally, then swaps its local id and text id for the remote
			// ones before sending.
			JSONObject par = getJPhraseById(lid, session);
			par.remove("id");
			par.put("id", rid);
			par.remove("text_id");
			par.put("text_id", remoteid);
			remotePhraseSet(par);
		}

		JSONObject out0 = new JSONObject();
		JSONArray newphrasesj2 = new JSONArray();
		for (Iterator phraseIt=phrases.iterator(); phraseIt.hasNext();) {
			JSONObject jphrase = (JSONObject) phraseIt.next();
			JSONObject par = new JSONObject();
			par.put("id", jphrase.get("id"));
			par.put("phrase", jphrase.get("phrase"));
			newphrasesj2.add(par);
		}
		
		out0.put("id", localid);
		out0.put("phrases", newphrasesj2);
		return out0.toString();
	}
	
	/**
	 * Deletes the LocalRemote pairs of a text and of each of its phrases, so the next upload
	 * treats it as a text not yet on the server.
	 */
	public static void detachText(Long tid, Session session) throws SimpleServerException {
		Text t = (Text) session.get(Text.class, tid);
		for (Phrase p : t.getPhrases()) {
			LocalRemote.deleteLocalPhraseId(p.getId(), session);
		}
		LocalRemote.deleteLocalId(tid, session);
		session.flush();
	}

	/**
	 * Fetches the remote text and asks the server to delete every remote phrase that has no local
	 * pair; the delete request is sent even when the list is empty.
	 */
	private static void pruneRemotePhrases(Long remoteid, Session session) throws SimpleServerException {
		JSONObject json1 = remoteTextGet(remoteid);
		JSONArray remotephrases = (JSONArray) json1.get("phrases");
		JSONArray delphrases = new JSONArray();
		for (Iterator phraseIt=remotephrases.iterator(); phraseIt.hasNext();) {
			JSONObject jphrase = (JSONObject) phraseIt.next();
			Long pid = (Long) jphrase.get("id");
			if (LocalRemote.findLocalPhraseId(pid, session) == null) {
				delphrases.add(pid);
			}
		}
		remoteDeletePhrases(remoteid, delphrases);
	}
	
	public static JSONObject remoteDeletePhrases(Long remoteid, JSONArray delphrases) throws SimpleServerException {
		JSONObject outj = new JSONObject();
		JSONObject textj = new JSONObject();
		textj.put("id", remoteid);
		textj.put("deletephrases", delphrases);
		outj.put("cmd", "deletephrases");
		outj.put("text", textj);
		
		String outs = outj.toString();
		String ins = Remote.postTypecraft("tc2/Text", outs);
		return jsonParse(ins);
	}
	
	/**
	 * Sends a set command for a text; a reply with an error key becomes a SimpleServerException
	 * whose message has each "ERROR: " removed.
	 */
	public static JSONObject remoteTextSet(JSONObject textj) throws SimpleServerException {
		JSONObject outj = new JSONObject();
		outj.put("cmd", "set");
		outj.put("text", textj);
		String outs = outj.toString();
		String ins = Remote.postTypecraft("tc2/Text", outs);
		JSONObject json1 = jsonParse(ins);
		Object err = json1.get("error");
		if (err != null) {
			String mess = (String) json1.get("message");
			throw new SimpleServerException(mess.replaceAll("ERROR: ", ""));
		}
		return json1;
	}

	/**
	 * Returns only the phrase part of phraseGet and drops the tag lists.
	 */
	public static JSONObject getJPhraseById(Long id, Session session) throws SimpleServerException {
		JSONObject qobj = new JSONObject();
		qobj.put("id", id);
		return (JSONObject) phraseGet(qobj, session).get("phrase");
	}
	
	/**
	 * Returns the phrase JSON for the current user under phrase, and under static every POS tag
	 * and gloss tag as [tag, description] arrays, the same shape that updatePOSTags and
	 * updateGlossTags read.
	 */
	public static JSONObject phraseGet(JSONObject request, Session session) throws SimpleServerException {
		TC2User u = (TC2User) session.get(TC2User.class, userid());
		Long phid = (Long) request.get("id");
		JSONObject pj = tc.getJSONPhrase(u, session, phid);
		JSONArray poarr = new JSONArray();
		for (POS po : tc.getPOSs(session)) {
			JSONArray o = new JSONArray();
			o.add(po.getTag());
			o.add(po.getDescription());
			poarr.add(o);
		}
		JSONArray gtarr = new JSONArray();
		for (GlossTag gt : tc.getGlossTags(session)) {
			JSONArray o = new JSONArray();
			o.add(gt.getTag());
			o.add(gt.getDescription());
			gtarr.add(o);
		}
		JSONObject staticData = new JSONObject();
		staticData.put("postags", poarr);
		staticData.put("glosstags", gtarr);
		JSONObject out0 = new JSONObject();
		out0.put("static", staticData);
		out0.put("phrase", pj);
		return out0;
	}

	/**
	 * Word and morpheme ids are removed from both the request and the reply, so no local word or
	 * morpheme id is sent to the server and none from the server reaches the caller.
	 */
	public static JSONObject remotePhraseSet(JSONObject pj) throws SimpleServerException {
		scrubWordMorphemeIds(pj);
		JSONObject outj = new JSONObject();
		outj.put("cmd", "set");
		outj.put("phrase", pj);
		String outs = outj.toString();
		JSONObject inj = string2Json(Remote.postTypecraft("tc2/Phrase", outs));
		scrubWordMorphemeIds(inj);
		return inj;
	}
	
	/**
	 * Any parse failure, including a reply that is not a JSON object, becomes a
	 * SimpleServerException.
	 */
	public static JSONObject string2Json(String in) throws SimpleServerException {
		StringReader sr = new StringReader(in);
		JSONObject json1;
		try {
			json1 = (JSONObject) parser.parse(sr);
		} catch (Exception e) {
			// this should never happen
			throw new SimpleServerException("unexpected error", e);
		}
		return json1;
	}

	public static JSONObject remoteTextGet(Long remoteid) throws SimpleServerException {
		JSONObject outj = new JSONObject();
		outj.put("cmd", "get");
		outj.put("id", remoteid);
		String outs = outj.toString();
		String ins = Remote.postTypecraft("tc2/Text", outs);
		return jsonParse(ins);
	}

	private static JSONObject jsonParse(StringReader sr) throws SimpleServerException {
		try {
			return (JSONObject) parser.parse(sr);
		} catch (Exception e) {
			throw new SimpleServerException("unexpected error", e);
		}
	}

	private static JSONObject jsonParse(String s0) throws SimpleServerException {
		return jsonParse(new StringReader(s0));
	}

	/**
	 * Changes pj in place and expects a words array in which each word has a morphemes array.
	 */
	public static void scrubWordMorphemeIds(JSONObject pj) throws SimpleServerException {
		JSONArray words = (JSONArray) pj.get("words");
		for (Iterator wordIt=words.iterator(); wordIt.hasNext();) {
			JSONObject jword = (JSONObject) wordIt.next();
			jword.remove("id");
			JSONArray morphemes = (JSONArray) jword.get("morphemes");
			for (Iterator morphemeIt=morphemes.iterator(); morphemeIt.hasNext();) {
				JSONObject jmorpheme = (JSONObject) morphemeIt.next();
				jmorpheme.remove("id");
			}
		}
	}
	
	/**
	 * Downloads a remote text unless it is already paired, in which case the existing local id is
	 * returned without contacting the server. Groups are set up first, the text is created through
	 * textSet with one placeholder per remote phrase, then each placeholder is overwritten with
	 * the remote phrase content and paired with it.
	 */
	public static Long textGetServer(Long remoteTextId, Session session) throws SimpleServerException {
		// if already there, we're done already
		Long lid = LocalRemote.findLocalId(remoteTextId, session);
		if (lid != null)
			return lid;
		// request the text from the server
		JSONObject remoteText = remoteTextGet(remoteTextId);
		// create new groups and set ownership
		fixLocalGroups(remoteText, session);
		// make id null so that textSet creates a new one
		remoteText.remove("id");
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		JSONArray phrases = (JSONArray) remoteText.get("phrases");
		// create the 'newphrases' data structure
		JSONArray newPhrases = new JSONArray();
		// One placeholder per remote phrase, so textSet creates as many local phrases as the
		// remote text has.
		for (Object o : phrases) {
			newPhrases.add("X");
		}
		remoteText.remove("phrases");
		remoteText.put("newphrases", newPhrases);
		JSONObject setj = new JSONObject();
		setj.put("cmd", "set");
		setj.put("text", remoteText);
		textSet(setj, out, session);
		String in = sw.toString();
		JSONObject inj = string2Json(in);
		Long localTextId = (Long) inj.get("id");
		JSONArray newphrasesj = (JSONArray) inj.get("phrases");
		Iterator<Object> it1 = newphrasesj.iterator();
		// Walks the phrases printed by textSet alongside the remote list and pairs them by
		// position: the first local phrase gets the first remote phrase's content, and so on.
		for (Iterator phraseIt=phrases.iterator(); phraseIt.hasNext();) {
			JSONObject npj = (JSONObject) it1.next();
			Long npid = (Long) npj.get("id");
			JSONObject jphrase = (JSONObject) phraseIt.next();
			Long remotepid = (Long) jphrase.get("id");
			JSONObject pdj = (JSONObject) phraseGetServer(remotepid, session).get("phrase");
			pdj.remove("id");
			pdj.put("id", npid);
			JSONObject qj = new JSONObject();
			qj.put("cmd", "set");
			qj.put("phrase", pdj);
			phraseSet(qj, session);
			// Phrase pairs are stored with both ids negated, for example local 12 and remote 40
			// become -12 and -40.
			session.save(new LocalRemote(- npid, - remotepid));
		}
		// The text pair is saved only after every phrase has been filled and paired.
		session.save(new LocalRemote(localTextId, remoteTextId));
		return localTextId;
	}
	
	/**
	 * For each group listed on the remote text, creates it locally or adds the current user to it;
	 * group 1 is skipped, which is the group textSet gives a new text.
	 */
	public static void fixLocalGroups(JSONObject j1, Session session) throws SimpleServerException {
		JSONArray groups = (JSONArray) j1.get("groups");
		for (Iterator groupi=groups.iterator(); groupi.hasNext();) {
			JSONObject group = (JSONObject) groupi.next();
			Long id = (Long) group.get("id");
			String group_name = (String) group.get("name");
			if (id == 1) continue;
			ensureGroup(id, group_name, session);
		}
	}

	public static void ensureGroup(Long groupid, String group_name, Session session) throws SimpleServerException {
		// Remote group ids are used as local ids, narrowed to int.
		Integer gid = groupid.intValue();
		TC2Group group1 = (TC2Group) session.get(TC2Group.class, gid);
		if (group1 == null) {
			createGroup(groupid, group_name, session);
		}
		else {
			// ensure user is member of group
			TC2User u = (TC2User) session.get(TC2User.class, userid());
			Set<TC2User> ms = group1.getMembers();
			// Because members is a Set, adding a user who is already a member changes nothing; the
			// group name is then overwritten with the remote name.
			ms.add(u);
			group1.setMembers(ms);
			group1.setGroupname(group_name);
			session.flush();
		}
	}

	public static void createGroup(Long groupid, String group_name, Session session) throws SimpleServerException {
		Integer gid = groupid.intValue();
		TC2Group group1 = new TC2Group();
		TC2User u = (TC2User) session.get(TC2User.class, userid());
		Set<TC2User> ms = new HashSet<TC2User>();
		ms.add(u);
		group1.setGroupname(group_name);
		group1.setOwner(u);
		group1.setMembers(ms);
		// The id is copied from the remote group, so the local and remote group ids match.
		group1.setId(gid);
		session.save(group1);
		session.flush();
	}
	
	/**
	 * Fetches a remote phrase, adds locally any POS and gloss tags it lists that the local
	 * database lacks, then strips the phrase's word and morpheme ids. Returns the whole reply,
	 * static data included.
	 */
	public static JSONObject phraseGetServer(Long remoteid, Session session) throws SimpleServerException {
		JSONObject j1 = new JSONObject();
		j1.put("cmd", "get");
		j1.put("id", remoteid);
		String out = j1.toString();
		String ins = Remote.postTypecraft("tc2/Phrase", out);
		JSONObject retj = string2Json(ins);
		JSONObject staticData = (JSONObject) retj.get("static");
		JSONArray postags = (JSONArray) staticData.get("postags");
		JSONArray glosstags = (JSONArray) staticData.get("glosstags");
		// ensure local postags and glosstags agree with postags, glosstags from server
		updatePOSTags(postags, session);
		updateGlossTags(glosstags, session);

		// get the remote word and morphemes just like any DB object would have
		JSONObject pj2 = (JSONObject) retj.get("phrase");

		// remove ids in all the words/morphemes in pj2
		scrubWordMorphemeIds(pj2);
		
		return retj;
	}
	
	private static boolean findTagPOS(List<POS> list, String tag) {
		for (POS pos : list) {
			if (pos.getTag().equals(tag)) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean findTagGloss(List<GlossTag> list, String tag) {
		for (GlossTag gt : list) {
			if (gt.getTag().equals(tag)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only adds rows: a tag already present keeps its local description, and local tags missing
	 * from the server stay. Each entry is a [tag, description] array.
	 */
	public static void updatePOSTags(JSONArray postags, Session session) {
		List poslis = session.createQuery("from POS").list();
		for (Iterator toksi=postags.iterator(); toksi.hasNext();) {
			JSONArray toks = (JSONArray) toksi.next();
			String tag = (String) toks.get(0);
			String desc = (String) toks.get(1);
			
			if (!findTagPOS(poslis, tag)) {
				POS pos1 = new POS(tag, desc);
				session.save(pos1);
			}
		}
	}
	
	/**
	 * Same add-only merge as updatePOSTags, for gloss tags.
	 */
	public static void updateGlossTags(JSONArray glosstags, Session session) {
		List gtlis = session.createQuery("from GlossTag").list();
		for (Iterator toksi=glosstags.iterator(); toksi.hasNext();) {
			JSONArray toks = (JSONArray) toksi.next();
			String tag = (String) toks.get(0);
			String desc = (String) toks.get(1);
			
			if (!findTagGloss(gtlis, tag)) {
				GlossTag gt1 = new GlossTag(tag, desc);
				session.save(gt1);
			}
		}
	}
	
	/**
	 * Stores a phrase through the shared bean for the current user; each checked lookup failure is
	 * wrapped as a SimpleServerException.
	 */
	public static String phraseSet(JSONObject request, Session session) throws SimpleServerException {
		TC2User u = (TC2User) session.get(TC2User.class, userid());
		JSONObject pj = (JSONObject) request.get("phrase");
		JSONObject ret;
		try {
			ret = tc.setJSONPhrase(u, session, pj);
		} catch (InvalidConstructionException e) {
			throw new SimpleServerException("unexpected error", e);
		} catch (LanguageNotFoundException e) {
			throw new SimpleServerException("unexpected error", e);
		} catch (GlossTagNotFoundException e) {
			throw new SimpleServerException("unexpected error", e);
		} catch (POSTagNotFoundException e) {
			throw new SimpleServerException("unexpected error", e);
		}
		return ret.toString();
	}
	
	/**
	 * Suggests annotations for the given words in the given language, limited to the current
	 * user's groups; a user with no groups passes null instead of an empty array.
	 */
	public static Word[] autocomplete(String lang, String[] words, Session session) {
		TC2User u = (TC2User) session.get(TC2User.class, userid());
		Set<TC2Group> ugroups = u.getGroups();
		TC2Group[] grs = ugroups.toArray(new TC2Group[0]);
		if (grs.length == 0) grs = null;
		return SuggestAnnotation.suggestWord(session, u, grs, lang, words);
	}
}
