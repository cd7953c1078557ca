/*
 * Shows a text label above an object in the Java 3D scene, with a black line from the widget
 * origin up to the text. One of the two addTo methods must run first: it picks the parent group
 * and the text, and builds objTransform, which places the whole widget, and infoTextTransform,
 * which places the text inside it. update() then sets the text, rebuilds the line from that offset
 * and reattaches the widget. When it is attached through a NeoObject, the label listens to the
 * simulation object's properties and follows renames of its transform. destroy() drops that
 * listener and empties the widget.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfoComponent;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

public class InfoTextVisualisation implements NeoVisualisation, PropertyChangeListener {

    /**
     * Gold text colour, converted from AWT colour components into a Java 3D Color3f.
     */
    public static final Color3f TextColor = new Color3f(new Color(0.824f, 0.670f, 0.000f).getColorComponents(null));
    public static final Color3f TextOutlineColor = new Color3f(new Color(0f, 0f, 0f).getColorComponents(null));

    private final Widget3D widget;

    private Mat4 objTransform;

    private final OrientedText orientedText = new OrientedText();
    /**
     * Text height in scene units. calculateTextHeight replaces it whenever a bounding box exists;
     * otherwise it stays at 1.0.
     */
    private float textHeight = 1.0f;
    private String text = "";

    /**
     * Offset of the text from the widget origin. The line is drawn from that origin to this
     * transform's translation.
     */
    private Mat4 infoTextTransform;

    private Shape3D line;
    private final Appearance lineApp = getLineAppearance();

    private boolean destroyed = false;

    private BranchGroup parentBG;

    private NeoObject neoObject;

    /**
     * Only builds and styles the widget here. Nothing is placed or attached until an addTo call
     * creates the transforms and runs update().
     */
    public InfoTextVisualisation(final BranchGroup parentBG) {
        this.parentBG = parentBG;
        widget = new Widget3D(null);
        widget.setPickable(false);

        widget.addContent(orientedText);
        orientedText.text.setColor(TextColor);
        orientedText.text.setOutlineColor(TextOutlineColor);
    }


    public InfoTextVisualisation addTo(NeoObject neoObject) {
        // The label goes under the object's own children group, so it moves with the object.
        parentBG = neoObject.getSimulationObject().getTransform().getChildrenBG();
        this.text = neoObject.getSimulationObject().getTransform().name.get();

        objTransform = new Mat4();
        infoTextTransform = new Mat4();

        float gap = 0.2f;
        final BBox boundingBoxWorld = neoObject.getBoundingBoxWorld();
        if (boundingBoxWorld != null) {
            // Manikins: the whole widget is raised by the full box height, and the text by a
            // further 5%. For a height of 1.8, the widget sits at 1.8 and the text 0.09 above it,
            // plus textHeight from updateText.
            if (neoObject.getSimulationObject().getComponent(ManikinInfoComponent.class) != null) {
                float childOffsetFactor = 0.05f;
                objTransform.translate(0, boundingBoxWorld.getSize().y, 0);
                infoTextTransform.translate(0, boundingBoxWorld.getSize().y * childOffsetFactor, 0);
            } else {
                // Other objects: the text sits at 1.2 × box height, and the widget takes the Euler
                // angles of the inverted world transform to counter the object's rotation.
                infoTextTransform.translate(0, boundingBoxWorld.getSize().y + boundingBoxWorld.getSize().y * gap, 0);
                objTransform.rotateEuler(neoObject.getWorldTransform().invert_().getEuler());
            }

            calculateTextHeight(boundingBoxWorld);
        }

        update();

        // neoObject is stored only after registering. propertyChange ignores events while it is
        // null.
        neoObject.getSimulationObject().addPropertyListener(this);
        this.neoObject = neoObject;

        return this;
    }

    /**
     * Text height is 20% of the largest box extent, clamped to [0.1, 0.3]. A size of (2, 0.5, 1)
     * gives 0.4, clamped to 0.3. A size of (0.2, 0.3, 0.1) gives 0.06, raised to 0.1.
     */
    void calculateTextHeight(BBox boundingBoxWorld) {
        Vec3 size = boundingBoxWorld.getSize();
        textHeight = Math.max(Math.max(size.x, size.z), size.y) * 0.2f;
        textHeight = Math.max(textHeight, 0.1f);
        textHeight = Math.min(textHeight, 0.3f);
    }

    /**
     * Attaches to another visualisation's group with a fixed text. No listener is registered, and
     * objTransform stays the identity.
     */
    public InfoTextVisualisation addTo(NeoVisualisation neoVisualisation, String text) {
        parentBG = neoVisualisation.getBranchGroup();
        this.text = text;

        objTransform = new Mat4();
        BBox boundingBoxWorld = neoVisualisation.getBBox();
        if (boundingBoxWorld != null) {
            calculateInfoTextTransform(boundingBoxWorld);
            calculateTextHeight(boundingBoxWorld);

        } else {
            // objTransform was just created as an identity, so y is 0 and the text sits 0.15 above
            // the origin before textHeight is added.
            final float y = objTransform.getTranslation().y;
            infoTextTransform = new Mat4();
            infoTextTransform.translate(0, y + 0.15f, 0);
        }

        update();

        return this;
    }

    /**
     * y is half the box height. With h = clamp(y, 0.05, 0.1) and slope = 1 / (0.05 − 0.1) = −20,
     * newY works out to y + 0.2 − 2h. That adds 0.1 when y ≤ 0.05, adds 0 when y ≥ 0.1, and adds a
     * linear amount in between. For y = 0.075: 0.075 + 0.1 × (−1.5 + 2) = 0.125.
     */
    private void calculateInfoTextTransform(BBox boundingBoxWorld) {
        float y = boundingBoxWorld.getUpper().y - boundingBoxWorld.getCenter().y;

        float hi = 0.1f;
        float loval = 0f;
        float lo = 0.05f;
        float hival = 1f;

        float h = Math.max(lo, Math.min(hi, y));
        float slope = (hival - loval) / (lo - hi);
        float newY = y + hi * (slope * h - slope * hi);


        infoTextTransform = new Mat4();
        infoTextTransform.translate(0, newY, 0);
    }

    /**
     * Order matters. updateText moves infoTextTransform before updateLine reads its translation,
     * so the line ends at the final text position. reattach needs the new line.
     */
    private void update() {
        updateText();
        updateLine();
        reattach();
    }

    void updateText() {
        // Moves the existing transform up by another textHeight, so each call raises the text
        // again. Each addTo builds a fresh transform before its single update().
        infoTextTransform.translate(0, textHeight, 0);
        orientedText.setTransform(infoTextTransform);
        orientedText.text.setTextHeight(textHeight);
        orientedText.text.setText(text);
    }

    void updateLine() {
        // Builds a new Shape3D on every call, from the widget origin to the current text offset.
        line = new Shape3D(createLineMesh(new Point3f(0,0,0), new Point3f(infoTextTransform.getTranslation())), lineApp);
    }

    /**
     * A two-vertex, coordinates-only LineArray built from the caller's two points.
     */
    static GeometryArray createLineMesh(Point3f from, Point3f to) {
        LineArray lineGeom = new LineArray(2, LineArray.COORDINATES);
        Point3f points[] = new Point3f[2];
        points[0] = from;
        points[1] = to;
        lineGeom.setCoordinates(0, points);
        return lineGeom;
    }

    static Appearance getLineAppearance() {
        SolidTransparent app = new SolidTransparent();
        app.setColor(new Color3f(0, 0, 0));
        LineAttributes lineAttrs = new LineAttributes();
        lineAttrs.setLineWidth(4);
        app.setLineAttributes(lineAttrs);

        return app;
    }

    /**
     * Detaches the widget, adds the new line, applies objTransform and then puts the widget back
     * under the parent.
     */
    void reattach() {
        widget.detach();
        widget.addContent(SGUtils.wrapInBrancGroup(line));
        widget.setTransform(objTransform);
        addToParent();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The widget is reattached before its visibility flag is set, and detached when
            // hidden.
            addToParent();
        } else {
            widget.detach();
        }
        widget.setVisible(visible);
    }

    private void addToParent() {
        // Attaches only when the widget is detached and a parent is known. Widget3D parents take
        // it through addContent, plain groups through addChild.
        if (widget.getParent() == null && parentBG != null) {
            if (parentBG instanceof Widget3D) {
                ((Widget3D) parentBG).addContent(widget);
            } else {
                parentBG.addChild(widget);
            }
        }
    }

    @Override
    public void setStatus(Rule.Status status) {
    }

    @Override
    public void setTransform(Transform3D... transform3D) {
        // Only the first transform is used. It replaces the placement set by objTransform.
        widget.setTransform(transform3D[0]);
    }

    @Override
    public void setLocation(Vec3... vec3s) {
        // Keeps the widget's current rotation and replaces only its translation with the first
        // vector.
        Mat4 mat = widget.getTransform();
        mat.setTranslation(vec3s[0]);
        widget.setTransform(mat);
    }

    @Override
    public void setScale(Vec3... vec3s) {
        // scale Vec3 is ignored
    }

    @Override
    public void setRotation(Vec3... vec3s) {
        // euler angles Vec3 are ignored
    }

    @Override
    public Mat4 getTransform() {
        final Mat4 transform = widget.getTransform();
        return transform;
    }

    @Override
    public BranchGroup getBranchGroup() {
        return widget;
    }

    @Override
    public BBox getBBox() {
        // The box comes from the widget's geometry in world space, so it covers both the text and
        // the line.
        return new BBox(GeometryExtractor.extractInWorldSpace(widget).getCoords());
    }

    @Override
    public void destroy() {
        // The listener is removed before neoObject is cleared, so later renames no longer reach
        // this label.
        destroyed = true;
        if (neoObject != null) {
            neoObject.getSimulationObject().removePropertyListener(this);
            neoObject = null;
        }
        widget.detach();
        line.removeAllGeometries();
        widget.removeAllContent();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Reacts only to events from this object's transform name. It swaps the text without
        // moving or resizing the label.
        if (neoObject != null && evt.getSource() == neoObject.getSimulationObject().getTransform().name) {
            text = neoObject.getSimulationObject().getTransform().name.get();
            orientedText.text.setText(text);
        }
    }
}
