/*
 * Mouse tool that splits a wall on a double click. It asks its User for the selection under the
 * click. When a wall was hit, it measures the click's world position against that wall and splits
 * the wall at the r value of the resulting LineDistance.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class SplitWallTool implements Tool
{
    private User user;

    public SplitWallTool(User user)
    {
        this.user = user;
    }

    @Override
    public boolean process(MouseEvent evt)
    {
        if (evt.getID() == MouseEvent.MOUSE_CLICKED && evt.getClickCount() == 2)
        {
            Selection selection = user.createSelection(evt.getPoint());
            if (selection.wall != null)
            {
                LineDistance lineDistance = selection.wall.distance(user.getTransformation().toWorld(evt.getPoint()));
                selection.wall.split(lineDistance.r);
                return true;
            }

        }
        // Single clicks, other events and hits that include no wall return false.
        return false;
    }

    public interface User
    {
        Transformation getTransformation();

        Selection createSelection(Point point);
    }
}
