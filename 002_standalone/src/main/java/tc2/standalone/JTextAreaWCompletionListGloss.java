/*
 * Period-separated gloss field: completion works per segment through the parent class, and
 * getGlossList turns each segment of the final text into a GlossTag from the session.
 */
package tc2.standalone;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import tc2.common.GlossTag;

class JTextAreaWCompletionListGloss extends JTextAreaWCompletionList {

  JTextAreaWCompletionListGloss(Session s) {
    this.session = s;
    System.out.println("new JTextAreaWCompletionGloss");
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

  public List<GlossTag> getGlossList() {
    List<GlossTag> glossList = new ArrayList();
    // Each period-delimited segment is looked up on its own, so "ab.c" queries "ab" and then "c";
    // segments with no matching tag are printed and skipped, so the list can be shorter than the
    // segment count.
    for (String g : getText().split("\\.")) {
      GlossTag glossTag = getGlossByName(g);
      if ( glossTag== null)
        System.out.println("GLOSS TAG NOT FOUND "+g);
      else
        glossList.add(glossTag);
    }
    return glossList;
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
