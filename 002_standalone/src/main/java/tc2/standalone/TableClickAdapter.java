/*
 * Forwards each mouse click it receives to the given GuiText window's tableMouseClicked handler.
 */
package tc2.standalone;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TableClickAdapter extends MouseAdapter
{
    final GuiText guiText;
    TableClickAdapter(GuiText guiText)
    {
        this.guiText = guiText;
    }
    @Override
    public void mouseClicked(MouseEvent e)
    {
        guiText.tableMouseClicked(e);
    }
}
