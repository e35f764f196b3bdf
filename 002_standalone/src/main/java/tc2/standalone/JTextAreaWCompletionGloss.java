/*
 * Text field whose completion list is every gloss tag loaded through a Hibernate session, and
 * which resolves its current text back to a GlossTag with a case-insensitive query.
 */
package tc2.standalone;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import tc2.common.GlossTag;

class JTextAreaWCompletionGloss extends JTextAreaWCompletion {

  JTextAreaWCompletionGloss(Session s) {
    // The session is set before getGlosses runs, since the query needs it; setWords then
    // lowercases and sorts the tags.
    this.session = s;
    List<String> glossTags = new ArrayList();
    for (GlossTag gTag : getGlosses()) {
      glossTags.add(gTag.getTag());
    }
    setWords(glossTags);
  }

  Session session;

  public List<GlossTag> getGlosses() {
    // Loads all gloss tags, ordered by tag
    return session.createQuery("from tc2.common.GlossTag order by tag").
        list();
  }

  public GlossTag getGloss() {
    return getGlossByName(getText());
  }

  public GlossTag getGlossByName(String name){
        GlossTag gloss = null;
        List list = session.createQuery(
            "from GlossTag as g where lower(g.tag)=lower(?)").
            setString(0, name).list();
        if (list.size() > 0)
          gloss = (GlossTag) list.get(0);
        return gloss;
  }

}
