/*
 * Handles the standalone server's requests for texts, phrases, word suggestions, lookup lists,
 * exports, phrase search, login and settings. Each handler works on a Hibernate Session passed in
 * by the caller, writes its reply to a PrintWriter and sets response headers in a map. The JSON
 * handlers parse the body, dispatch on its "cmd" field and turn any exception into an
 * {"error":1,"message":"ERROR: ..."} object. remoteTextSet removes that same prefix again when it
 * reads a remote reply. textGetServer copies a remote text into the local store and textSetServer
 * pushes a local text out, both through Remote.postTypecraft and LocalRemote id pairs, while
 * form-encoded bodies go through extractParameters and getParameter.
 */
package tc2.standalone;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import tc2.common.GlobalTag;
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
import tc2.user.Permission;
import tc2.user.PermissionManager;
import tc2.user.TC2Group;
import tc2.user.TC2User;
import tc2.util.SuggestAnnotation;
import tc2.util.TextUtil;
import tc2.util.export.ExportHTML;
import tc2.util.export.ExportLatex;
import tc2.util.export.ExportXML;

public class Post {

    /**
     * Created once at class load and shared by every static handler in this class.
     */
    private static TypeCraft tc = new TypeCraftBean();
    /**
     * A single parser reused by both jsonParse overloads and string2Json, so every JSON body and
     * remote reply handled here passes through it.
     */
    private static JSONParser parser = new JSONParser();
    private static PermissionManager pm = new PermissionManager();

    /**
     * Returns the user id held in SimpleServer.userid; every handler loads its acting TC2User with
     * this id, so requests act for whichever id is stored there at call time.
     */
    static Integer userid()     {
        return SimpleServer.userid;
    }

    /**
     * Fetches a text from the remote side by posting {"cmd":"get","id":id} to path tc2/Text and
     * parsing the reply; textGetServer and pruneRemotePhrases read that reply's "groups" and
     * "phrases" arrays.
     */
    public static JSONObject remoteTextGet(Long id) throws SimpleServerException {
        JSONObject in = new JSONObject();
        in.put("cmd","get");
        in.put("id",id);
        String inputText= in.toString();
        String urlPart="tc2/Text";
        String outputText=Remote.postTypecraft(urlPart,inputText);
        return jsonParse(outputText);
    }

    /**
     * Parses everything the reader holds as JSON and wraps any parser failure in a
     * SimpleServerException that keeps the cause. The result is cast to JSONObject, so input that
     * is valid JSON but an array or a scalar fails with ClassCastException instead.
     */
    private static JSONObject jsonParse(StringReader in) throws SimpleServerException {
        Object o;
        try {
            o = parser.parse(in);
        } catch (Exception e) {
            throw new SimpleServerException("unexpected error",e);
        }
        return (JSONObject) o;
    }

    /**
     * Overload for request bodies and remote replies that arrive as strings.
     */
    private static JSONObject jsonParse(String str) throws SimpleServerException {
        return jsonParse(new StringReader(str));
    }

    /**
     * Makes sure every group listed in a remote text exists locally under the same id, with the
     * current user as a member. This lets the text copied afterwards refer to its group by the
     * remote group id.
     */
    public static void fixLocalGroups(JSONObject remoteText, Session session) throws SimpleServerException {
        JSONArray jgroups=(JSONArray)remoteText.get("groups");
        SimpleServer.log.println("GROUPS: "+jgroups.toString());
        Iterator itgroups=jgroups.iterator();
        while (itgroups.hasNext()) {
            JSONObject jgroup=(JSONObject)itgroups.next();
            Long gid=(Long)jgroup.get("id");
            String gname=(String)jgroup.get("name");
            SimpleServer.log.println("GROUP: "+gid+":"+gname);
            // Group 1 is the group textGet always lists first and textSet gives to new texts;
            // remote data never creates or renames it.
            if(gid==1) continue;
            ensureGroup(gid,gname,session);
        }
    }

    /**
     * If a local group with this id exists, adds the current user to its members and takes the
     * remote name; otherwise hands off to createGroup. Either way a group with the remote id
     * exists afterwards. The id is narrowed with intValue, so a remote id beyond the int range
     * would wrap.
     */
    public static void ensureGroup(Long rid, String gname, Session session) throws SimpleServerException {
        {
            Integer id=rid.intValue();
            TC2Group group=(TC2Group)session.get(TC2Group.class,id);
            SimpleServer.log.println("TC2Group: "+group);
            if (group != null) {
                TC2User owner=(TC2User)session.get(TC2User.class,userid());
                Set<TC2User> members=group.getMembers();
                // Members form a Set, so adding the same user again on a later sync does not
                // duplicate the membership.
                members.add(owner);
                group.setMembers(members);
                group.setGroupname(gname);
                // flush writes the membership and name change now, before the copied text that
                // refers to this group is saved.
                session.flush();
            } else {
                createGroup(rid,gname,session);
            }
        }
    }

    /**
     * Creates a local group whose id is set explicitly to the remote id rather than generated,
     * with the current user as owner and sole member. Keeping the ids equal lets textSet find the
     * group from the "group" value carried in the copied text.
     */
    public static void createGroup(Long rid, String gname, Session session) throws SimpleServerException {
        {
            Integer id=rid.intValue();
            TC2Group group=new TC2Group();
            TC2User owner=(TC2User)session.get(TC2User.class,userid());
            Set<TC2User> members = new HashSet<TC2User>();
            members.add(owner);
            group.setGroupname(gname);
            group.setOwner(owner);
            group.setMembers(members);
            group.setId(id);
            session.save(group);
            session.flush();
            SimpleServer.log.println("TC2Group: "+group);
        }
    }

    /**
     * Returns the local id of a remote text, copying the text in first when no LocalRemote pair
     * exists yet. The copy runs in three stages: groups are mirrored, textSet creates an empty
     * local text with one placeholder phrase per remote phrase, and each remote phrase is then
     * fetched and written into the matching local phrase by position. Example: remote phrases 500
     * and 501 become new local phrases, say 20 and 21, paired as 20-500 and 21-501.
     */
    public static Long textGetServer(Long remoteId, Session session) throws SimpleServerException {
        {
            // An existing pair means the text was already pulled or pushed, so the earlier local
            // copy is reused instead of making a second one.
            Long localId= LocalRemote.findLocalId(remoteId,session);
            SimpleServer.log.println("findLocalId: "+localId);
            if(localId!=null) return localId;
        }

        {
            JSONObject remoteText=remoteTextGet(remoteId);
            fixLocalGroups(remoteText,session);
            // The remote id is removed so that textSet sees no id and takes its new-text branch,
            // instead of loading a local text that happens to have the foreign id.
            remoteText.remove("id");
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter writer = new PrintWriter(stringWriter);
            // Each remote phrase becomes a placeholder "X". textSet turns every "newphrases" entry
            // into one new phrase, so only the count matters here; the real content arrives later
            // through phraseSet.
            JSONArray jphrases=(JSONArray)remoteText.get("phrases");
            JSONArray jnewphrases=new JSONArray();
            Iterator it=jphrases.iterator();
            while (it.hasNext()) {
                it.next();
                jnewphrases.add("X");
            }
            // The remote phrase list is kept out of the textSet request; jphrases still holds it
            // for the pairing loop below.
            remoteText.remove("phrases");
            remoteText.put("newphrases",jnewphrases);
            JSONObject jtextin=new JSONObject();
            jtextin.put("cmd", "set");
            jtextin.put("text", remoteText);
            String textin = jtextin.toString();
            // textSet writes its reply to a writer instead of returning it, so the reply is
            // captured in stringWriter and parsed back to read the new text id and phrase ids.
            textSet(jtextin, writer, session);
            String textout = stringWriter.toString();
            SimpleServer.log.println("textSet IN:" + textin);
            SimpleServer.log.println("textSet OUT:" + textout);
            JSONObject textSetOutput = string2Json(textout);
            Long localTextId=(Long)textSetOutput.get("id");
            JSONArray le_phrases = (JSONArray) textSetOutput.get("phrases");
            // Local and remote phrases are paired purely by position. This needs textSet to return
            // the new phrases in the same order as the remote list, and the remote iterator drives
            // the loop.
            Iterator lit = le_phrases.iterator();
            Iterator rit = jphrases.iterator();
            SimpleServer.log.println("LJPHRASES: "+le_phrases.toString());
            SimpleServer.log.println("RJPHRASES: "+jphrases.toString());
            while (rit.hasNext()) {
                Long localPhraseId = (Long) ((JSONObject)lit.next()).get("id");
                Long remotePhraseId = (Long) ((JSONObject)rit.next()).get("id");
                SimpleServer.log.println("REMOTE PHRASE ID: "+remotePhraseId);
                SimpleServer.log.println("LOCAL PHRASE ID: "+localPhraseId);
                // phraseGetServer returns the full remote phrase with its word and morpheme ids
                // already removed, so no remote word or morpheme id reaches phraseSet.
                JSONObject rphobj = phraseGetServer(remotePhraseId);
                JSONObject phrase=(JSONObject)rphobj.get("phrase");
                SimpleServer.log.println("remote PHRASE:"+phrase.toString());
                {
                    // The remote phrase id is replaced by the local one so that phraseSet writes
                    // into the placeholder phrase that textSet just created.
                    phrase.remove("id");
                    phrase.put("id",localPhraseId);
                    JSONObject jphrasein=new JSONObject();
                    jphrasein.put("cmd", "set");
                    jphrasein.put("phrase", phrase);
                    phraseSet(jphrasein,session);
                    // Phrase pairs are stored with both ids negated; textDeleteText removes them
                    // by the same negated local phrase id.
                    session.save(new LocalRemote(-localPhraseId,-remotePhraseId));
                }
            }
            // The text pair, with positive ids, is saved only after every phrase has been copied
            // and paired.
            session.save(new LocalRemote(localTextId, remoteId));
            return localTextId;
        }
    }

