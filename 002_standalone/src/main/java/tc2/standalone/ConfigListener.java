/*
 * Button listener that rebuilds the GuiConfig panel from the live settings, dropping any unsaved
 * edits.
 */
package tc2.standalone;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfigListener implements ActionListener {
    final GuiConfig config;

    ConfigListener(GuiConfig config) {
        this.config = config;
    }

    public void actionPerformed(ActionEvent ae) {
        config.initConfigPanel();
    }

}
