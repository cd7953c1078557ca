/*
 * Builds an on-screen editing gizmo for a box: four ring handles at the bottom corners and six
 * face quads, all placed in the box's local frame by set(). Every handle is drawn with the depth
 * test off, so it stays visible through scene geometry. set() also resizes each corner handle so
 * it stays about WIDGET_PIXEL_SIZE pixels across at its current distance from the viewer.
 * pickWidget tries the rings before the faces. indexOf turns a picked node into a position in the
 * handles list, and highlight takes that same position, so the order of that list links picking to
 * highlighting.
 */
package no.zenriro.hvrc.vred.tools.boxeditor;

import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.Ring;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;
import no.zenriro.hvrc.vreng.j3d.App;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.SlowPicker;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

public class BoxEditorWidget extends Widget3D {

    /**
     * Used with the view node's distance to convert the pixel size into a world-space size.
     */
    private View view;
    Node viewNode;

    private final static Color3f blue = new Color3f(0f, 0f, 1f);
    private final static Color3f lightBlue = new Color3f(.5f, .5f, 1f);

    /**
     * Must stay declared above the handle fields: field initializers run in textual order, and
     * each ScaledSphere constructor reads appTemplate from the enclosing instance.
     */
    private final Appearance appTemplate = createAppearanceTemplate();

    ScaledSphere backLeft = new ScaledSphere(),
    backRight = new ScaledSphere(),
    frontLeft = new ScaledSphere(),
    frontRight = new ScaledSphere();
    Quad bottom = new Quad(), top = new Quad(),
    left = new Quad(), right = new Quad(),
    front = new Quad(), back = new Quad();
    /**
     * Positions in this list are the indices returned by indexOf and accepted by highlight: 0 to 3
     * are the corner rings, then top, left, right, front, back, bottom.
     */
    List<WidgetBase> handles;


    public TransformGroup scaleTG;

    private static final Ring UNIT_RING = new Ring(.5f, 1, 15);

    // The size of the visible parts of the widget in pixels
    private static final int WIDGET_PIXEL_SIZE = 15;

    /**
     * Common base for both handle kinds, so set() and highlight() can treat all handles through
     * one list; its no-op methods are the default for handles that ignore scale or highlight.
     */
    class WidgetBase extends Widget3D {
        void setHighlighted(boolean highlighted) {
        }
        void setScale(Vec3 scale) {}
    }

    /**
     * A ring shape plus its hole shape under one scaling TransformGroup, so both resize together
     * when setScale is called.
     */
    class ScaledSphere extends WidgetBase {

        ColoringAttributes colorAttr;
        TransformGroup scaleTG = SGUtils.createTransformGroup();

        ScaledSphere() {
            colorAttr =  new ColoringAttributes(new Color3f(0f, 0f, 1f), ColoringAttributes.SHADE_FLAT);
            // Java 3D only allows a color change after the node is live if this capability is set,
            // and setHighlighted changes the color.
            colorAttr.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
            // Shallow clone: the rendering, transparency and polygon attributes stay shared with
            // the template, while the ColoringAttributes set next belongs to this handle alone, so
            // highlighting one ring does not recolor the others.
            final Appearance app = (Appearance) appTemplate.cloneNodeComponent(false);
            app.setColoringAttributes(colorAttr);
            // The Ring geometry isn't ever written or read, so it can be shared:
            Shape3D hole = new Shape3D(UNIT_RING.holeGeometry, Ring.INVISIBLE_APPEARANCE);
            Shape3D ring = new SortableShape(UNIT_RING.ringGeometry, app, 2);
            scaleTG.addChild(hole);
            scaleTG.addChild(ring);
            init(scaleTG);
        }

        @Override void setHighlighted(boolean highlighted) {
            colorAttr.setColor(highlighted ? lightBlue : blue);
        }

        @Override void setScale(Vec3 scale) {
            // The scale is capped at 1 in each direction
            scale = new Vec3(scale).clampMax_(1f);
            scaleTG.setTransform(new Mat4().setScale(scale));
        }

    }

    /**
     * A unit quad in one of the box planes, stretched into a face by move().
     */
    class Quad extends WidgetBase {
        App lineApp;
        private QuadArray quad =
            new QuadArray(4, GeometryArray.COORDINATES);