    /**
     * Writes one text as JSON. With an id, it checks read permission and reports the metadata, the
     * phrase ids and strings, and a "readonly" flag derived from write permission. Without an id,
     * it writes an empty template for a new text. In both cases "groups" lists group 1 first, then
     * every group of the current user, as id/name objects.
     */
    public static void textGet(JSONObject request, PrintWriter writer, Session session) throws SimpleServerException {
        TC2User logged_user = (TC2User)session.get(TC2User.class,userid());
        {
            Long id = (Long) request.get("id");
            SimpleServer.log.println("text id: " + id);
            JSONObject text = new JSONObject();
            // A missing text or a failed read check throws RuntimeException, which textFactorized2
            // turns into an error reply.
            if (id != null) {
                Text txt = (Text)session.get(Text.class,id);
                if (txt == null)
                    throw new RuntimeException("Text not found (deleted already?)");
                if (!pm.hasPermission(Permission.read, logged_user, txt))
                    throw new RuntimeException("No permission to access this text");
                text.put("id", txt.getId());
                text.put("iso639", txt.getLanguage().getAlpha3());
                text.put("lang", txt.getLanguage().getCannonName());
                text.put("title", txt.getTitle());
                text.put("titleTransl", txt.getTitleTranslation());
                text.put("owner", txt.getOwner().getUsername());
                // True only when the current user owns the text; textSet lets only the owner
                // change the group.
                text.put("userowner", txt.getOwner().equals(logged_user));
                text.put("plaintext", txt.getPlainText());
                text.put("readonly", !pm.hasPermission(Permission.write, logged_user, txt));
                JSONArray arr = new JSONArray();
                for (Phrase ph : txt.getPhrases()) {
                    JSONObject jphrase = new JSONObject();
                    jphrase.put("id", ph.getId());
                    jphrase.put("phrase", ph.getPhrase());
                    arr.add(jphrase);
                }
                text.put("phrases", arr);
                text.put("group",txt.getGroup().getId());
                text.put("public",txt.isPublic());
            } else {
                // Template for a new text: language "und", default group 1, and the owner flag set
                // to true, because textSet makes the current user the owner when no id is given.
                text.put("iso639", "und");
                text.put("lang","Undetermined");
                text.put("group",1);
                text.put("userowner",true);
                text.put("title", "");
                text.put("titleTransl", "");
                text.put("plaintext", "");
                text.put("phrases", new JSONArray());
            }
            JSONArray groups = new JSONArray();
            {
                // Group 1 is added first whatever the user's memberships are, so the list always
                // offers the default group.
                TC2Group defaultGroup = (TC2Group) session.get(TC2Group.class, 1);
                JSONObject gobj = new JSONObject();
                gobj.put("id",defaultGroup.getId());
                gobj.put("name",defaultGroup.getGroupname());
                groups.add(gobj);
            }
            for (TC2Group group : logged_user.getGroups()) {
                JSONObject grobj = new JSONObject();
                grobj.put("id",group.getId());
                grobj.put("name",group.getGroupname());
                groups.add(grobj);
            }
            text.put("groups",groups);
            SimpleServer.log.println("text: " + text);
            writer.println(text.toString());
        }
    }

    /**
     * Posts a full text to tc2/Text with cmd "set" and returns the parsed reply. A reply carrying
     * "error" is raised as a SimpleServerException with the "ERROR: " prefix removed, the same
     * prefix the handlers here add to their own error messages.
     */
    public static JSONObject remoteTextSet(JSONObject text) throws SimpleServerException {
        JSONObject in2 = new JSONObject();
        in2.put("cmd","set");
        in2.put("text",text);
        String urlPart="tc2/Text";
        String inText = in2.toString();
        String outText = Remote.postTypecraft(urlPart,inText);
        JSONObject output = jsonParse(outText);
        if (output.get("error") != null)
            throw new SimpleServerException(((String)output.get("message")).replaceAll("ERROR: ",""));
        return output;
    }

    /**
     * Asks the remote side to delete the given phrase ids from text tid. The request uses the
     * {"cmd":"deletephrases","text":{...}} shape that textDeletePhrases accepts locally, and the
     * reply is parsed but not checked for an error field.
     */
    public static JSONObject remoteDeletePhrases(Long tid, JSONArray jphrases) throws SimpleServerException {
        JSONObject jInput = new JSONObject();
        JSONObject jText = new JSONObject();
        jText.put("id",tid);
        jText.put("deletephrases",jphrases);
        jInput.put("cmd","deletephrases");
        jInput.put("text",jText);
        String inText = jInput.toString();
        String urlPart = "tc2/Text";
        String outText = Remote.postTypecraft(urlPart,inText);
        return jsonParse(outText);
    }

    /**
     * Deletes from the remote text every phrase that has no local counterpart in LocalRemote, such
     * as phrases whose pair textDeletePhrases removed. The delete request is sent even when the
     * list is empty.
     */
    private static void pruneRemotePhrases(Long remoteTextId, Session session) throws SimpleServerException {
        JSONObject remoteText=remoteTextGet(remoteTextId);
        JSONArray jphrases=(JSONArray)remoteText.get("phrases");
        SimpleServer.log.println("PRUNE jphrases: "+jphrases.toString());
        JSONArray deletephrases=new JSONArray();
        Iterator itphrases=jphrases.iterator();
        while (itphrases.hasNext()) {
            JSONObject phrase=(JSONObject)itphrases.next();
            Long phraseId=(Long)phrase.get("id");
            Long localPhraseId=LocalRemote.findLocalPhraseId(phraseId,session);
            if(localPhraseId==null) deletephrases.add(phraseId);
        }
        SimpleServer.log.println("PRUNE deletephrases: "+deletephrases.toString());
        remoteDeletePhrases(remoteTextId,deletephrases);
    }

