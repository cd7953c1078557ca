/*
 * Mouse tool that clears the selection when a press lands on nothing selectable. It asks its User
 * for the selection at the press point, and if that is empty it calls selectNone and reports the
 * event as handled.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class SelectNoneTool implements Tool
{
    private final User user;

    public SelectNoneTool(User user)
    {
        this.user = user;
    }

    @Override
    public boolean process(MouseEvent evt)
    {
        if (evt.getID() == MouseEvent.MOUSE_PRESSED)
        {
            Selection selection = user.createSelection(evt.getPoint());
            if (selection.isEmpty())
            {
                user.selectNone();
                return true;
            }
        }
        // Presses that hit something, and all other event types, return false.
        return false;
    }

    public interface User
    {
        Selection createSelection(Point point);

        void selectNone();
    }
}
