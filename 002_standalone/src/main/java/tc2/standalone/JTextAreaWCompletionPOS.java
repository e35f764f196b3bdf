/*
 * Text field completing the tag of every POS loaded through a Hibernate session, and resolving the
 * typed text back to a POS.
 */
package tc2.standalone;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import tc2.common.POS;

class JTextAreaWCompletionPOS extends JTextAreaWCompletion {

  JTextAreaWCompletionPOS(Session s) {
    this.session = s;
    List<String> tagList = new ArrayList();
    for (POS p : getPOSes()) {
      tagList.add(p.getTag());
    }
    setWords(tagList);
  }

  Session session;

  public List<POS> getPOSes() {
    // Loads all POSes, ordered by tag
    return session.createQuery("from tc2.common.POS p order by tag").
        list();
  }

  public POS getPOS () {
    return getPOSByName(getText());
  }

  /**
   * Compares the lowercased tag with the lowercased name, so the lowercase text left by completion
   * still matches; yields the first row, or null when there is no match.
   */
  public POS getPOSByName(String name){
        POS pos = null;
        List list = session.createQuery(
            "from POS as p where lower(p.tag)=lower(?)").
            setString(0, name).list();
        if (list.size() > 0)
          pos = (POS) list.get(0);
        return pos;
  }

}