    /**
     * Pushes a locally saved text to the remote side and returns the local id with the local
     * phrase list as JSON. Remote phrases without a local pair are pruned first, and the text is
     * then sent with one placeholder per unpaired local phrase. After that, the only unpaired
     * remote phrases are the ones just created, and they are paired by position. Finally, every
     * phrase's full content is sent with its ids and text id translated to remote ones.
     */
    public static String textSetServer(JSONObject jinput, Session session) throws SimpleServerException {
        {
            JSONObject jtext = (JSONObject) jinput.get("text");
            Long localId=(Long)jtext.get("id");
            // remoteId is null for a text that was never pushed; in that case nothing is pruned
            // and the id returned by remoteTextSet is paired below.
            Long remoteId=LocalRemote.findRemoteId(localId,session);
            if(localId==null) throw new SimpleServerException("please save text locally before uploading");
            if(remoteId!=null) pruneRemotePhrases(remoteId,session);
            JSONArray jphrases=(JSONArray)jtext.get("phrases");
            // A LinkedHashSet keeps the local phrase order needed for the positional pairing below
            // and collapses a repeated id.
            Set pidsNew=new LinkedHashSet();
            Iterator it=jphrases.iterator();
            while (it.hasNext()) {
                JSONObject phrase = (JSONObject) it.next();
                Long phraseId = (Long) phrase.get("id");
                // Every phrase must already have a local id; the "setServer" command runs textSet
                // just before this method so that new phrases get one.
                if(phraseId==null)  throw new SimpleServerException("please save text locally before uploading");
                Long remotePhraseId = LocalRemote.findRemotePhraseId(phraseId, session);
                if (remotePhraseId == null)
                    pidsNew.add(phraseId);
            }
            // Example: local phrases 10, 11 and 12, with 10 and 11 paired to remote 500 and 501,
            // give pidsNew {12} and a single "X".
            JSONArray jnewphrases=new JSONArray();
            Iterator piit = pidsNew.iterator();
            while (piit.hasNext()) {
                Long id = (Long) piit.next();
                jnewphrases.add("X");
            }
            jtext.remove("phrases");
            jtext.put("newphrases",jnewphrases);
            jtext.remove("id");
            // With a known remote id the request names that remote text. Without one the "id" key
            // is absent, and the id in the remote reply is paired with the local id just below.
            if(remoteId!=null) { jtext.put("id",remoteId); SimpleServer.log.println("USING REMOTE ID = "+remoteId); }

            final JSONObject remoteTextOutput = remoteTextSet(jtext);
            if(remoteId==null)
            {
                remoteId=(Long)remoteTextOutput.get("id");
                session.save(LocalRemote.pair(localId,remoteId));
            }
            // After pruning, any remote phrase without a local pair is one created for a
            // placeholder; continuing the example, rpidsNew would be {502}.
            JSONArray re_phrases = (JSONArray) remoteTextOutput.get("phrases");
            Set rpidsNew=new LinkedHashSet();
            {
                Iterator rit = re_phrases.iterator();
                while (rit.hasNext()) {
                    JSONObject rp = (JSONObject) rit.next();
                    Long remotePhraseId = (Long) rp.get("id");
                    Long localPhraseId = LocalRemote.findLocalPhraseId(remotePhraseId, session);
                    if(localPhraseId==null)
                        rpidsNew.add(remotePhraseId);
                }
            }
            SimpleServer.log.println("pidsNew: "+pidsNew.toString());
            SimpleServer.log.println("rpidsNew: "+rpidsNew.toString());
            // Differing counts mean the placeholders and the created phrases cannot be matched one
            // to one, so the push stops before any phrase pair is saved.
            if(pidsNew.size()!=rpidsNew.size()) throw new SimpleServerException("error saving remote text");
            {
                // The n-th unpaired local phrase is paired with the n-th unpaired remote phrase,
                // here 12 with 502. pidsNew drives the loop, and the equal sizes keep rit from
                // running out.
                Iterator rit = rpidsNew.iterator();
                Iterator pit = pidsNew.iterator();
                while (pit.hasNext()) {
                    Long pid=(Long)pit.next();
                    Long rpid=(Long)rit.next();
                    LocalRemote lr=LocalRemote.phrasePair(pid,rpid);
                    session.save(lr);
                }
            }
            {
                // Each local phrase is read back through getJPhraseById, given its remote phrase
                // id and the remote text id, and sent with remotePhraseSet, which strips word and
                // morpheme ids first.
                Iterator pit = jphrases.iterator();
                while (pit.hasNext()) {
                    JSONObject jphrase = (JSONObject) pit.next();
                    final Long localPhraseId = (Long) jphrase.get("id");
                    final Long remotePhraseId = LocalRemote.findRemotePhraseId(localPhraseId,session);
                    JSONObject jlp=getJPhraseById(localPhraseId,session);
                    {
                        jlp.remove("id");
                        jlp.put("id", remotePhraseId);
                        jlp.remove("text_id");
                        jlp.put("text_id", remoteId);
                        remotePhraseSet(jlp);
                    }
                }
            }
            // The reply pairs the local text id with the phrases exactly as they appeared in the
            // request, not as reloaded from the store.
            JSONObject outj=new JSONObject();
            JSONArray jlocalphrases=new JSONArray();
            {
                Iterator pit = jphrases.iterator();
                while (pit.hasNext()) {
                    JSONObject jphrase = (JSONObject) pit.next();
                    JSONObject jlp=new JSONObject();
                    jlp.put("id",jphrase.get("id"));
                    jlp.put("phrase",jphrase.get("phrase"));
                    jlocalphrases.add(jlp);
                }
            }
            outj.put("id",localId);
            outj.put("phrases",jlocalphrases);
            return outj.toString(); 
        }
    }

    /**
     * Creates or updates a local text from request.text and writes {"id":..., "phrases":[{id,
     * phrase}...]}. An id above zero selects an existing text after a write-permission check. A
     * null or non-positive id creates a text owned by the current user in group 1. Each
     * "newphrases" string is appended as a new phrase with an empty translation and global tag set
     * 1; existing phrases are not touched.
     */
    public static void textSet(JSONObject request, PrintWriter writer, Session session) throws SimpleServerException {
        SimpleServer.log.println("textSet: " + request.toString());
        TC2User logged_user = (TC2User)session.get(TC2User.class,userid());
        {
            JSONObject text = (JSONObject) request.get("text");
            Long id = (Long) text.get("id");
            SimpleServer.log.println("text id: " + id);
            Text txt;
            // Zero and negative ids take the new-text branch, just as null does.
            if (id != null && id > 0) {
                txt = (Text)session.get(Text.class,id);
                if (txt == null)
                    throw new RuntimeException("Text not found (deleted already?)");
                if (!pm.hasPermission(Permission.write, logged_user, txt))
                    throw new RuntimeException("No permission to modify this text");
            } else {
                txt = new Text();
                SimpleServer.log.println("TEXTID: " + txt.getId());
                txt.setOwner(logged_user);
                txt.setGroup((TC2Group)session.get(TC2Group.class,1));
            }
            String title = (String)text.get("title");
            String titleTransl = (String)text.get("titleTransl");
            String iso639 = (String)text.get("iso639");
            String plainText = (String)text.get("plaintext");
            Boolean public_value = (Boolean)text.get("public");
            // A missing or null "public" value counts as false.
            boolean public_bool = public_value!=null?public_value:false;
            JSONArray newphrases = (JSONArray)text.get("newphrases");
            // The language is looked up with the iso639 string as its key; an unknown code makes
            // session.get return null, and the text gets a null language.
            txt.setLanguage((Language)session.get(Language.class,iso639));
            txt.setTitle(title);
            txt.setTitleTranslation(titleTransl);
            txt.setPlainText(plainText);
            // For users whose options contain the "nopublish" key, the text keeps its current
            // public flag whatever the request says.
            if(!logged_user.getOptions().containsKey("nopublish"))
              txt.setPublic(public_bool);
            SimpleServer.log.println("txt.getOwner(): "+txt.getOwner());
            SimpleServer.log.println("user: "+logged_user);
            if(txt.getOwner().equals(logged_user)) {
                // Only the owner may move the text to another group. Concatenating with "" accepts
                // the group id as either a JSON number or a string; a missing "group" becomes
                // "null", and parseInt throws NumberFormatException.
                Integer gid=Integer.parseInt(""+text.get("group"));
                SimpleServer.log.println("gid: "+gid);
                txt.setGroup((TC2Group)session.get(TC2Group.class,gid));
            }
            if (newphrases != null) {
                Iterator piter = newphrases.iterator();
                /* add a new phrase for each entry, with empty translation */
                while (piter.hasNext()) {
                    String phrasestr = (String) piter.next();
                    Phrase ph = new Phrase();
                    ph.setPhrase(phrasestr);
                    ph.setTranslation("");
                    ph.setGlobalTagset((GlobalTagSet)session.get(GlobalTagSet.class,1L));
                    txt.addPhrase(ph);
                }
            }
            session.save(txt);
            // flush writes the text and its new phrases first, so they have ids before the refresh
            // below reads them back.
            session.flush();
            session.refresh(txt);  /* reload the text and its phrases from the database */
            SimpleServer.log.println("TEXTID: " + txt.getId());
            JSONObject outj=new JSONObject();
            JSONArray retphr = new JSONArray();
            {
                // Phrases are listed in the order the refreshed text returns them; textGetServer
                // pairs them by position with the remote phrases behind its "newphrases"
                // placeholders.
                for (Phrase p : txt.getPhrases()) {
                    JSONObject jphr = new JSONObject();
                    jphr.put("id",p.getId());
                    jphr.put("phrase",p.getPhrase());
                    retphr.add(jphr);
                }
            }
            outj.put("id",txt.getId());
            outj.put("phrases",retphr);
            SimpleServer.log.println("set back: " + outj);
            writer.println(outj);
        }
    }