        Quad() {
            // Lets the quad's coordinates be written after construction; the outer constructor
            // sets them once all six quads exist.
            quad.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
            lineApp = createApp();
            lineApp.getRenderingAttributes().setDepthBufferEnable(false);
            init(new Shape3D(quad, lineApp));
        }

        private App createApp() {
            App app = new App();
            app.setColor(new Color3f(1, 0, 0));
            app.setCullFace(PolygonAttributes.CULL_NONE);
            app.setSolid(false);
            app.setLineWidth(4);

            app.setRenderingAttributes(new RenderingAttributes());
            app.getRenderingAttributes().setCapability(RenderingAttributes.ALLOW_DEPTH_ENABLE_WRITE);
            return app;
        }

        @Override void setHighlighted(boolean highlighted) {
            highlight(lineApp, highlighted);
        }

        /**
         * Highlighted faces switch to solid at half transparency in a lighter red; otherwise they
         * go back to non-solid red at 0.05 transparency.
         */
        private void highlight(App app, boolean highlighted) {
            app.setSolid(highlighted);
            app.setColor(highlighted ? new Color3f(1, 0.5f, 0.5f) : new Color3f(1, 0, 0));
            app.setTransparency(highlighted ? .5f : .05f);
        }

        /**
         * The unit quad is scaled and then translated, so with origin (-1,0,-2) and scale (2,1,4)
         * a quad in the y=0 plane covers x from -1 to 1 and z from -2 to 2.
         */
        public void move(Point3f origin, float sx, float sy, float sz) {
            setTransform(new Mat4().translate(origin).scale(sx, sy, sz));
        }
    }


    /**
     * Template for the corner rings: depth testing is off so the rings draw over the model, and
     * blending is on so transparency takes effect.
     */
    private Appearance createAppearanceTemplate() {
        final RenderingAttributes attr = new RenderingAttributes();
        attr.setDepthBufferEnable(false);
        TransparencyAttributes transparency = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0f);

