package no.zenriro.hvrc.vreng.parametric;

import java.util.ResourceBundle;

import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;

/**
 * Line class - has a variable number of points defining the line
 */
public class Line extends CREATEParametricObject {
    private BranchGroup rootBG;

    Point3f previousPoint = new Point3f();

    private Appearance lineApp = null;
    private float lineWidth = 0.1f;

    Point3f pickedPoint = new Point3f();

    Point3f[] points = {
            new Point3f(),
            new Point3f(1f, 0f, 0f)
    };

    private Color3f color = new Color3f(0f, 0f, 0f);
    private QuadArray lineGeom[];

    Vec3 normal = new Vec3(0f, 1f, 0f);

    /**
     * Constructor for a line object
     */
    public Line() {
        ResourceBundle bun = ResourceBundle.getBundle("no/zenriro/hvrc/vreng/parametric/equipment");
        this.setCategory(bun.getString("Equipment"));
        this.setModelName(bun.getString("Line"));
        setUpdateMode(UPDATE_AUTOMATIC);
        setCompensationPosition(new Vec3(0.0f, 0.001f, 0.0f));
        update();
    }

    /**
     * Sets a new point for the given index
     */
    public void setNewPoint(Point3f p, int index) {
        // The index must be within points. The stored point is changed in place.
        points[index].set(p);

        update();
    }

    /**
     * Sets the points where the corners of the line will be
     */
    public void setPoints(Point3f[] p) {
        // Keeps the caller's array itself, not a copy.
        points = p;

        update();
    }

    /**
     * @return copies of the points defining the line object
     */
    public Point3f[] getPoints() {
        Point3f[] p = new Point3f[points.length];

        for (int i = 0; i < points.length; i++) {
            p[i] = new Point3f(points[i]);
        }

        return p;
    }

    /**
     * Sets the normal to the plane where the line is to be drawn
     */
    public void setNormal(Vec3 n) {
        normal.set(n);

        update();
    }

    /**
     * @return the normal to the plane where the line is to be drawn
     */
    public Vec3 getNormal() {
        // Returns the internal vector, unlike getPoints(), which returns copies.
        return normal;
    }

    /**
     * Updates the line object
     */
    public void update() {
        // Does nothing until getObject() has created rootBG, or when points is null or empty. A
        // single point yields an empty group.
        if (points != null && points.length >= 1) {
            if (rootBG == null)
                return;
        } else {
            return;
        }

        rootBG.removeAllChildren();

        BranchGroup bG = new BranchGroup();
        bG.setCapability(BranchGroup.ALLOW_DETACH);

        // One slot per point. The last slot, and the slots of skipped sections, stay null.
        lineGeom = new QuadArray[points.length];

        // For each point on the line, create a new line section
        for (int n = 0; n < (points.length - 1); n++) {
            // Create a vector stepping along the line section
            Vec3 step = new Vec3();
            // step points from points[n+1] back toward points[n].
            step.sub(points[n], points[n + 1]);

            // A zero-length section has no side direction, so it is skipped.
            if (step.epsilonEquals(new Vec3(), 0.000001f)) {
                // don't process a section with no length
                continue;
            }

            lineGeom[n] = new QuadArray(4, QuadArray.COORDINATES | QuadArray.NORMALS);
            lineGeom[n].setCapability(QuadArray.ALLOW_COORDINATE_WRITE);

            Point3f[] start = calculateNewEndPoints(points[n], new Vec3(step));
            Point3f[] end = calculateNewEndPoints(points[n + 1], new Vec3(step));

            if (start != null && end != null) {
                // If line has more than two points on it, then shorten line sections
                // at the ends so that they do not overlap
                if ((points.length > 2) && (n < points.length - 2)) {
                    Vec3 temp1 = new Vec3(end[1]);
                    Vec3 temp2 = new Vec3(end[0]);
                    step.normalize();
                    temp1.scaleAdd(-lineWidth / 2f, step, end[1]);
                    temp2.scaleAdd(-lineWidth / 2f, step, end[0]);

                    end[1] = new Point3f(temp1);
                    end[0] = new Point3f(temp2);
                }

                updateStartPoints(lineGeom[n], start[0], start[1]);
                // The end corners are passed in reverse so the quad runs around its outline
                // (start0, start1, end1, end0) instead of crossing itself.
                updateEndPoints(lineGeom[n], end[1], end[0]);

                Shape3D section = new Shape3D(lineGeom[n], getLineAppearance());
                section.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

                bG.addChild(section);
            }
        }

        rootBG.addChild(bG);
    }