    /**
     * Removes the listed phrase ids from a text after a write-permission check and writes the
     * remaining phrases as {id, phrase} objects. Each removed phrase also loses its LocalRemote
     * pair, so pruneRemotePhrases deletes its remote copy on the next push. A null text id is
     * refused with a RuntimeException.
     */
    public static void textDeletePhrases(JSONObject request, PrintWriter writer, Session session)
      throws SimpleServerException {
        TC2User logged_user = (TC2User)session.get(TC2User.class,userid());
        JSONObject text = (JSONObject) request.get("text");
        Long id = (Long) text.get("id");
        SimpleServer.log.println("text id: " + id);
        if (id != null) {
            Text txt = (Text)session.get(Text.class,id);
            if (txt == null)
                throw new RuntimeException("Text not found (deleted already?)");
            if (!pm.hasPermission(Permission.write, logged_user, txt))
                throw new RuntimeException("No permission to modify this text");
            JSONArray delphrases = (JSONArray)text.get("deletephrases");
            if (delphrases != null) {
                Iterator piter = delphrases.iterator();
                while (piter.hasNext()) {
                    Long phid = (Long) piter.next();
                    Phrase ph = (Phrase) session.get(Phrase.class,phid);
                    LocalRemote.deleteLocalPhraseId(phid,session);
                    txt.getPhrases().remove(ph);
                }
            }
            session.save(txt);
            JSONObject outj=new JSONObject();
            JSONArray jphrases = new JSONArray();
            for (Phrase p : txt.getPhrases()) {
                JSONObject jp = new JSONObject();
                jp.put("id",p.getId());
                jp.put("phrase",p.getPhrase());
                jphrases.add(jp);
            }
            outj.put("id",txt.getId());
            outj.put("phrases",jphrases);
            SimpleServer.log.println("set back: " + outj);
            writer.println(outj);
        } else {
            throw new RuntimeException("Text id cannot be null");
        }
    }

    /**
     * Deletes a text after a write-permission check and writes an empty JSON object. The text's
     * LocalRemote pairs are removed first: the text pair by local id, then each phrase pair by the
     * negated phrase id, matching how textGetServer stores phrase pairs.
     */
    public static void textDeleteText(JSONObject request, PrintWriter writer, Session session) throws SimpleServerException {
        TC2User logged_user = (TC2User)session.get(TC2User.class,userid());
        JSONObject jtext = (JSONObject) request.get("text");
        Long id = (Long) jtext.get("id");
        SimpleServer.log.println("text id: " + id);
        if (id != null) {
            Text txt = (Text)session.get(Text.class,id);
            if (txt == null)
                throw new SimpleServerException("Text not found (deleted already?)");
            if (!pm.hasPermission(Permission.write, logged_user, txt))
                throw new SimpleServerException("No permission to modify this text");
            SimpleServer.log.println("TEXT ID: "+txt.getId());
            {
                LocalRemote.deleteLocalId(txt.getId(),session);
                List<Phrase> phrases=txt.getPhrases();
                for (Phrase p : phrases) {
                    LocalRemote.deleteLocalId(-p.getId(),session);
                }
            }
            session.delete(txt);
            SimpleServer.log.println("deleted text: "+id);
            JSONObject outj=new JSONObject();
            writer.println(outj);
        } else {
            throw new SimpleServerException("no text to delete");
        }
    }

