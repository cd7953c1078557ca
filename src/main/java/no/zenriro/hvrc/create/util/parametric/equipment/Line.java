/*
 * Builds a flat polyline as a strip of thin rectangles in a Java 3D scene graph. Callers supply
 * the points and a facing normal through setPoints or setNewPoint. update then turns each pair of
 * neighbouring points into one quad lineWidth across, lying perpendicular to both the segment and
 * the normal, and collects the quads in one shared Shape3D. That shape lives in lineShapeBG, which
 * update detaches, rebuilds and moves back under rootBG, so getObject must have created rootBG
 * before any geometry appears. Colour and selection change the shared material in place rather
 * than rebuilding.
 */
package no.zenriro.hvrc.create.util.parametric.equipment;

import java.util.ResourceBundle;

import no.zenriro.hvrc.create.util.parametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObjectViewer;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * A general parametric line.
 */

@Deprecated
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"SE_BAD_FIELD","EI_EXPOSE_REP2"}, justification = "Legacy class, not serialized anymore")
public class Line extends ParametricObject {
    // Created lazily by getObject; update does nothing while this is null.
    private BranchGroup rootBG;
    Point3d  previousPoint = new Point3d();
    private Appearance lineApp = null;
    /**
     * The defined line width.
     */
    private float lineWidth = 0.004f;
    Point3d  pickedPoint = new Point3d();
    // The caller's own array is kept, so a later change to its elements shows up on the next
    // update.
    Point3d[] points = null;
    private Color3f color = new Color3f(0, 0, 0);
    private QuadArray lineGeom[];
    // Used both as the face normal of every vertex and, with each segment direction, to find the
    // sideways offset.
    Vector3f normal = new Vector3f(0,1,0);
    private Shape3D lineShape;
    // Created here rather than in update so the same group is detached and reattached on every
    // rebuild.
    private BranchGroup lineShapeBG = new BranchGroup();

    /**
     * Create a line with default attributes.
     */
    public Line() {
        // Needed so update can detach this group once it has been attached under rootBG.
        lineShapeBG.setCapability(BranchGroup.ALLOW_DETACH);
        ResourceBundle res = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/parametric/equipment/equipment");
        setCategory(res.getString("Equipment"));
        setModelName(res.getString("Line"));
        setUpdateMode(UPDATE_AUTOMATIC);
        setCompensationPosition(new Vector3f(0, 0.001f, 0));
    }

    /**
     * Set a new point at index
     * @param  pt  The point
     * @param  index The point array index
     */
    public void setNewPoint(Point3d pt, int index) {
        // Changes the stored point in place and rebuilds; points must already be set and index
        // within range.
        points [index].set(pt);
        update();
    }

    /**
     * Update the object
     * @param  pt The new endpoints
     * @param  norm The normal
     */
    public void setPoints(Point3d pt [], Vector3f norm) {
        // The normal is copied into the field, but the point array is not.
        points = pt;
        normal.set(norm);
        update();
    }

    /**
     * @return Vector3f normal
     */
    public Vector3f getNormal() {
        // Returns the live field, so changing the returned vector changes the normal used by the
        // next update.
        return normal;
    }

    /**
     * Get a copy of the current endpoints array
     * @return Point3d[]
     */
    public Point3d[] getPoints() {
        // Each point is copied, so callers cannot move the line through the result.
        Point3d[] pts = new Point3d[points.length];
        for (int i = 0; i < points.length; i++) {
            pts[i] = new Point3d(points[i]);
        }
        return pts;
    }

