/*
 * Wraps a VolumeTool in a Java 3D scene graph: a detachable branch group holds a switch with an
 * outline shape and a transparent face shape, both rebuilt in local coordinates from the polygon
 * and height. Subclasses supply updateVolumeTool, and update runs it before the geometry rebuild,
 * so a height change passes through both steps in that order. Point and shape queries first copy
 * the group's current local-to-world transform into the volume tool, so answers follow where the
 * group sits in the scene. Shape queries can also recolor the faces green when there is no
 * intersection and red otherwise.
 */
package no.zenriro.hvrc.measure.volume.j3d;

import java.awt.event.MouseEvent;
import java.util.List;

import no.zenriro.hvrc.measure.area.PolygonArea;
import no.zenriro.hvrc.measure.j3d.MeasurementToolGeometry;
import no.zenriro.hvrc.measure.volume.VolumeTool;
import no.zenriro.hvrc.utils.intersection.IntersectionType;
import no.zenriro.hvrc.utils.intersection.j3d.UtilJ3D;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TriangleFanArray;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;

/**
 * Base class for all volume tool classes.
 */
public abstract class VolumeToolGeometry extends MeasurementToolGeometry {
    private static final float TRANSPARENCY = 0.6f;
    /**
     * Face colors that intersects applies when color coding is on: GREEN for a NONE result, RED
     * for any other.
     */
    private static final Color3f GREEN = new Color3f(0.4f, 1f, 0.4f);
    private static final Color3f RED = new Color3f(1f, 0.4f, 0.4f);

    /**
     * When true, each intersects call overwrites the face color with the result color, replacing
     * any color set through setColor.
     */
    private boolean colorCodedIntersections = true;

    /**
     * updateGeometry takes the vertex count from this tool's polygon but reads the vertex
     * positions from the area field.
     */
    protected VolumeTool volumeTool = new VolumeTool();
    protected PolygonArea area;

    protected BranchGroup mainBG = new BranchGroup();
    protected Switch visibilitySwitch;

    protected Shape3D lineShape;
    protected Shape3D facesShape;
    protected SolidTransparent facesApp;
    protected Point3f[] coords;


    public VolumeToolGeometry() {
        mainBG.setCapability(BranchGroup.ALLOW_DETACH);

        // -2 is Switch.CHILD_ALL, so both shapes show at first; the write and extend capabilities
        // allow visibility and children to change after the switch is live.
        visibilitySwitch = new Switch(-2);
        visibilitySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        visibilitySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        visibilitySwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);

        lineShape = new Shape3D();
        // Geometry write capability is set because updateGeometry replaces the geometry of both
        // shapes, possibly while they are live.
        lineShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        Appearance app = new Appearance();
        app.setColoringAttributes(new ColoringAttributes(0.4f, 0.4f, 0.4f, 1));
        lineShape.setAppearance(app);

        facesShape = new Shape3D();
        facesShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        facesApp = new SolidTransparent();
        facesShape.setAppearance(facesApp);