    /**
     * Entry point for text requests: parses the body and dispatches on "cmd" among get, setServer,
     * set, deletephrases and deletetext; any other command writes nothing. Every exception,
     * including the NullPointerException from a missing "cmd", is written as
     * {"error":1,"message":"ERROR: ..."}, and its stack trace is printed.
     */
    public static void textFactorized2(String inputMessageBody, PrintWriter writer, Map<String,String> headers, Session session) {
        headers.put("Content-Type","text/plain; charset=UTF-8");
        try {
            JSONObject request = jsonParse(inputMessageBody);
            String cmd = (String)request.get("cmd");
            SimpleServer.log.println("cmd: " + cmd);
            if (cmd.equals("get")) {
                textGet(request,writer,session);
            } else if (cmd.equals("setServer")) {
                // setServer first saves the text locally with textSet, sending that reply to a
                // throwaway writer so that new phrases get local ids. It then pushes the text with
                // textSetServer and writes only the push result.
                JSONObject jtext = (JSONObject)request.get("text");
                Long id = (Long)jtext.get("id");
                if(id==null) throw new SimpleServerException("please save text locally before uploading");
                final StringWriter input = new StringWriter();
                final PrintWriter inputWriter = new PrintWriter(input);
                textSet(request, inputWriter, session);
                writer.println(textSetServer(request, session));
            } else if (cmd.equals("set")) {
                textSet(request, writer, session);
            } else if (cmd.equals("deletephrases")) {
                textDeletePhrases(request, writer, session);
            } else if (cmd.equals("deletetext")) {
                textDeleteText(request, writer, session);
            }
        } catch (Exception e) {
            JSONObject outj=new JSONObject();
            outj.put("error",1);
            outj.put("message","ERROR: "+e.getMessage());
            writer.println(outj.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns only the "phrase" object from phraseGet's reply for the given id, without the static
     * tag lists.
     */
    public static JSONObject getJPhraseById(Long id,Session session)
      throws SimpleServerException {
        JSONObject jinput=new JSONObject();
        jinput.put("id",id);
        JSONObject res=phraseGet(jinput,session);
        return (JSONObject)res.get("phrase");
    }

    /**
     * Builds {"static":{"postags":[[tag, description]...], "glosstags":[[tag, description]...]},
     * "phrase":...} by combining the phrase JSON fetched for the current user with the full POS
     * and gloss tag lists.
     */
    public static JSONObject phraseGet(JSONObject request, Session session)
      throws SimpleServerException {
        TC2User logged_user = (TC2User)session.get(TC2User.class,userid());
        Long id = (Long)request.get("id");
        SimpleServer.log.println("id: " + id);
        JSONObject phrase=tc.getJSONPhrase(logged_user,session,id);
        JSONArray jpostags = new JSONArray();
        for (POS pos : tc.getPOSs(session)) {
            JSONArray jelem = new JSONArray();
            jelem.add(pos.getTag());
            jelem.add(pos.getDescription());
            jpostags.add(jelem);
        }
        JSONArray jglosstags = new JSONArray();
        for (GlossTag g : tc.getGlossTags(session)) {
            JSONArray jgt = new JSONArray();
            jgt.add(g.getTag());
            jgt.add(g.getDescription());
            jglosstags.add(jgt);
        }
        JSONObject stat =new JSONObject();
        stat.put("postags",jpostags);
        stat.put("glosstags",jglosstags);
        JSONObject res=new JSONObject();
        res.put("static",stat);
        res.put("phrase",phrase);
        SimpleServer.log.println("result: " + phrase);
        return res;
    }

    /**
     * Parses a string as a JSON object in the same way as jsonParse(String), wrapping parser
     * failures in SimpleServerException.
     */
    public static JSONObject string2Json(String inText) throws SimpleServerException {
        final StringReader input = new StringReader(inText);
        Object obj;
        try {
            obj=parser.parse(input);
        } catch (Exception e) {
            throw new SimpleServerException("unexpected error",e);
        }
        return (JSONObject)obj;
    }

    /**
     * Fetches a phrase from the remote side with cmd "get" at tc2/Phrase. It strips the word and
     * morpheme ids of the reply's "phrase" object in place, then returns the whole reply.
     */
    public static JSONObject phraseGetServer(Long id) throws SimpleServerException {
        JSONObject in2=new JSONObject();
        in2.put("cmd","get");
        in2.put("id",id);
        String urlPath="tc2/Phrase";
        String inText=in2.toString();
        String outText=Remote.postTypecraft(urlPath,inText);
        JSONObject remotePhraseOutput = string2Json(outText);
        JSONObject remotePhrase=(JSONObject)remotePhraseOutput.get("phrase");
        scrubWordMorphemeIds(remotePhrase);
        return remotePhraseOutput;
    }

    /**
     * Sends a phrase to the remote side with cmd "set". Word and morpheme ids are removed first,
     * so only the phrase id and the text_id set by textSetServer say where the phrase goes. The
     * parsed reply is scrubbed the same way.
     */
    public static JSONObject remotePhraseSet(JSONObject remotePhrase) throws SimpleServerException {
        scrubWordMorphemeIds(remotePhrase);
        JSONObject in2 = new JSONObject();
        in2.put("cmd","set");
        in2.put("phrase", remotePhrase);
        String urlPart = "tc2/Phrase";
        String inText = in2.toString();
        String outText = Remote.postTypecraft(urlPart, inText);
        JSONObject remotePhraseOutput = string2Json(outText);
        scrubWordMorphemeIds(remotePhraseOutput);
        return remotePhraseOutput;
    }

    /**
     * Removes "id" from each word in "words" and from each morpheme in that word's "morphemes",
     * changing the object in place. The object must hold a "words" array and every word a
     * "morphemes" array; a missing one causes a NullPointerException.
     */
    public static void scrubWordMorphemeIds(JSONObject remotePhrase) throws SimpleServerException {  
        JSONArray jwords=(JSONArray)remotePhrase.get("words");
        Iterator itjwords=jwords.iterator();
        while(itjwords.hasNext()) {
            JSONObject jword=(JSONObject)itjwords.next();
            jword.remove("id");
            JSONArray jmorphemes=(JSONArray)jword.get("morphemes");
            Iterator itmorphemes=jmorphemes.iterator();
            while(itmorphemes.hasNext()) {
                JSONObject morpheme=(JSONObject)itmorphemes.next();
                morpheme.remove("id");
            }
        }
    }

    /**
     * Saves request.phrase for the current user and returns the saved phrase JSON as a string. The
     * four checked exceptions of setJSONPhrase all become SimpleServerException with the cause
     * kept, so callers deal with one exception type.
     */
    public static String phraseSet(JSONObject request, Session session)
      throws SimpleServerException {
        SimpleServer.log.println("phraseSet: " + request.toString());
        TC2User logged_user = (TC2User)session.get(TC2User.class,userid());
        JSONObject jphrase = (JSONObject)request.get("phrase");
        SimpleServer.log.println("phrase: " + jphrase.toString());
        JSONObject res;
        try {
            res = tc.setJSONPhrase(logged_user,session,jphrase);
        } catch (InvalidConstructionException e) {
            throw new SimpleServerException("unexpected error",e);
        } catch (LanguageNotFoundException e) {
            throw new SimpleServerException("unexpected error",e);
        } catch (GlossTagNotFoundException e) {
            throw new SimpleServerException("unexpected error",e);
        } catch (POSTagNotFoundException e) {
            throw new SimpleServerException("unexpected error",e);
        }
        return res.toString();
    }

    /**
     * Entry point for phrase requests: "get" writes phraseGet's reply and "set" writes phraseSet's
     * reply, while other commands write nothing. Errors become the same error JSON that
     * textFactorized2 writes.
     */
    public static void phraseFactorized2(String inputMessageBody, PrintWriter writer,Map<String,String> headers, Session session)
      throws IOException {
        headers.put("Content-Type","text/plain; charset=UTF-8");
        try {
            JSONObject request = jsonParse(inputMessageBody);
            String cmd = (String)request.get("cmd");
            SimpleServer.log.println("cmd: " + cmd);
            if (cmd.equals("get")) {
                writer.println(phraseGet(request,session).toString());
            } else if (cmd.equals("set")) {
                writer.println(phraseSet(request, session));
            }
        } catch (Exception e) {
            session.clear(); /* a refused set leaves no half-changed phrase to commit */
            JSONObject outj=new JSONObject();
            outj.put("error",1);
            outj.put("message","ERROR: "+e.getMessage());
            writer.println(outj.toString());
            e.printStackTrace();
        }
    }

    /**
     * Entry point for word suggestions. For "acompl" it passes the language, the given words and
     * the current user's groups to SuggestAnnotation.suggestWord. It then writes one entry per
     * returned word, with null where that slot has no word.
     */
    public static void autoSuggestFactorized(StringReader inputMessageBody, PrintWriter writer,Map<String,String> headers, Session session)
      throws IOException {
        headers.put("Content-Type","text/plain; charset=UTF-8");
        try {
            JSONObject request = jsonParse(inputMessageBody);
            String cmd = (String)request.get("cmd");
            SimpleServer.log.println("cmd: " + cmd);
            TC2User logged_user = (TC2User)session.get(TC2User.class,userid());
            if (cmd.equals("acompl")) {
                String lang = (String)request.get("lang");
                JSONArray jwords = (JSONArray)request.get("words");
                // Passing a String array to toArray requires every JSON entry to be a String; a
                // number in "words" raises ArrayStoreException, which is reported as an error
                // reply.
                String[] words = (String[])jwords.toArray(new String[0]);
                    TC2Group[] gps=logged_user.getGroups().toArray(new TC2Group[0]);
                    SimpleServer.log.println("user: "+logged_user.getUsername());
                    SimpleServer.log.println("groups: ");
                    for(TC2Group group : gps) SimpleServer.log.println(":"+group+":");
                    SimpleServer.log.println();
                    // An empty group list is passed on as null rather than as an empty array.
                    if (gps.length==0) gps=null;
                Word[] ws = SuggestAnnotation.suggestWord(session, logged_user, gps, lang, words);
                JSONArray jlist = new JSONArray();
                for (Word w : ws) {
                    jlist.add(w != null ? w.toJSONObject() : null);
                }
                writer.println(jlist.toString());
            }
        } catch (Exception e) {
            JSONObject outj=new JSONObject();
            outj.put("error",1);
            outj.put("message","ERROR: "+e.getMessage());
            writer.println(outj.toString());
            e.printStackTrace();
        }
    }

    /**
     * Decodes a form-encoded body into a multimap from each name to its list of values. Pairs are
     * split on "&", each pair is split at its first "=", and both halves are URL-decoded as UTF-8.
     * Example: "a=1&b=x%20y&a=2&c" gives a:[1,2] and b:["x y"], while c is dropped for lacking
     * "=". Values named wpPassword appear as (hidden) in the log lines.
     */
    public static MultiMap extractParameters(String inputMessageBody) {
        MultiMap mm=new MultiHashMap();
        SimpleServer.log.println("param Str = :" + (inputMessageBody != null && inputMessageBody.contains("wpPassword=") ? "(hidden)" : inputMessageBody) + ":");
        if (inputMessageBody == "") {
            return mm;
        }
        String[] split = inputMessageBody.split("&");
        for (String nameVal : split) {
            SimpleServer.log.println("nameVal = :" + (nameVal.startsWith("wpPassword=") ? "wpPassword=(hidden)" : nameVal) + ":");
            // A value may itself contain "="; only the first one separates name from value, so
            // "k=a=b" gives k:["a=b"].
            int i = nameVal.indexOf("=");
            if (i == -1)
                continue;
            String name, val;
            try {
                name = URLDecoder.decode(nameVal.substring(0, i), "UTF8");
                val = URLDecoder.decode(nameVal.substring(i + 1), "UTF8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("unexpected exception", e);
            }
            SimpleServer.log.println(":" + name + ": :" + ("wpPassword".equals(name) ? "(hidden)" : val) + ":");
            mm.put(name, val);
        }
        return mm;
    }

    /**
     * Returns the value only when the name occurs exactly once. A missing name or a repeated one
     * gives null, so handlers treat a duplicated field as absent.
     */
    public static String getParameter(String nameIn, MultiMap mm)  {
        SimpleServer.log.println("nameIn: "+nameIn);
        List list=(List)mm.get(nameIn);
        return (String)(list!=null && list.size()==1?list.get(0):null);
    }

    /**
     * Returns every value of a repeated name, such as the "phrases" checkboxes of the search page,
     * or null when the name is absent.
     */
    public static String[] getParameterValues(String nameIn, MultiMap mm) { 
        List list=(List)mm.get(nameIn);
        return list == null ? null : (String[])list.toArray(new String[0]);
    }

    /**
     * Sets Content-Type and an attachment file name from the "export" parameter: html and htmlint
     * both give .html, latex gives .tex and xml gives .xml. Any other value throws
     * SimpleServerException. A missing parameter makes getParameter return null, and the equals
     * call then throws NullPointerException.
     */
    public static void exportHeaders(String inputMessageBody,Map<String,String> headers,String fnbase) throws SimpleServerException {
        String type=getParameter("export",extractParameters(inputMessageBody));
        if(type.equals("html")) {
            headers.put("Content-Type","text/html");
            headers.put("Content-Disposition", "attachment; filename="+fnbase+".html");
        } else if(type.equals("htmlint")) {
            headers.put("Content-Type","text/html");
            headers.put("Content-Disposition", "attachment; filename="+fnbase+".html");
        } else if(type.equals("latex")) {
            headers.put("Content-Type","text/x-tex");
            headers.put("Content-Disposition", "attachment; filename="+fnbase+".tex");
        } else if(type.equals("xml")) {
            headers.put("Content-Type", "application/xml");
            headers.put("Content-Disposition", "attachment; filename="+fnbase+".xml");
        } else {
            throw new SimpleServerException("Unknown export type");
        }
    }

    /**
     * Exports the selected phrases as a full HTML page, as bare HTML fragments, as LaTeX or as
     * XML, with a single "phrase" parameter taking precedence over the repeated "phrases"
     * parameter. Headers are set before any output is written. An unknown export type stops the
     * method at the SimpleServerException caught at the end, so nothing is written and only the
     * stack trace is printed.
     */
    public static void exportFactorized2(String inputMessageBody, PrintWriter writer, Map<String,String> headers, Session session)
      throws SimpleServerException, IOException {
        SimpleServer.log.println("inputMessageBody: "+inputMessageBody);
        final MultiMap mm = extractParameters(inputMessageBody);
        try {
            String type = getParameter("export", mm);
            SimpleServer.log.println("type="+type);
            String phraseParam = getParameter("phrase", mm);
            SimpleServer.log.println("phraseStr="+phraseParam);
            String[] phraseParams = getParameterValues("phrases", mm);

            List phraseIds=new Vector();
            String fnbase="";
            if(phraseParam==null || phraseParam.length()<=0) {
                if(phraseParams==null) throw new IllegalArgumentException("no phrase selected");
                for(String pidstr:phraseParams) phraseIds.add(Long.parseLong(pidstr));
                // In the list case, the first id followed by "+" forms the file name: phrases 7
                // and 9 give "tc2_export_p7+", which becomes "tc2_export_p7+.html" for HTML.
                fnbase="tc2_export_p"+phraseIds.get(0)+"+";
            }
            else {
            	phraseIds.add(Long.parseLong(phraseParam));
                fnbase="tc2_export_p"+phraseIds.get(0);
            }
            exportHeaders(inputMessageBody,headers,fnbase);
            // Loads all selected phrases in one query by id. DISTINCT_ROOT_ENTITY keeps each
            // phrase once even if joined rows repeat it, and no ordering is applied.
            List phrases=session.createCriteria(
              Phrase.class
            ).add(
              Restrictions.in("id",phraseIds)
            ).setResultTransformer(
              Criteria.DISTINCT_ROOT_ENTITY
            ).list();
            // "html" wraps the phrases in a page header and footer, while "htmlint" writes the
            // phrases alone and builds ExportHTML with different constructor arguments.
            if(type.equals("html")) {
                ExportHTML expHTML=new ExportHTML(true,"Generated in TypeCraft.");
                writer.println(expHTML.exportHTMLHeader());
                for (Object phrase : phrases) {
                    writer.println(expHTML.exportPhrase((Phrase) phrase)+"<br>");
                }
                writer.println(expHTML.exportHTMLFooter());
            } else if(type.equals("htmlint")) {
                ExportHTML expHTML=new ExportHTML(false,"");
                for (Object phrase : phrases) {
                    writer.println(expHTML.exportPhrase((Phrase) phrase)+"<br>");
                }
            } else if(type.equals("latex")) {
                ExportLatex expLatex=new ExportLatex();
                for (Object phrase : phrases) {
                    writer.println(expLatex.exportPhrase((Phrase) phrase));
                }
            } else if(type.equals("xml")) {
                // For XML, each phrase appends itself under one shared root element, and the
                // resulting document is pretty-printed to the writer.
                Element root=ExportXML.createPhrasesXML();
                Iterator phraseIt = phrases.iterator();
                while(phraseIt.hasNext())
                    {
                        Phrase phrase = (Phrase) phraseIt.next();
                        phrase.toXML(root);
                    }
                OutputFormat format = OutputFormat.createPrettyPrint();
                XMLWriter xwriter = new XMLWriter(writer, format);
                xwriter.write(root.getDocument());
                xwriter.close();
            }
        } catch (SimpleServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves lookup lists as JSON. "compl" with type "language" writes two-string pairs from
     * getLangCompletion for the typed data. "list" with type "construction" writes the tags and
     * level names of one tag set plus the id and name of every tag set. "pos" and "glosstag" write
     * [tag, description] pairs. Unknown commands or types write nothing, and only
     * SimpleServerException is caught here.
     */
    public static void commonFactorized(StringReader inputMessageBody, PrintWriter writer,Map<String,String> headers, Session session)
      throws SimpleServerException, IOException {
        headers.put("Content-Type","text/plain; charset=UTF-8");
        try {
            JSONObject request = jsonParse(inputMessageBody);
            String cmd = (String)request.get("cmd");
            if ("compl".equals(cmd)) {
                String type = (String)request.get("type");
                String data = (String)request.get("data");
                System.err.println("type="+type);
                System.err.println("data="+data);
                if ("language".equals(type)) {
                    JSONArray jlist=new JSONArray();
                    for (Object[] elem: tc.getLangCompletion(session,data,15)) {
                        JSONArray celem=new JSONArray();
                        celem.add(elem[0].toString());
                        celem.add(elem[1].toString());
                        jlist.add(celem);
                    }
                    writer.println(jlist.toString());
                }
            } else if ("list".equals(cmd)) {
                String type = (String)request.get("type");
                if ("construction".equals(type)) {
                    // Without a "tagset" id, the construction list writes nothing at all.
                    Long cid=(Long)request.get("tagset");
                    if (cid != null) {
                        GlobalTagSet gts=(GlobalTagSet)session.get(GlobalTagSet.class,cid);
                        JSONArray jctx=new JSONArray();
                        for (GlobalTag c: TypeCraftBean.getGlobalTags(cid,session)) {
                            jctx.add(c.toJSONObject());
                        }
                        JSONArray jlevels=new JSONArray();
                        jlevels.addAll(gts.getLevelNames());
                        JSONArray jlist=new JSONArray();
                        List allTagsets = session.createCriteria(GlobalTagSet.class).addOrder(Order.asc("id")).list();
                        for(Iterator it= allTagsets.iterator();it.hasNext();) {
                            GlobalTagSet tagSet = (GlobalTagSet) it.next();
                            JSONObject info=new JSONObject();
                            info.put("id",tagSet.getId());
                            info.put("n",tagSet.getSetName());
                            jlist.add(info);
                        }
                        JSONObject jreply=new JSONObject();
                        jreply.put("names",jlevels);
                        jreply.put("tags",jctx);
                        jreply.put("tagsets",jlist);
                        writer.println(jreply);
                    }
                } else if ("pos".equals(type)) {
                    JSONArray jlist=new JSONArray();
                    for (POS pos : tc.getPOSs(session)) {
                        JSONArray jelem = new JSONArray();
                        jelem.add(pos.getTag());
                        jelem.add(pos.getDescription());
                        jlist.add(jelem);
                    }
                    writer.println(jlist);
                } else if ("glosstag".equals(type)) {
                    JSONArray jlist=new JSONArray();
                    for (GlossTag g : tc.getGlossTags(session)) {
                        JSONArray jgt = new JSONArray();
                        jgt.add(g.getTag());
                        jgt.add(g.getDescription());
                        jlist.add(jgt);
                    }
                    writer.println(jlist);
                }
            }
        } catch (SimpleServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * True for a non-null, non-empty string; the search handler uses it to skip blank form fields.
     */
    private static boolean notEmpty(String text) {
        return text!=null && text.length()>0;
    }

    /**
     * Escapes the five HTML-special characters so text can go into markup or single-quoted
     * attributes; null stays null. Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     */
    static String escapeHtml(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Runs the phrase search. It builds an HQL query from the form fields, binds the parameters,
     * and writes an HTML page with a checkbox per phrase inside a form that posts to Export. Each
     * non-empty field adds one condition to a list that is later joined with " and ", and word and
     * morpheme conditions also switch on the joins they need. The closing body tags are written in
     * a finally block, so a failure still ends the page.
     */
    public static void searchFactorized2(String inputMessageBody, PrintWriter writer, Map<String,String> headers, Session session) {
        headers.put("Content-Type","text/html; charset=UTF-8");
        final MultiMap mm = extractParameters(inputMessageBody);
        writer.println("<html><head><title>");
        writer.println("Phrase search "+"LOCAL");
        writer.println("</title>");
        writer.println("    <style type='text/css' media='screen, projection'>");
        writer.println("table {");
        writer.println("	font-size: 80%;");
        writer.println("	color: black;");
        writer.println("	background-color: white;");
        writer.println("	font-family: sans-serif;");
        writer.println("</style>");
        writer.println("<link rel='stylesheet' type='text/css' href='yui/build/reset-fonts-grids/reset-fonts-grids.css'>");
        writer.println("<link rel='stylesheet' type='text/css' href='yui/build/assets/skins/sam/skin.css'>");
        writer.println("<link rel='stylesheet' type='text/css' href='tc2tabbed.css' />");
        writer.println("<script type='text/javascript' src='yui/build/utilities/utilities.js'></script>");
        writer.println("<script type='text/javascript' src='yui/build/container/container-min.js'></script>");
        writer.println("<script type='text/javascript' src='yui/build/button/button-beta-min.js'></script>");
        writer.println("<script type='text/javascript' src='tc2tabbed.js'> </script>");
        writer.println("<script type='text/javascript'>\n" +
                       "YAHOO.util.Event.onDOMReady(function(p_sType) { ourOnDOMReady('phrSrchRslt') });\n" +
                       "</script>");
        writer.println("</head>");
        writer.println("<body>");
        // A field repeated in the body reads as null through getParameter, so it is ignored like
        // an empty field.
        try {
            TC2User user = (TC2User)session.get(TC2User.class,userid());
            String constr_desc=getParameter("constr_desc", mm);
            String phrase_string=getParameter("phrase_string", mm);
            String transl_string=getParameter("transl_string", mm);
            String exact_word=getParameter("exact_word", mm);
            String exact_morph=getParameter("exact_morph", mm);
            String meaning=getParameter("meaning", mm);
            String language=getParameter("language", mm);
            String pos1=getParameter("pos1", mm);
            String pos2=getParameter("pos2", mm);
            String pos3=getParameter("pos3", mm);
            String gloss1=getParameter("gloss1", mm);
            String gloss2=getParameter("gloss2", mm);
            String gloss3=getParameter("gloss3", mm);
            String gloss12op=getParameter("gloss12op", mm);
            String gloss23op=getParameter("gloss23op", mm);
            String ownonly=getParameter("ownonly", mm);
            String writeonly=getParameter("writeonly", mm);
            String showann=getParameter("showann", mm);

            boolean fromWord=false;
            boolean fromMorpheme=false;
            boolean filterSet=false;
            Map params=new HashMap();
            Vector where=new Vector();
            {
                if(notEmpty(phrase_string))
                    {
                        where.add("phrase like :phrase");
                        // Text fields match as substrings: a phrase_string of "dog" binds "%dog%".
                        params.put("phrase","%"+phrase_string+"%");
                    }
                
                if(notEmpty(transl_string))
                    {
                        where.add("translation like :translation");
                        params.put("translation","%"+transl_string+"%");
                    }
                if(notEmpty(constr_desc))
                    {
                        where.add("constr_desc like :constrDesc");
                        params.put("constrDesc","%"+constr_desc+"%");
                    }
                // Exact-word and POS conditions use alias w, so fromWord adds the join to p.words.
                if(notEmpty(exact_word))
                    {
                        where.add("w.latin = :word");
                        params.put("word",exact_word);
                        fromWord=true;
                    }
                {
                    // Up to three POS ids are combined into one "in" list; a non-numeric value
                    // makes parseLong throw NumberFormatException.
                    List posList=new Vector();
                    for(String pos : new String[]{pos1,pos2,pos3}) {
                        if(notEmpty(pos)) posList.add(Long.parseLong(pos));
                    }
                    if(posList.size()>0)
                        {
                            where.add("w.POS.id in (:posList)");
                            params.put("posList",posList);
                            fromWord=true;
                        }
                }
                // Morpheme and gloss conditions use alias s, so fromMorpheme adds the join to
                // w.morphemes, which in turn needs the word join.
                if(notEmpty(exact_morph))
                    {
                        where.add("s.morpheme = :morpheme");
                        params.put("morpheme",exact_morph);
                        fromMorpheme=true;
                    }
                if(notEmpty(meaning))
                    {
                        where.add("s.meaning = :meaning");
                        params.put("meaning",meaning);
                        fromMorpheme=true;
                    }
                {
                    // gloss12op links gloss1 to gloss2, and gloss23op links gloss2 to gloss3; a
                    // gloss whose operator is neither "and" nor "or" is ignored. gloss2 joins the
                    // "and" group if either operator is "and", but joins the "or" group only if
                    // both are "or". Example: glosses 5, 7 and 9 with "and" then "or" give
                    // andGlossList [5,7] and orGlossList [9], so the condition reads (5 and 7) or
                    // (9).
                    List andGlossList=new Vector();
                    List andGlossExprs = new Vector();

                    List orGlossList=new Vector();
                    List orGlossExprs = new Vector();
                    String glossString="";
                    if(notEmpty(gloss1) && "and".equals(gloss12op)) andGlossList.add(Long.parseLong(gloss1));
                    if(notEmpty(gloss2) && (
                                            "and".equals(gloss12op) ||
                                            "and".equals(gloss23op))) andGlossList.add(Long.parseLong(gloss2));
                    if(notEmpty(gloss3) && "and".equals(gloss23op)) andGlossList.add(Long.parseLong(gloss3));

                    if(notEmpty(gloss1) && "or".equals(gloss12op)) orGlossList.add(Long.parseLong(gloss1));
                    if(notEmpty(gloss2) && 
                       "or".equals(gloss12op) &&
                       "or".equals(gloss23op)) orGlossList.add(Long.parseLong(gloss2));
                    if(notEmpty(gloss3) && "or".equals(gloss23op)) orGlossList.add(Long.parseLong(gloss3));

                    Iterator it=andGlossList.iterator();
                    while(it.hasNext()) {
                        long gtagid=(Long) it.next();
                        // The tag id is part of the parameter name, so each expression has its own
                        // named parameter; a repeated id reuses the same name and value.
                        andGlossExprs.add(":glossAnd"+gtagid+" in elements(s.gloss)");
                        params.put("glossAnd"+gtagid,gtagid);
                    }
                    if(andGlossExprs.size()>0)
                        glossString+="("+TextUtil.join(andGlossExprs," and ")+")";
                    it=orGlossList.iterator();
                    while(it.hasNext()) {
                        long gtagid=(Long) it.next();
                        orGlossExprs.add(":glossOr"+gtagid+" in elements(s.gloss)");
                        params.put("glossOr"+gtagid,gtagid);
                    }
                    if(orGlossExprs.size()>0) {
                        if(glossString.length()>0) glossString+=" or ";
                        glossString+="("+TextUtil.join(orGlossExprs," or ")+")";
                    }
                    if(glossString.length()>0) {
                        where.add("("+glossString+")");
                        fromMorpheme=true;
                    }
                }
                // The language value is bound as a string against txt.language.id.
                if(notEmpty(language)) {
                    where.add("txt.language.id = :language");
                    params.put("language",language);
                    filterSet=true;
                }
                {
                    // The form must send "gtlevels". If it is missing or repeated, parseInt(null)
                    // throws NumberFormatException, and the page ends with only its closing tags.
                    // Each non-empty gtagN, for N from 0 to gtlevels-1, requires that global tag
                    // among the phrase's constructions.
                    int nlev=Integer.parseInt(getParameter("gtlevels",mm));
                    for(int i=0;i<nlev;++i) {
                        String gtag=getParameter("gtag"+i,mm);
                        if(notEmpty(gtag)) {
                            String s="gtag"+i;
                            where.add(":"+s+" in elements(p.constructions)");
                            params.put(s,Long.parseLong(gtag));
                            filterSet=true;
                        }
                    }
                }
                // ownonly alone, or writeonly for a user with no groups, limits results to the
                // user's own texts. writeonly alone also admits texts in the user's groups.
                // Neither, or both for a user with groups, shows the user's own texts plus any
                // text with nonzero flags.
                if((notEmpty(ownonly) && !notEmpty(writeonly)) || (notEmpty(writeonly) && user.getGroups().size()==0)) {
                    where.add("txt.owner.id = :owner");
                    params.put("owner",user.getId());
                    filterSet=true;
                } else if(notEmpty(writeonly) && !notEmpty(ownonly)) {
                    where.add("(txt.owner.id = :owner or txt.group.id in (:groupIds))");
                    Vector groupIds=new Vector();
                    for(TC2Group group : user.getGroups()) groupIds.add(group.getId());
                    params.put("groupIds",groupIds);
                    params.put("owner",user.getId());
                    filterSet=true;
                } else {
                    where.add("(txt.owner.id = :owner or txt.flags <> 0)");
                    params.put("owner",user.getId());
                    filterSet=true;
                }
            }
            final String whereStr=TextUtil.join(where," and ");
            // "distinct p" removes the duplicate rows produced by the word and morpheme joins,
            // which yield one row per matching word or morpheme. The text, its language and its
            // owner are always fetch-joined, because the conditions use alias txt and the
            // rendering reads the text and its owner.
            String sql="select distinct p"+
                    " from Phrase p"+
                    (fromWord || fromMorpheme ? " left join p.words w" : "")+
                    (fromMorpheme ? " left join w.morphemes s" : "")+
                    " left join fetch p.text txt left join fetch txt.language l left join fetch txt.owner o"+
                    (whereStr.length()>0 ? " where "+whereStr : "");
            SimpleServer.log.println("QUERY: "+sql);
            // Newest changes come first.
            String sqlorder=" order by p.lastUpdated desc";
            Query query=session.createQuery(sql+sqlorder);
            System.out.println("QUERY: "+sql);
            {
                Iterator it=params.keySet().iterator();
                while(it.hasNext()) {
                    String key=(String)it.next();
                    Object value=params.get(key);
                    // Collections such as the POS list and the group ids must be bound with
                    // setParameterList to expand into an "in (...)" list; every other value is
                    // bound singly.
                    if(value instanceof Collection) {
                        SimpleServer.log.println("list: "+value);
                        query.setParameterList(key,(Collection)value);
                    } else {
                        query.setParameter(key,value);
                        System.out.println("query.setParameter |"+key+"| |"+value+"|");
                    }
                }
            }
            final List phrasesList=query.list();
            writer.println("<p>");
            writer.print("Search result ("+phrasesList.size()+" phrases found):");
            writer.println("</p>");
            writer.println("<form id='exportForm' action='Export' method='post'>");
            writer.println("<div class='spaced'>");
            writer.println("<table id='phrase_tbl'>");
            // With "showann" set, each phrase is rendered in full by ExportHTML, given an editor
            // path that carries the text and phrase ids. Otherwise, each phrase gets a table row
            // with language, phrase, translation, contributor and last change, each text passing
            // through escapeHtml.
            if(showann!=null) {
                writer.println("<tr><th class='srchphrcol1'><input id='selectall' type='checkbox' name='selectall' /></th><th>Phrase</th></tr>");
                ExportHTML expHTML=new ExportHTML(true,null);
                Iterator it=phrasesList.iterator();
                while(it.hasNext()) {
                    Phrase phrase=(Phrase)it.next();
                    writer.println("<tr>");
                    // The checkbox name "phrases" matches the parameter that exportFactorized2
                    // reads with getParameterValues when the form is posted to Export.
                    writer.println("<td><input type='checkbox' name='phrases' value='"+phrase.getId()+"'/></td>");
                    writer.println("<td class='spaced2'>"+expHTML.exportPhrase(phrase,"/tc2/jsp/tceditor.jsp?id="+phrase.getText().getId()+"&pid="+phrase.getId())+"</td>");
                }
            } else {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                writer.println("<tr><th class='srchphrcol1'><input id='selectall' type='checkbox' name='selectall' /></th><th>Language</th><th>Phrase</th><th>Translation</th><th>Contributor</th><th>Last changed</th></tr>");
                for (Iterator iterator = phrasesList.iterator(); iterator
                        .hasNext();) {
                    Phrase phrase = (Phrase) iterator.next();
                    writer.println("<tr>");
                    writer.println("<td><input type='checkbox' name='phrases' value='"+phrase.getId()+"'/></td>");
                    writer.println("<td class='srchphrcol2'>" + escapeHtml(phrase.getLanguage().getCannonName()) + "</td>");
                    writer.println("<td class='srchphrcol3'>" + "<a href='/tc2/jsp/tceditor.jsp?id="+phrase.getText().getId()+"&pid="+phrase.getId()+"' target='_blank'>" + escapeHtml(phrase.getPhrase()) + "</a>" + "</td>");
                    writer.println("<td class='srchphrcol4'>" + escapeHtml(phrase.getTranslation()) + "</td>");
                    writer.println("<td class='srchphrcol4'>" + escapeHtml(phrase.getText().getOwner().getDisplayName()) +"</td>");
                    writer.println("<td class='srchphrcol5'>" + df.format(phrase.getLastUpdated()) +"</td>");
                    writer.println("</tr>");
                }
            }
            writer.println("</table>");
            writer.println("</div>");
            writer.println("<input type='hidden' name='export' />");
            writer.println("</form>");
            writer.println("<div>");
            writer.print("<button id='bexphtml'>Export in HTML</button> ");
            writer.print("<button id='bexplatex'>Export in LaTeX</button> ");
            writer.print("<button id='bexpxml'>Export in XML</button>");
            writer.println("</div>");
            writer.println("<div>");
            writer.print("<button id='bprepwiki'>Prepare for wiki</button>");
            writer.println("</div>");
        } finally {
            writer.println("</body></html>");
        }
    }

    /**
     * Logs in on the remote side with the form's wpName and wpPassword through Remote.doLogin. It
     * writes a small HTML page saying the login succeeded, or, on a SimpleServerException, the
     * exception message followed by the message of its cause. Other exceptions pass out to the
     * caller.
     */
    public static void login2(String inputMessageBody, PrintWriter writer, Map<String,String> headers) throws IOException {
        final MultiMap postData = extractParameters(inputMessageBody);
        String login = getParameter("wpName",postData);
        String password = getParameter("wpPassword",postData);
        headers.put("Content-Type","text/html; charset=UTF-8");
        try {
            Remote.doLogin(login,password);

                writer.println("<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>");
                writer.println("<html xmlns='http://www.w3.org/1999/xhtml' xml:lang='en' lang='en' dir='ltr'>");
                writer.println("	<head>");
                writer.println("		<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />");
                writer.println("		<title>"+"TypeCraft LOCAL"+"</title>");
                writer.println("	</head>");
                writer.println("	<body>");
                writer.println("	Login successful.");
                writer.println("	</body>");
            } catch (SimpleServerException e) {
                  writer.println("<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>");
                writer.println("<html xmlns='http://www.w3.org/1999/xhtml' xml:lang='en' lang='en' dir='ltr'>");
                writer.println("	<head>");
                writer.println("		<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />");
                writer.println("		<title>"+"TypeCraft LOCAL"+"</title>");
                writer.println("	</head>");
                writer.println("	<body>");
                writer.println(e.getMessage());
                if(e.getCause()!=null) {
                    writer.println("	<p>");
                    writer.println(e.getCause().getMessage());
                }
                writer.println("	</body>");
            }
    }

    /**
     * Changes the maximum HTML export width from the "htmlMaxWidth" form field and reports the
     * outcome. The value must parse as an int, be positive and differ from the current ExportHTML
     * setting; otherwise the setting stays as it was. Example: with the setting at 600, "800"
     * changes it, while "600", "0", "abc" or a missing field all report UNCHANGED.
     */
    public static void config2(String inputMessageBody, PrintWriter writer, Map<String,String> headers) {
        final MultiMap postData = extractParameters(inputMessageBody);
        headers.put("Content-Type", "text/html; charset=UTF-8");
        String confMsg = "";
        try {
            String htmlMaxWidthStr = getParameter("htmlMaxWidth",postData);
            int htmlMaxWidth = Integer.parseInt(htmlMaxWidthStr);
            if (htmlMaxWidth > 0) {
                if (ExportHTML.getMaxWidth() != htmlMaxWidth) {
                    ExportHTML.setMaxWidth(htmlMaxWidth);
                    confMsg = "Configuration settings changed.";
                } else {
                    throw new SimpleServerException("same value");
                }
            } else {
                throw new SimpleServerException("bad value");
            }
        } catch (SimpleServerException | NumberFormatException e) {
            confMsg = "Configuration settings UNCHANGED.";
        }
        writer.println("<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>");
        writer.println("<html xmlns='http://www.w3.org/1999/xhtml' xml:lang='en' lang='en' dir='ltr'>");
        writer.println("	<head>");
        writer.println("		<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />");
        writer.println("		<title>"+"TypeCraft LOCAL"+"</title>");
        writer.println("	</head>");
        writer.println("	<body>");
        writer.println(confMsg);
        writer.println("	</body>");
    }
}
