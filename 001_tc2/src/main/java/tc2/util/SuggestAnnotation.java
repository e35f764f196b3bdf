/*
 * Suggests an annotation for each word form. It looks up an existing Word with the same form in
 * texts whose language has the given alpha3 value, and it only searches texts owned by the user or
 * belonging to one of the groups. Results line up with the input array by index, with null where
 * nothing matched. At most one match is taken per form, and the query sets no order.
 */
package tc2.util;

import org.hibernate.Query;
import org.hibernate.Session;

import tc2.individual.Word;
import tc2.user.TC2Group;
import tc2.user.TC2User;

public class SuggestAnnotation {
	public static Word[] suggestWord(Session session, TC2User user, TC2Group[] group, String lang, String[] word) {
		Word[] w = new Word[word.length];
		Query q;
		String usrgrpQ;
		
		for(int i = 0; i < word.length; i++) {
			usrgrpQ = "";			// create the part of the query that restricts by user and group
			// The restriction depends only on the user and the groups, so it is the same for every
			// word. When neither is given, the first pass returns the array with every entry null.
			if(user != null && group != null && group.length > 0) {
				usrgrpQ = " and (t.owner = :user or t.group in (:group))";
			} else if(user != null) {
				usrgrpQ = " and t.owner = :user";
			} else if(group != null && group.length > 0) {
				usrgrpQ = " and t.group in (:group)";
			} else {
				// require at least one user or group
				return w;
			}
			// create the query
			q = session.createQuery("select w from Word w join w.phrase p join p.text t where t.language.alpha3 = :lang and w.word = :word"+usrgrpQ)
						.setParameter("lang", lang)
						.setParameter("word", word[i]);
			if(user != null) {
				q = q.setParameter("user", user);
			}
			if(group != null && group.length > 0) {
				// The group parameter is bound as a list so that it fills the in (...) clause.
				q = q.setParameterList("group", group);
			}
			// take the top result
			Word ww = (Word)q.setMaxResults(1).uniqueResult();
			
			if(ww != null) {
				// The result is a new Word built from the match rather than the queried instance
				// itself.
				w[i] = new Word(ww);
			} else {
				w[i] = null;
			}
		}
		return w;
	}
	/**
	 * Loads a user and a group by id and prints the JSON of the suggestions for two sample forms.
	 */
	public static void main(String[] args) {// just for test purposes
		Session s = HibernateUtil.getSessionFactory().openSession();
		s.beginTransaction();
		TC2User user = (TC2User)s.get(TC2User.class, 3);
		TC2Group group = (TC2Group)s.get(TC2Group.class, 5);
		s.getTransaction().commit();
		Word[] w = SuggestAnnotation.suggestWord(s, user, new TC2Group[]{group}, "nyn", new String[]{"òmùkàzì", "òmùshàìjà"});
		for(Word ww : w) {
			System.out.println(ww.toJSONObject());
		}
	}
}
