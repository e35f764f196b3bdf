/*
 * Passes each action event on to the GuiPhrases window it was built with, which deletes the
 * currently selected phrases through that window's session.
 */
package tc2.standalone;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeleteMenuItemListener implements ActionListener {
  final GuiPhrases guiPhrases;

  DeleteMenuItemListener(GuiPhrases guiPhrases) {
    this.guiPhrases = guiPhrases;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    guiPhrases.deleteMenuItemActionPerformed(e);
  }
}
