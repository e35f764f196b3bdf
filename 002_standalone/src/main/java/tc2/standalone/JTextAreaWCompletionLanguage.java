/*
 * Text field completing the cannonName of every Language loaded through a Hibernate session, with
 * lookups that turn the typed text back into a Language.
 */
package tc2.standalone;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import tc2.common.Language;

class JTextAreaWCompletionLanguage extends JTextAreaWCompletion {

  JTextAreaWCompletionLanguage(Session s) {
    this.session = s;
    List<String> langList = new ArrayList();
    for (Language language : getLanguages()) {
      langList.add(language.getCannonName());
    }
    setWords(langList);
  }

  Session session;

  public List<Language> getLanguages() {
    // Loads all languages, ordered by name
    return session.createQuery("from tc2.common.Language t order by cannonName").
        list();
  }

  public Language getLanguage() {
    return getLanguageByName(getText());
  }

  /**
   * Applies lower() to both sides, so the lowercased text that completion leaves in the field
   * still finds the stored name; returns the first hit, or null when none matches.
   */
  public Language getLanguageByName(String name){
        Language lang = null;
        List list = session.createQuery(
            "from Language as l where lower(l.cannonName)=lower(?)").
            setString(0, name).list();
        if (list.size() > 0)
          lang = (Language) list.get(0);
        return lang;
  }

}
