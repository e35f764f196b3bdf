/*
 * A Hibernate entity that keeps a note's text under a Long id. Phrase notes and text notes share
 * one id space: findPhraseNote looks up the negated id and findTextNote the id itself, so phrase 5
 * maps to note -5 and text 5 to note 5.
 */
package tc2.standalone;

import org.hibernate.Session;

import tc2.PersistentByLongId;

public class Note extends PersistentByLongId {
    private Long id;
    private String text;
    
    public Note() { }
    
    public Note(Long id, String text) {
       this.id = id;
       this.text = text;
    }
    
    public Long getId() {
        return id;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }

    public static Note findPhraseNote(Long id, Session session) {
        Note note = (Note) session.get(Note.class, -id);
        if (note == null) {
            note = new Note(-id, "");
            // When no note exists, an empty one is saved and flushed at once, so its row is in the
            // database before the note is returned.
            session.save(note);
            session.flush();
        }
        return note;
    }
    
    public static Note findTextNote(Long id, Session session) {
        Note note = (Note) session.get(Note.class, id);
        if (note == null) {
            note = new Note(id, "");
            session.save(note);
            session.flush();
        }
        return note;
    }

    @Override
    public String toString() {
        return "Note:" + "[id=" + id + ", text=" + text + "]";
    }
}