    /**
     * Update the line geometry
     * 
     */
    @Override
    public void update() {
        // An empty or unset point list leaves the current geometry unchanged.
        if (points == null || points.length < 1) {
            return;
        }

        // Nothing to attach to without a root group
        if (rootBG==null) {
            return;
        }

        // Detaching takes the group out of the live scene graph so its shape can be given new
        // geometry; the group is moved back under rootBG once every segment is built.
        lineShapeBG.detach();
        if (lineShape != null) {
            lineShape.removeAllGeometries();
        }
        lineGeom = new QuadArray[points.length];
        // One quad per neighbouring pair, so n points give at most n-1 quads.
        for (int i=0; i < points.length-1; i++) {
            Vector3d dir = new Vector3d();
            // The direction runs from the next point back to the current one; a zero-length
            // segment is skipped so no degenerate quad is built.
            dir.sub(points[i], points[i+1]);
            if (dir.epsilonEquals(new Vector3d(), 1E-6)) {
                continue;
            }
            lineGeom[i] = new QuadArray(4, QuadArray.COORDINATES| QuadArray.NORMALS);
            lineGeom[i].setCapability(QuadArray.ALLOW_COORDINATE_WRITE);
            // With points (-1,0.1,0) and (1,0.1,0), normal (0,1,0) and width 0.004, dir is
            // (-2,0,0), the sideways unit vector is (0,0,-1), and the start corners are
            // (-1,0.1,-0.002) and (-1,0.1,0.002).
            Point3d[] endPoints1 = calculateNewEndPoints(points[i], new Vector3d(dir));
            Point3d[] endPoints2 = calculateNewEndPoints(points[i+1], new Vector3d(dir));
            // Null means the segment runs parallel to the normal, so no sideways direction exists
            // and the segment is skipped.
            if (endPoints1 == null || endPoints2 == null) {
                continue;
            }
            // For every segment except the last, the far end is pushed past the shared point by
            // half the width; with width 0.004 that is 0.002 further along the segment.
            if (points.length > 2 && i < (points.length-2)) {
                // Extend inner segment ends by half the line width so joints meet
                Vector3d ep10 = new Vector3d(endPoints2[1]);
                Vector3d ep11 = new Vector3d(endPoints2[0]);
                dir.normalize();
                ep10.scaleAdd(-(lineWidth/2), dir, endPoints2[1]);
                ep11.scaleAdd(-(lineWidth/2), dir, endPoints2[0]);
                endPoints2[1] = new Point3d(ep10);
                endPoints2[0] = new Point3d(ep11);
            }
            // Corners are stored as start 0, start 1, end 1, end 0, which walks once around the
            // rectangle.
            updateStartPoints(lineGeom[i], endPoints1[0], endPoints1[1]);
            updateEndPoints(lineGeom[i], endPoints2[1], endPoints2[0]);
            // The shape and its appearance are made only once; each later update clears and
            // refills its geometry list.
            if (lineShape == null) {
                lineShape = new Shape3D();
                lineShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
                lineShape.setAppearance(getLineAppearance());
                lineShapeBG.addChild(lineShape);
            }
            lineShape.addGeometry(lineGeom[i]);
        }
        // Reattach the rebuilt line shape group
        rootBG.moveTo(lineShapeBG);
    }

    // The cross product of the segment direction and the normal gives the sideways direction; both
    // returned corners sit half the width from p, one on each side.
    private Point3d[] calculateNewEndPoints(Point3d p, Vector3d dir) {
        Vector3d newDir = new Vector3d();
        newDir.cross(dir, new Vector3d(getNormal()));
        newDir.normalize();
        // A zero cross product normalizes to NaN components, which signals a direction parallel to
        // the normal.
        if (Double.isNaN(newDir.x)) {
            return null;
        }
        Point3d pt0;
        Point3d pt1;
        pt0 = new Point3d(p);
        pt1 = new Point3d(p);
        pt0.scaleAdd(lineWidth/2, newDir, p);
        pt1.scaleAdd(-lineWidth/2, newDir, p);
        Point3d[] pts = new Point3d[2];
        pts[0] = pt0;
        pts[1] = pt1;
        return pts;
    }

