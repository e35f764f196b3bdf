package tc2.standalone;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Variant that completes only the segment after the nearest '.' before the typed character, so
 * dot-separated words can be entered in sequence.
 */
class JTextAreaWCompletionList extends JTextField implements CaretListener,
    DocumentListener {

  JTextAreaWCompletionList() {
    super();
    this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                               new HashSet());
    mode = Mode.INSERT;
  }

  JTextAreaWCompletionList(Collection<String> words) {
    super();
    this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                               new HashSet());
    mode = Mode.INSERT;
    setWords(words);
  }


  private List<String> words;
  private List<String> matchWords;
  int matchIndex;
  private final static String COMMIT_ACTION = "commit";
  private final static String CYCLE_ACTION = "cycle";
  private enum Mode {
    INSERT, COMPLETION
  };
  private Mode mode;

  public void setWords(Collection<String> words) {
    addCaretListener(this);
    setBorder((Border)UIManager.get("TextField.border"));
    getDocument().addDocumentListener(this);

    this.words = new ArrayList();
    for (String word : words) {
      this.words.add(word.toLowerCase());
    }
    Collections.sort(this.words);

    // Maps the tab key to the cycle forward action
    InputMap im = getInputMap();
    ActionMap am = getActionMap();
    im.put(KeyStroke.getKeyStroke("ENTER"), COMMIT_ACTION);
    am.put(COMMIT_ACTION, new CommitAction());
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), CYCLE_ACTION);
    am.put(CYCLE_ACTION, new CycleAction());

    // Reserve room for about ten characters
    setText("          ");
    Dimension d = getMinimumSize();
    setText("");
    setMinimumSize(d);
    System.out.println("created myJTextArea");
  }

  public void caretUpdate(CaretEvent e) {
    mode = Mode.INSERT;
  }

  public void changedUpdate(DocumentEvent e) {
  }

  public void removeUpdate(DocumentEvent e) {
  }

  int completionStart, prefixLength;
  public void insertUpdate(DocumentEvent e) {
    //We are only interested in single-character inserts.
    if (e.getLength() != 1) {
      return;
    }
    int offset = e.getOffset();
    // completionStart is the index just after the typed character. CompletionTask starts the
    // selection there.
    completionStart = offset + 1;
    // We need to find the word
    // based on the offset and the text;

    String text = getText();
    // Scans back from the typed character to the nearest '.', or stops at -1 when there is none.
    // For "ab.c" with 'c' typed at 3, it stops at 2.
    for(;offset >=0 && text.charAt(offset)!='.';offset --);
    // A difference of 0 means the typed character is the '.' itself, so there is no prefix to
    // complete.
    if (e.getOffset() - offset < 1) {
      return;
    }
    // The segment runs to the typed character. For "ab.c" this gives "c".
    String value = text.substring(offset+1, completionStart).toLowerCase();

    System.out.println("PREFIX ."+value+".");

    //Find an index of an element that begins
    //with the text we have entered thus far.
    int pos = Collections.binarySearch(this.words, value);
    if (pos < 0 && -pos <= words.size()) {
      //This should be the index where the word beginning
      //with the text we have entered should be.
      int index = -pos - 1;
      //Get all elements that begin which what we wrote until we reach the wall
      int m;
      for (m = index;
           m < words.size() && words.get(m).startsWith(value); ++m);
      //If it was actually possible to make a completion
      //do the completion and set the mode;
      if (m > index) {
        this.matchWords = this.words.subList(index, m);
        this.matchIndex = 0;
        // Stored in a field because CompletionTask takes no arguments. A Tab reuses the
        // prefixLength and completionStart of the insert that started completion.
        prefixLength= value.length();
        //Defer completion to the event dispatching thread;
        SwingUtilities.invokeLater(new CompletionTask());
      }
      else {
        matchWords = new ArrayList();
      }
    }
    else { //Matches a complete word; no completion possible; exit completion mode
      mode = Mode.INSERT;
    }
  }

  /**
   * Inserts the next matching completion after the typed character and selects it.
   */
  private class CompletionTask implements Runnable {
    String completion;
    int position;

    /**
     * Reads prefixLength and completionStart from the last single-character insert, then advances
     * matchIndex modulo the match count.
     */
    CompletionTask() {
      this.completion =
          matchWords.get(matchIndex).substring(prefixLength);
      matchIndex = (matchIndex + 1) % matchWords.size();
      this.position=completionStart;
    }

    public void run() {
      replaceSelection("");
      setText(getText().substring(0, position) + completion + getText().substring(position));
      setCaretPosition(position + completion.length());
      moveCaretPosition(position);
      mode = Mode.COMPLETION;
    }
  }

  private class CommitAction extends AbstractAction {
    public void actionPerformed(ActionEvent ev) {
      if (mode == Mode.COMPLETION) {
        int pos = getSelectionEnd();
        setCaretPosition(pos);
        mode = Mode.INSERT;
      }
    }
  }

  private class CycleAction extends AbstractAction {
    public void actionPerformed(ActionEvent ev) {
      if (mode == Mode.COMPLETION) {
        SwingUtilities.invokeLater(new CompletionTask());
        mode = Mode.INSERT;
      }
    }
  }

}
