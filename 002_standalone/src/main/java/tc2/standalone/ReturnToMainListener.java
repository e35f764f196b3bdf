package tc2.standalone;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import tc2.util.export.ExportHTML;

class ReturnToMainListener implements ActionListener {
    final GuiConfig config;

    ReturnToMainListener(GuiConfig config) {
        this.config = config;
    }

    public void actionPerformed(ActionEvent ae) {
        // Resets the width field to the stored value before leaving, so unsaved text does not
        // reappear on return.
        config.maxWidthTextField.setText(ExportHTML.getMaxWidth() + "");
        config.backListener.returnMainPage();
    }
}