    /**
     * Returns the two corners at p offset by +/- lineWidth/2 along step x normal. The NaN check
     * returns null when that side vector cannot be normalized, such as a step parallel to the
     * normal; update() then drops the section.
     */
    private Point3f[] calculateNewEndPoints(Point3f p, Vec3 step) {
        // Calculate the vector defining a side of the line
        Vec3 side = new Vec3();
        side.cross(step, new Vec3(getNormal()));
        side.normalize();

        if (Double.isNaN(side.x)) {
            return null;
        }

        // Calculate each corner of the line
        float width = lineWidth / 2f;
        Point3f c1 = new Point3f(p);
        Point3f c2 = new Point3f(p);
        c1.scaleAdd(width, side, p);
        c2.scaleAdd(-width, side, p);

        Point3f[] pList = new Point3f[2];
        pList[0] = c1;
        pList[1] = c2;

        return pList;
    }

    /**
     * Created once and shared by every section, so colour and selection changes reach all of them
     * without a rebuild.
     */
    private Appearance getLineAppearance() {
        if (lineApp == null) {
            lineApp = new Appearance();
            lineApp.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
            Material mat = new Material();
            mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
            mat.setSpecularColor(color);
            mat.setShininess(0.2f);
            mat.setDiffuseColor(color);
            lineApp.setMaterial(mat);
        }

        return lineApp;
    }

    /**
     * @return true if the width of the parametric object can be resized else false (fixed size).
     */
    public boolean isWidthResizable() {
        return false;
    }

    /**
     * @return true if the height of the parametric object can be resized else false (fixed size).
     */
    public boolean isHeightResizable() {
        return false;
    }

    /**
     * @return true if the depth/thickness of the parametric object can be resized else false (fixed size).
     */
    public boolean isDepthResizable() {
        return true;
    }

    /**
     * @return a java3D BoundingBox for this parametric object
     */
    public BoundingBox getBoundingBox() {
        // Always a zero-size box at the origin, whatever the points are.
        return new BoundingBox(new Point3d(), new Point3d());
    }

    /**
     * @return the java3D object
     */
    protected Node getObject() {
        if (rootBG == null) {
            rootBG = new BranchGroup();
            rootBG.setCapability(BranchGroup.ALLOW_DETACH);
            rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        }
        return rootBG;
    }

    public Color3f getColour() {
        // Returns the live colour; changing it alters the line's colour state without updating the
        // material.
        return color;
    }

    public void setColour(Color3f colour) {
        color.set(colour);

        // Edits the shared material in place, so no geometry rebuild is needed.
        if (lineApp == null) lineApp = getLineAppearance();
        Material mat = lineApp.getMaterial();
        if (mat != null) {
            mat.setDiffuseColor(color);
            mat.setSpecularColor(color);
        }
    }

    public void setSelected(boolean isSelected) {
        // Has no effect before the appearance exists.
        if (lineApp != null) {
            Material mat = lineApp.getMaterial();
            if (mat != null) {
                if (isSelected) {
                    mat.setEmissiveColor(new Color3f(0.35f, 0.35f, 0.35f));
                } else {
                    mat.setEmissiveColor(new Color3f(0.0f, 0.0f, 0.0f));
                }
            }
        }
    }

    /**
     * Gets the line width
     */
    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Sets the lineWidth.
     */
    public void setLineWidth(float f) {
        lineWidth = f;
        update();
    }

    /**
     * Vertices 0 and 1 are the start corners and 2 and 3 the end corners. All four share the plane
     * normal.
     */
    private void updateStartPoints(QuadArray qArray, Point3f p1, Point3f p2) {
        qArray.setCoordinate(0, p1);
        qArray.setNormal(0, normal);

        qArray.setCoordinate(1, p2);
        qArray.setNormal(1, normal);
    }

    private void updateEndPoints(QuadArray qArray, Point3f p1, Point3f p2) {
        qArray.setCoordinate(2, p1);
        qArray.setNormal(2, normal);

        qArray.setCoordinate(3, p2);
        qArray.setNormal(3, normal);
    }
}
