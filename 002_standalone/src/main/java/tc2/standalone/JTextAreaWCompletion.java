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
 * Text field that completes typed text from a sorted, lowercased word list. Enter accepts the
 * selected completion and Tab cycles through the other matches.
 */
class JTextAreaWCompletion extends JTextField implements CaretListener,
    DocumentListener {

  JTextAreaWCompletion() {
    super();
    // An empty set of forward traversal keys keeps Tab from moving focus, so Tab reaches the cycle
    // action bound in setWords.
    this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                               new HashSet());
    mode = Mode.INSERT;
  }

  JTextAreaWCompletion(Collection<String> words) {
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

  /**
   * Words are lowercased and sorted here because insertUpdate finds matches by binary search and
   * prefix scan over this list.
   */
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
    // The minimum size is measured while the field holds ten spaces, so the empty field keeps that
    // width.
    Dimension d = getMinimumSize();
    setText("");
    setMinimumSize(d);
  }

  public void caretUpdate(CaretEvent e) {
    // Every caret move leaves completion mode. CompletionTask sets COMPLETION only after its own
    // caret moves, so those moves do not cancel it.
    mode = Mode.INSERT;
  }

  public void changedUpdate(DocumentEvent e) {
  }

  public void removeUpdate(DocumentEvent e) {
  }

  public void insertUpdate(DocumentEvent e) {
    //We are only interested in single-character inserts.
    if (e.getLength() != 1) {
      return;
    }

    //If the first letter of the word we are making completions for is already
    //in lowercase this does nothing. If the first char it was in uppercase
    //we lower it. Then we handle the rest of the string we are making
    //completions for (which is supposed to be lowercase)
    String value = getText().toLowerCase();

    //Find an index of an element that begins
    //with the text we have entered thus far.
    int pos = Collections.binarySearch(this.words, value);
    // binarySearch returns -(insertion point) - 1 on a miss. With words [cat, dog], "ca" gives -1
    // (index 0), while "z" gives -3, which is beyond size 2, so no word can follow.
    if (pos < 0 && -pos <= words.size()) {
      //This should be the index where the word beginning
      //with the text we have entered should be.
      int index = -pos - 1;
      //Get all elements that begin which what we wrote until we reach the wall
      int m;
      // Sorting makes every word with this prefix contiguous from index, so the scan stops at the
      // first non-match.
      for (m = index;
           m < words.size() && words.get(m).startsWith(value); ++m);
      //If it was actually possible to make a completion
      //do the completion and set the mode;
      if (m > index) {
        this.matchWords = this.words.subList(index, m);
        this.matchIndex = 0;
        //Defer completion to the event dispatching thread;
        SwingUtilities.invokeLater(new CompletionTask(value.length()));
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
   * Appends the next matching completion and selects it.
   */
  private class CompletionTask implements Runnable {
    String completion;
    int position;

    CompletionTask(int position) {
      this.completion =
          matchWords.get(matchIndex).substring(position);
      matchIndex = (matchIndex + 1) % matchWords.size();
      this.position = position;
    }

    public void run() {
      // This drops the previously shown suffix before the next one is appended.
      replaceSelection("");
      setText(getText() + completion);
      setCaretPosition(position + completion.length());
      // The caret goes to the end, then moves back to the prefix end, selecting the suffix so the
      // next keystroke overwrites it.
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
        // After a completion the caret sits at the start of the selected suffix, so its position
        // equals the typed prefix length.
        SwingUtilities.invokeLater(new CompletionTask(getCaretPosition()));
        mode = Mode.INSERT;
      }
    }
  }

}
