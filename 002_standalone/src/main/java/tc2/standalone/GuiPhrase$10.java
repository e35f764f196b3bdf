package tc2.standalone;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class GuiPhrase$10 extends MouseAdapter {
    final GuiPhrase owner;

    GuiPhrase$10(GuiPhrase phrase) {
        super();
        this.owner = phrase;
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        // Passes every click, together with the owning window, to GuiPhrase.access$800.
        GuiPhrase.access$800(this.owner, event);
    }
}
