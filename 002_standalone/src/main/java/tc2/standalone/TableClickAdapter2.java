package tc2.standalone;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards clicks on the phrases table to GuiText.tableMouseClicked.
 */
class TableClickAdapter2 extends MouseAdapter
{
    final GuiText guiText;
    TableClickAdapter2(GuiText guiText)
    {
        this.guiText = guiText;
    }
    @Override
    public void mouseClicked(MouseEvent e)
    {
        guiText.tableMouseClicked(e);
    }
}