        final Appearance app = new Appearance();
        app.setRenderingAttributes(attr);
        app.setTransparencyAttributes(transparency);
        // Do not cull back faces
        app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
        return app;
    }

    public BoxEditorWidget(TrainingViewer viewer) {
        super();
        view = viewer.getView();
        viewNode = viewer.getLegacyViewTG();
        // Each face is a unit square in the plane of its own axis, with one corner at the origin.
        // Paired faces (left/right, top/bottom, front/back) list their vertices in opposite order.
        // move() in set() later places and stretches each one.
        left.quad.setCoordinates(0, new Point3f[] {
                new Point3f(0, 0, 0),
                new Point3f(0, 0, 1),
                new Point3f(0, 1, 1),
                new Point3f(0, 1, 0)});
        right.quad.setCoordinates(0, new Point3f[] {
                new Point3f(0, 0, 0),
                new Point3f(0, 1, 0),
                new Point3f(0, 1, 1),
                new Point3f(0, 0, 1)});
        top.quad.setCoordinates(0, new Point3f[] {
                new Point3f(0, 0, 0),
                new Point3f(0, 0, 1),
                new Point3f(1, 0, 1),
                new Point3f(1, 0, 0)});
        bottom.quad.setCoordinates(0, new Point3f[] {
                new Point3f(0, 0, 0),
                new Point3f(1, 0, 0),
                new Point3f(1, 0, 1),
                new Point3f(0, 0, 1)});
        front.quad.setCoordinates(0, new Point3f[] {
                new Point3f(0, 0, 0),
                new Point3f(1, 0, 0),
                new Point3f(1, 1, 0),
                new Point3f(0, 1, 0)});
        back.quad.setCoordinates(0, new Point3f[] {
                new Point3f(0, 0, 0),
                new Point3f(0, 1, 0),
                new Point3f(1, 1, 0),
                new Point3f(1, 0, 0)});

        handles = Arrays.asList(backLeft, backRight, frontLeft, frontRight, top, left, right, front, back, bottom);

        // Rings and faces go in separate branch groups so each one gets its own picker.
        BranchGroup spheres = SGUtils.wrapInBrancGroup(backLeft, backRight, frontLeft, frontRight);
        BranchGroup quads = SGUtils.wrapInBrancGroup(bottom, top, left, right, front, back);
        init(SGUtils.wrapInBrancGroup(spheres, quads));

        spherePicker = new SlowPicker(viewer, spheres);
        quadPicker = new SlowPicker(viewer, quads);
    }

    /**
     * Assigned once in the constructor; each picker searches only its own branch group.
     */
    private final SlowPicker spherePicker, quadPicker;

    /**
     * Only the faces are hidden; the corner rings keep their visibility.
     */
    public void setHasHeight(boolean hasHeight) {
        for (Quad quad: new Quad[]{left, right, front, back, top, bottom})
            quad.setVisible(hasHeight);
    }

    public void setSpheresVisible(boolean visible) {
        for(Widget3D h: new Widget3D[]{backLeft, backRight, frontLeft, frontRight})
            h.setVisible(visible);
    }

    /**
     * tnew places the whole widget; lower and upper are opposite corners of the box in that frame.
     * The local variables shadow the handle fields of the same names, so this. selects the handle;
     * back is the lower corner itself. Example: lower (-1,0,-2) and upper (1,3,2) put the rings at
     * y=0 and the top face at y=3, spanning 2 by 4.
     */
    public void set(Mat4 tnew, Vec3 lower, Vec3 upper) {
        setTransform(tnew);

        Point3f back = new Point3f(lower.x, lower.y, lower.z);
        Point3f backRight = new Point3f(upper.x, lower.y, lower.z);
        Point3f frontLeft = new Point3f(lower.x, lower.y, upper.z);
        Point3f frontRight = new Point3f(upper.x, lower.y, upper.z);
        Point3f top = new Point3f(lower.x, upper.y, lower.z);
        float dx = upper.x - lower.x;
        float dz = upper.z - lower.z;

        this.backLeft.setTransform(Mat4.fromTranslation(back));
        this.backRight.setTransform(Mat4.fromTranslation(backRight));
        this.frontLeft.setTransform(Mat4.fromTranslation(frontLeft));
        this.frontRight.setTransform(Mat4.fromTranslation(frontRight));
        bottom.move(back, dx, 1f, dz);
        this.top.move(top, dx, 1f, dz);
        left.move(back, 1f, upper.y - lower.y, upper.z - lower.z);
        right.move(backRight, 1f, upper.y - lower.y, upper.z - lower.z);
        front.move(frontLeft, upper.x - lower.x, upper.y - lower.y, 1f);
        this.back.move(back, upper.x - lower.x, upper.y - lower.y, 1f);
        // Handle sizes depend on the viewer position at the time of this call, so set() must run
        // again after the view moves for the sizes to stay right.
        Mat4 worldTransform = SGUtils.getWorldTransform(viewNode);
        for (final WidgetBase h: handles) {
            float d = Mat4.distance(h.getWorldTransform(), worldTransform);
            float pixelWorldSize = SGUtils.getPixelWorldSize(view, d);
            // Example: a pixelWorldSize of 0.01 gives w = 0.15, and a widget scale of 2 on each
            // axis turns that into 0.075 per axis locally, so the scale applied by tnew brings it
            // back to 0.15 in the world.
            float w = WIDGET_PIXEL_SIZE * pixelWorldSize;
            Vec3 transformedScale = tnew.getScale3();
            h.setScale(new Vec3(w/transformedScale.x, w/transformedScale.y, w/transformedScale.z));
        }
    }

    public Pick pickWidget(int x, int y) {
        // Rings are checked first, so a corner wins over a face that overlaps it on screen.
        Pick pick = spherePicker.pickNode(x, y);
        if (pick.foundIntersection())
            return pick;
        return quadPicker.pickNode(x, y);
    }

    /**
     * Walks up from the picked node, which is usually a shape deep inside a handle, until it
     * reaches an entry in handles. Returns -1 when no ancestor is a handle, and also when node is
     * null.
     */
    public int indexOf(Node node) {
        int result = -1;
        while(node != null) {
        result = handles.indexOf(node);
        if (result != -1)
            break;
        node = node.getParent();
        }
        return result;
    }

    /**
     * Passing -1, or any index outside the list, clears the highlight on every handle.
     */
    public void highlight(int index) {
        for(int i = 0; i < handles.size(); i++)
            handles.get(i).setHighlighted(i == index);
    }

}
