package tc2.standalone;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class GuiPhrase$9 extends MouseAdapter {
    final GuiPhrase owner;

    GuiPhrase$9(GuiPhrase phrase) {
        super();
        this.owner = phrase;
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        // Passes every click, together with the owning window, to GuiPhrase.access$300.
        GuiPhrase.access$300(this.owner, event);
    }
}
