/*
 * Status strip with selection details on the left and pointer coordinates on the right, refreshed
 * by process for each mouse event passed in. Coordinates come straight from the event. Positions
 * of selected items are converted with a default Transformation created on each call.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusBar extends JPanel
{
    public final RoomEditorApplication app;

    private JLabel coordinates = new JLabel("[0, 0] (0.0m, 0.0m)");
    private JLabel selectedInfo = new JLabel("Info: Nothing selected.");

    public StatusBar(RoomEditorApplication app)
    {
        this.app = app;
        setLayout(new BorderLayout());
        // In a BorderLayout south area only the preferred height, 23 pixels, is used; the width is
        // stretched.
        setPreferredSize(new Dimension(10, 23));
        setBackground(SystemColor.control);
        add(selectedInfo, BorderLayout.WEST);
        add(coordinates, BorderLayout.EAST);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // Draws one-pixel lines in rows 0 and 1 over the background, a darker tone then a lighter
        // one, as a top border.
        int y = 0;
        g.setColor(new Color(156, 154, 140));
        g.drawLine(0, y, getWidth(), y);
        y++;
        g.setColor(new Color(196, 194, 183));
        g.drawLine(0, y, getWidth(), y);
    }

    public boolean process(MouseEvent evt)
    {
        Point screenPoint = evt.getPoint();
        // Meters assume 100 pixels per meter with no offset, so point (250, 130) reads [250, 130]
        // (2.5m, 1.3m).
        coordinates.setText("[" + (int)screenPoint.getX() + ", " + (int)screenPoint.getY() + "]" + " (" + screenPoint.getX()/100 + "m, " + screenPoint.getY()/100 + "m)");

        // Uses 0.01 m per pixel at origin 0,0, so a corner at (1.5, 3) m is shown as [150, 300].
        Transformation transformation = new Transformation();

        // Checked in the order empty, wall, corner, so a wall wins over a corner. A hole-only
        // selection matches no branch and leaves the previous text.
        if(app.selection.isEmpty())
        {
            selectedInfo.setText("Info: Nothing selected.");
        }
        else if(app.selection.wall != null)
        {
            final Point a = transformation.toScreen(app.selection.wall.getCorner1().x, app.selection.wall.getCorner1().y);
            final Point b = transformation.toScreen(app.selection.wall.getCorner2().x, app.selection.wall.getCorner2().y);
            selectedInfo.setText("Info wall: | Position=(corner1 [" + a.x + ", " + a.y +"]) " + "(corner2 [" + b.x + ", " + b.y + "])" + " | Hidden=" + app.selection.wall.isHidden() + " | Length=" + app.selection.wall.length() + " | Hole=" + app.selection.wall.holeType.get()+ " | ");
        }
        else if(app.selection.corner != null)
        {
            // Expects the selected corner to belong to a group of the current room. The shown
            // angle is the absolute arc angle of the entry equal to it, or N/A if none is equal.
            List<CornerWithAngle> corners = app.getRoom().getWallGroup(app.selection.corner).getAllCornersWithAngle();
            String angle = "N/A";
            for(CornerWithAngle corner : corners)
            {
                if(corner.getCorner().equals(app.selection.corner))
                {
                    angle = Integer.toString(Math.abs(corner.getArcAngle()));
                }
            }
            final Point corner = transformation.toScreen(app.selection.corner.x, app.selection.corner.y);
            selectedInfo.setText("Info corner: | Position=[" + corner.x + ", " + corner.y + "]" + " |" + " Angle=" + angle + " | "  );
        }
        // Always reports the event as handled.
        return true;
    }
}