        visibilitySwitch.addChild(lineShape);
        visibilitySwitch.addChild(facesShape);
        mainBG.addChild(visibilitySwitch);
    }

    /**
     * Negative heights are ignored with no rebuild; zero is accepted and gives a flat prism of
     * volume 0.
     */
    public void setHeight(final float height) {
        if (height < 0) {
            return;
        }
        volumeTool.setHeight(height);
        update();
    }

    public float getHeight() {
        return volumeTool.getHeight();
    }

    public float getVolume() {
        return volumeTool.getVolume();
    }

    public void setVisible(final boolean visible) {
        // -1 is Switch.CHILD_NONE and -2 is Switch.CHILD_ALL, so the outline and the faces are
        // shown or hidden together.
        int child = -1;
        if (visible) {
            child = -2;
        }
        visibilitySwitch.setWhichChild(child);
    }

    public void setColorCodedIntersections(final boolean flag) {
        colorCodedIntersections = flag;
    }

    public void setColor(final Color3f color) {
        facesApp.setColor(color);
    }

    public boolean isInside(float[] point) {
        // Uses identity when the group is not live, because getLocalToVworld needs a live node; in
        // that case the point is tested in local coordinates.
        Matrix4f mat = new Matrix4f();
        mat.setIdentity();

        if (mainBG.isLive()) {
            Transform3D t = new Transform3D();
            mainBG.getLocalToVworld(t);
            t.get(mat);
        }
        volumeTool.setWorldTransform(mat);
        return volumeTool.isInside(point);
    }

    public IntersectionType intersects(IntersectionType type, Node node) {
        // The node's geometry is extracted already in world space, so both sides of the test share
        // the world frame.
        final GeometryExtractor extractor = GeometryExtractor.extractInWorldSpace(node);
        return intersects(type, extractor.getCoords(), extractor.getIndices());
    }

    public IntersectionType intersects(IntersectionType type, float[] coords, int[] indices) {
        // Flat x, y, z triples become points, and the world transform is refreshed before every
        // test, so any move of the group since the last call is taken into account.
        List<Point3f> points = UtilJ3D.toPointList(coords);
        volumeTool.setWorldTransform(SGUtils.getWorldTransform(mainBG).getMatrix4f());
        IntersectionType i = volumeTool.intersects(type, points, indices);

        if (colorCodedIntersections) {
            setColor((i == IntersectionType.NONE) ? GREEN : RED);
        }

        return i;
    }


    @Override
    public void processMouseEvent(MouseEvent e) {
    }

    /**
     * The group to attach to the scene; its detach capability lets it be removed again.
     */
    public BranchGroup getBranchGroup() {
        return mainBG;
    }

    /**
     * Update/create the volume tool and geometry/appearance.
     */
    protected void update() {
        // The volume tool is updated first so the geometry rebuild reads the new polygon and
        // height.
        updateVolumeTool();
        updateGeometry();
    }

    protected void updateGeometry() {
        if (volumeTool == null) {
            return;
        }
        // j is the polygon vertex count. coords holds the bottom ring at y = 0 in slots 0 to j-1
        // and the top ring at the height in slots j to 2j-1, in local coordinates; the branch
        // group's transform places them in the scene.
        int j = volumeTool.getPolygonArea().getVertices().length;
        coords = new Point3f[j * 2];

        final float[][] verts = area.getVertices();
        for (int i = 0; i < coords.length / 2; i++) {
            coords[i] = new Point3f(verts[i][0], 0f, verts[i][1]);
        }
        int n = 0;
        for (int i = coords.length / 2; i < coords.length; i++) {
            coords[i] = new Point3f(verts[n][0], getHeight(), verts[n][1]);
            n++;
        }

        // Each vertex k adds three line segments: the vertical edge (k, k+j), the bottom edge (k,
        // k+1) and the top edge (k+j, k+j+1), the last two wrapping at the final vertex; for j =
        // 3, k = 2 gives (2, 5), (2, 0), (5, 3).
        int[] indices = new int[((j * 3) * 2)];
        int k = 0;
        for (int i = 0; i < indices.length; i += 6) {
            indices[i] = k;
            indices[i + 1] = k + j;
            indices[i + 2] = k;
            if (k < j - 1) {
                indices[i + 3] = k + 1;
            } else {
                indices[i + 3] = 0;
            }
            indices[i + 4] = k + j;
            if (k < j - 1) {
                indices[i + 5] = k + j + 1;
            } else {
                indices[i + 5] = j;
            }
            k++;
        }

        final IndexedLineArray lineArray = new IndexedLineArray(coords.length, GeometryArray.COORDINATES, indices.length);
        lineArray.setCoordinates(0, coords);
        lineArray.setCoordinateIndices(0, indices);
        lineShape.setGeometry(lineArray, 0);


        // Two fans of j vertices each draw the caps: the first fans the bottom ring (coords 0 to
        // j-1) and the second the top ring (j to 2j-1), each around its first vertex.
        final int[] stripCounts = new int[]{j, j};
        TriangleFanArray tfa = new TriangleFanArray(coords.length, GeometryArray.COORDINATES, stripCounts);
        tfa.setCoordinates(0, coords);
        // Old geometries are removed first, so after repeated updates the shape holds only the new
        // fan and side triangles.
        if (facesShape.numGeometries() > 0) {
            facesShape.removeAllGeometries();
        }
        facesShape.addGeometry(tfa);

        // side faces: two triangles per edge, built from the line indices
        final int[] faceIndices = new int[(j * 2) * 3];
        // Each block of six line indices yields the triangles (k, k+j, k+1) and (k+1, k+j, k+j+1),
        // the same side triangulation VolumeTool builds; both arrays hold 6j entries, so the
        // offsets line up.
        for (int i = 0; i < indices.length; i += 6) {
            faceIndices[i] = indices[i];
            faceIndices[i + 1] = indices[i + 1];
            faceIndices[i + 2] = indices[i + 3];

            faceIndices[i + 3] = indices[i + 3];
            faceIndices[i + 4] = indices[i + 1];
            faceIndices[i + 5] = indices[i + 5];
        }
        final IndexedTriangleArray indexedTA = new IndexedTriangleArray(coords.length, GeometryArray.COORDINATES, faceIndices.length);
        indexedTA.setCoordinates(0, coords);
        indexedTA.setCoordinateIndices(0, faceIndices);
        facesShape.addGeometry(indexedTA);
    }

    /**
     * Called by update before the geometry rebuild, so whatever it sets on the volume tool is what
     * updateGeometry reads.
     */
    protected abstract void updateVolumeTool();
}
