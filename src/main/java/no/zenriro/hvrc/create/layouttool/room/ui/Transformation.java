package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Point;
import java.awt.geom.Point2D;

public class Transformation
{
    public float pixelSize = 0.01f; // in meter, size of screen pixel
    public float ulx = 0; // in meter, upper left x of screen
    public float uly = 0; // in meter, upper left y of screen

    /**
     * With ulx = uly = 0 and pixelSize 0.01, world (1.0, 0.5) maps to screen (100, 50), rounded to
     * the nearest pixel.
     */
    public Point toScreen(double wx, double wy) // wx and wy are world coordinates in meters
    {
        return new Point(Math.round(((float)wx-ulx) / pixelSize), Math.round(((float)wy-uly) / pixelSize));
    }

    /**
     * Inverse of toScreen, apart from rounding.
     */
    public Point2D.Float toWorld(Point screen)
    {
        return new Point2D.Float(screen.x * pixelSize + ulx, screen.y * pixelSize + uly);
    }

    /**
     * Scales without the upper-left offset, for lengths and deltas rather than positions.
     */
    public Point2D.Float toLengthWorld(Point screen)
    {
        return new Point2D.Float(screen.x * pixelSize, screen.y * pixelSize);
    }

    public float toLengthWorld(float length)
    {
        return length * pixelSize;
    }
}
