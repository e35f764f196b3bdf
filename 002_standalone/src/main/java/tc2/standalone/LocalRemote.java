/*
 * Persistent pair linking a local id to a remote id, with static Hibernate queries that translate
 * in either direction and delete a pair by its local id. Phrase ids share the table but are stored
 * negated, so the phrase helpers negate on the way in and on the way out, and phrasePair builds
 * rows in that form.
 */
package tc2.standalone;

import java.util.List;

import org.hibernate.Session;

import tc2.PersistentByLongId;

public class LocalRemote extends PersistentByLongId {

    public LocalRemote() {
    }
    public LocalRemote (Long localId, Long remoteId){
        this.localId = localId;
        this.remoteId=remoteId;
    }
    private Long localId;
    private Long remoteId;

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * For local phrase 5 the row searched has localId -5; if its remoteId is -9, the result is 9.
     * A null argument or no matching row gives null.
     */
    public static Long findRemotePhraseId(Long localPhraseId, Session session){
        // Phrase ids are stored negated in the LocalRemote table
        if ( localPhraseId==null) return null;
        Long rid= findRemoteId(-localPhraseId, session);
        if (rid==null) return null;
        return -rid;
    }
    public static Long findLocalPhraseId(Long remotePhraseId, Session session){
        // Phrase ids are stored negated in the LocalRemote table
        if ( remotePhraseId==null) return null;
        Long lid= findLocalId(-remotePhraseId, session);
        if (lid==null) return null;
        return -lid;
    }
    /**
     * Only the first matching row is used; null input or no row gives null.
     */
    public static Long findRemoteId(Long localId, Session session  ){
        if ( localId==null) return null;
        List list = session.createQuery("from LocalRemote where localId = ?").
                     setLong(0,localId).list();
        Long rid =null;
        if ( !list.isEmpty()){
            LocalRemote lr= (LocalRemote)list.get(0);
            rid = lr.getRemoteId();
        }
        return rid;
    }
    /**
     * Finds the local id associated with the remoteId,
     * or null if there is none
     * @param remoteId Long
     * @param session Session
     * @return Long
     */
    public static Long findLocalId(Long remoteId, Session session  ){
        if ( remoteId==null) return null;
        List list = session.createQuery("from LocalRemote where remoteId = ?").
                     setLong(0,remoteId).list();
        if ( list.isEmpty()){
            return null;
        }
        LocalRemote lr= (LocalRemote)list.get(0);
        return lr.getLocalId();
    }
    public static void deleteLocalPhraseId(Long lid, Session session) throws
        SimpleServerException{
        deleteLocalId(-lid, session);
    }
    public static void deleteLocalId(Long lid, Session session) throws
        SimpleServerException{
        System.out.println("DELETE LOCAL ID " + lid);
        List list = session.createQuery("from LocalRemote where localId = ?").
                    setLong(0, lid).list();
        // More than one row for a local id is treated as an error; zero rows means there is
        // nothing to delete.
        if (list.size() > 1) throw new SimpleServerException(
            "unexpected error");
        if ( list.size()==0) return;
        // we have the pair (lid, rid) delete it.
        session.delete(list.get(0));

    }

    /**
     * Both ids are negated here to match the phrase convention; the object is only built, and
     * nothing here saves it.
     */
    static public LocalRemote phrasePair (Long lid, Long rid){
        SwingGUI.log.println("LocalRemote phrasePair: <"+lid+","+rid+">");
        return new LocalRemote( -lid, -rid);
    }


    /**
     * Stores both ids as given, without the negation phrasePair applies.
     */
    static public LocalRemote pair (Long lid, Long rid){
        SwingGUI.log.println("LocalRemote pair: <"+lid+","+rid+">");
        return new LocalRemote( lid, rid);
    }


}