    // The capability bits let setColour and setSelected change the material after the shape is
    // live.
    private Appearance getLineAppearance() {
        if (lineApp == null) {
            lineApp = new Appearance();
            lineApp.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
            Material mat = new Material();
            mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
            mat.setSpecularColor(color);
            mat.setShininess(0.2f);
            mat.setDiffuseColor(color);
            mat.setLightingEnable(true);

            lineApp.setMaterial(mat);
        }
        return lineApp;
    }

    /**
     * Return false...
     * @return false
     */
    @Override
    public boolean isWidthResizable() {
        return false;
    }

    /**
     * Return false...
     * @return false
     */
    @Override
    public boolean isHeightResizable() {
        return false;
    }

    /**
     * Return true...
     * @return true
     */
    @Override
    public boolean isDepthResizable() {
        return true;
    }

    /**
     * Get bounds of object
     * @return BoundingBox bounds
     */
    @Override
    public BoundingBox getBoundingBox() {
        // The box has both corners at the origin, whatever the points are.
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        return new BoundingBox(lower, upper);
    }


    /**
     * Get scenegraph object
     * @return BranchGroup root node
     */
    @Override
    public Object getObject() {
        // The children capabilities let update move lineShapeBG in and out under this group.
        if (rootBG == null) {
            rootBG = new BranchGroup();
            rootBG.setCapability(BranchGroup.ALLOW_DETACH);
            rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        }
        return rootBG;
    }


    /**
     * Get colour
     * 
     * @return color
     */
    @Override
    public Color3f getColour() {
        // Returns the live field, not a copy.
        return color;
    }

    /**
     * Set selected
     * @param selected
     */
    public void setSelected(boolean selected) {
        // Before the first update or setColour there is no appearance, and selection is ignored; a
        // selected line glows with a 0.35 grey emissive colour.
        if (lineApp != null) {
            Material mat = lineApp.getMaterial();
            if (mat != null) {
                if (selected) {
                    mat.setEmissiveColor(new Color3f(0.35f, 0.35f, 0.35f));
                } else {
                    mat.setEmissiveColor(new Color3f(0, 0, 0));
                }
            }
        }
    }

    /**
     * Set colour
     * @param col
     */
    @Override
    public void setColour(Color3f col) {
        // Recolours the existing material without rebuilding geometry, and creates the appearance
        // first if needed.
        color.set(col);
        if (lineApp == null) {
            lineApp = getLineAppearance();
        }
        Material mat = lineApp.getMaterial();
        if (mat != null) {
            mat.setDiffuseColor(color);
            mat.setSpecularColor(color);
        }
    }

    /**
     * Get configured line width
     * @return the line width
     */
    @Override
    public float getWidth() {
        return lineWidth;
    }

    /**
     * Set line width
     * @param  f The new line width
     */
    @Override
    public void setWidth(float f) {
        // A new width takes effect only through the rebuild, since corner positions are computed
        // from it.
        lineWidth = f;
        update();
    }

    @Override
    public Class getCreator() {
        return Object.class;
    }
    @Override
    public Class getEditor() {
        return Object.class;
    }


    // Writes vertices 0 and 1 of the quad, each with the shared normal; updateEndPoints fills 2
    // and 3.
    private void updateStartPoints(QuadArray q, Point3d point1, Point3d point2) {
        q.setCoordinate(0, point1);
        q.setNormal(0, normal);
        q.setCoordinate(1, point2);
        q.setNormal(1, normal);
    }
    private void updateEndPoints(QuadArray q, Point3d point1, Point3d point2) {
        q.setCoordinate(2, point1);
        q.setNormal(2, normal);
        q.setCoordinate(3, point2);
        q.setNormal(3, normal);
    }

    public static void main(String arg[]) {
        // Opens the viewer and draws a horizontal line two units long at height 0.1, facing up.
        Line line = (Line)ParametricObjectViewer.view(Line.class);
        Point3d[] pts = new Point3d[2];
        float y = 0.1f;
        pts[0] = new Point3d(-1, y, 0);
        pts[1] = new Point3d(1, y, 0);
        line.setPoints(pts, new Vector3f(0, 1, 0));
    }
}
