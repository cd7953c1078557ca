/*
 * Represents one named rectangular region of a display picture, with a minimum text height and
 * comma-separated tags. It turns that region into export text, a scaled copy or a red Java 3D line
 * outline. Tag lookups go through a lazily built lowercase set. Geometry comes from getCoords,
 * which lays the box in the XZ plane at height yOffset.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric.lsd;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3f;

public class LSDShape {

    public final String shapeName;
    public final float minTextHeight;
    public final BBox bbox;
    /**
     * Public and assignable, but tagSet and getTagSet build their sets on first use, so later
     * assignments are not seen by hasTag or getTagSet.
     */
    public String tags = "";

    private HashSet<String> set = null;
    private HashSet<String> publicSet = null;

    /**
     * Takes the box as left, top, right, bottom (the data file's order) and reorders it into
     * BBox's left, right, top, bottom.
     */
    public LSDShape(String shapeName, float minTextHeight, float left, float top, float right, float bottom, String tags) {
        this(shapeName, minTextHeight, new BBox(left, right, top, bottom), tags);
    }

    public LSDShape(String shapeName, float minTextHeight, BBox bbox, String tags) {
        this.shapeName = shapeName;
        this.minTextHeight = minTextHeight;
        this.bbox = bbox;
        this.tags = tags;
    }
    
    @Override
    public String toString() {
        return  shapeName + " " + minTextHeight +
                " [" + bbox.left + ", " + bbox.top + ", " + bbox.right + ", " + bbox.bottom + "] " +
                 tags;
    }
    
    /**
     * Writes the fields in the order LSDParser.parse reads them. Empty tags leave a trailing
     * space, which the parser's split drops.
     */
    public String getExportString() {
        return  shapeName + " " + minTextHeight +
                " " + bbox.left + " " + bbox.top + " " + bbox.right + " " + bbox.bottom +
                " " + tags + "\n";
    }

    /**
     * Lowercases, splits on commas and trims, e.g. "Alarm, Level" gives [alarm, level]. An empty
     * tags string gives one empty entry, and the list is fixed-size.
     */
    public List<String> getTags() {
        String[] _tags = tags.toLowerCase().split(",");
        for (int i = 0; i < _tags.length; i++) {
            _tags[i] = _tags[i].trim();
        }
        return Arrays.asList(_tags);
    }

    /**
     * The argument is normalized the same way, so hasTag(" ALARM") matches the tag "alarm".
     */
    public boolean hasTag(String value) {
        return tagSet().contains(value.toLowerCase().trim());
    }

    private HashSet<String> tagSet() {
        if (set == null) {
            set = buildTagSet();
        }
        return set;
    }

    private HashSet<String> buildTagSet() {
        return new HashSet<>(getTags());
    }

    /**
     * Returns one copy, made on the first call and reused afterwards, so changes to it reach later
     * callers but never hasTag.
     */
    public HashSet<String> getTagSet() {
        if (publicSet == null) {
            publicSet = new HashSet<>();
            publicSet.addAll(tagSet());
        }
        return publicSet;
    }

    /**
     * Multiplies x by xFactor, and y and the text height by yFactor. E.g. left 0.5 with xFactor
     * 1920 gives 960. The name and tags string are kept.
     */
    public static LSDShape getScaled(LSDShape target, float xFactor, float yFactor) {
        BBox scaledBBox = new BBox(xFactor * target.bbox.left, 
                xFactor * target.bbox.right, 
                yFactor * target.bbox.top, 
                yFactor * target.bbox.bottom);
        float scaledTextHeight = yFactor * target.minTextHeight;
        return new LSDShape(target.shapeName, scaledTextHeight, scaledBBox, target.tags);
    }

    public static Shape3D getAsShape3D(LSDShape target) {
        return getAsShape3D(target, false);
    }

    /**
     * Draws all getCoords points as one red line strip, solid, one pixel wide and antialiased.
     * Write capabilities let the outline's coordinates and geometry be replaced after creation.
     */
    public static Shape3D getAsShape3D(LSDShape target, boolean hasTextHeight) {
        Point3f[] coords = getCoords(target, hasTextHeight);
        LineStripArray linesArray = new LineStripArray(coords.length, GeometryArray.COORDINATES, new int[]{coords.length});
        linesArray.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
        linesArray.setCoordinates(0, coords);
        Shape3D shape3D = new Shape3D(linesArray, new Appearance());
        shape3D.getAppearance().setLineAttributes(new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, true));
        shape3D.getAppearance().setColoringAttributes(new ColoringAttributes(new Color3f(new Color(1f, 0f, 0f).getColorComponents(null)), ColoringAttributes.NICEST));
        shape3D.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        return shape3D;
    }

    // outline of the box; with hasTextHeight a marker line for the min text height is added
    static Point3f[] getCoords(LSDShape target, boolean hasTextHeight) {
        // x takes left/right, z takes top/bottom and y is yOffset. Five points close the rectangle
        // back at (left, top). The marker adds two points: left 0.2, right 0.6, top 0.1 and
        // minTextHeight 0.05 draw from (0.4, 0.1) to (0.4, 0.15).
        BBox rect = target.bbox;
        Point3f[] coords = null;
        if (hasTextHeight) {
            coords = new Point3f[]{
                        new Point3f(rect.left, yOffset, rect.top),
                        new Point3f(rect.left, yOffset, rect.bottom),
                        new Point3f(rect.right, yOffset, rect.bottom),
                        new Point3f(rect.right, yOffset, rect.top),
                        new Point3f(rect.left, yOffset, rect.top),
                        new Point3f(rect.left + (rect.right - rect.left) / 2f, yOffset, rect.top),
                        new Point3f(rect.left + (rect.right - rect.left) / 2f, yOffset, rect.top + target.minTextHeight)
            };
        } else {
            coords = new Point3f[]{
                        new Point3f(rect.left, yOffset, rect.top),
                        new Point3f(rect.left, yOffset, rect.bottom),
                        new Point3f(rect.right, yOffset, rect.bottom),
                        new Point3f(rect.right, yOffset, rect.top),
                        new Point3f(rect.left, yOffset, rect.top)
            };
        }
        return coords;
    }

    /**
     * Shared by all shapes and read each time getCoords runs, lifting outlines just off y = 0.
     */
    static float yOffset = 0.001f;

    public static class BBox {

        public final float left;
        public final float right;
        public final float top;
        public final float bottom;

        public BBox(float left, float right, float top, float bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        /**
         * Midpoint of both spans, e.g. left 0.2, right 0.6, top 0.1 and bottom 0.5 give (0.4,
         * 0.3).
         */
        public Point2f getCenter() {
            float x = left + 0.5f * (right - left);
            float y = bottom + 0.5f * (top - bottom);
            return new Point2f(x, y);
        }
        
        /**
         * True only when all four edges are exactly zero; LSDParser.parse may drop such shapes.
         */
        public boolean isEmpty() {
            return left == 0f && right == 0f && top == 0f && bottom == 0f;
        }
    }

}
