/*
 * Draws a box as a transparent solid with a matching outline, held in a non-pickable widget that
 * is attached to the given branch group when constructed. The status colour goes to the face
 * appearance, so setStatus recolours the solid box in place. Location and scale edits read the
 * widget's current transform, change one part and write it back. Rotation edits do nothing.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.utils.geometry.Box;

public class BoxVisualisation implements NeoVisualisation {

    private final Widget3D widget;
    /**
     * Used by the solid box only; the outline gets its own line appearance, so status colours
     * affect the faces alone.
     */
    private final SolidTransparent faceApp = new SolidTransparent();
    private boolean destroyed = false;

    public BoxVisualisation(Vec3 loc, Vec3 size, BranchGroup bg) {
        // Delegates with a zero rotation vector.
        this(loc, new Vec3(0.0f, 0.0f, 0.0f), size, bg);
    }

    public BoxVisualisation(Vec3 loc, Vec3 rot, Vec3 size, BranchGroup bg) {
        // Box takes half-extents per axis, so size (1, 2, 3) yields a 2 by 4 by 6 box.
        Box solid = new Box(size.x, size.y, size.z, faceApp);
        Box lines = new Box(size.x, size.y, size.z, VisualisationUtils.createLineAppearance());
        // Both boxes hang under one transform group built from loc and rot, so the outline always
        // stays on the solid.
        BranchGroup group = SGUtils.wrapInBrancGroup(new Node[]{SGUtils.createTransformGroup(loc, rot, new Node[]{solid, lines})});
        widget = new Widget3D(group);
        widget.setPickable(false);
        bg.addChild(widget);
    }

    public BoxVisualisation(BBox bbox, BranchGroup bg) {
        // Halved because Box expects half-extents; a 4 by 2 by 2 bounding box gives 2, 1, 1. Only
        // the size of bbox is used, and no transform group is added here.
        Vec3 scale = bbox.getSize().scale(0.5);
        Box solid = new Box(scale.x, scale.y, scale.z, faceApp);
        Box lines = new Box(scale.x, scale.y, scale.z, VisualisationUtils.createLineAppearance());
        BranchGroup group = SGUtils.wrapInBrancGroup(new Node[]{solid, lines});
        widget = new Widget3D(group);
        widget.setPickable(false);
        bg.addChild(widget);
    }

    @Override
    public void setStatus(Rule.Status status) {
        faceApp.setColor(status.getStatusColor());
    }

    @Override
    public void setTransform(Transform3D... t) {
        // Only the first transform is used; an empty array throws.
        widget.setTransform(t[0]);
    }

    @Override
    public void setVisible(boolean b) {
        widget.setVisible(b);
    }

    @Override
    public void setLocation(Vec3... loc) {
        // Reads the current transform so that only its translation is replaced before it is
        // written back.
        Mat4 t = widget.getTransform();
        t.setTranslation(loc[0]);
        widget.setTransform(t);
    }

    @Override
    public void setRotation(Vec3... rot) {
    }

    @Override
    public void setScale(Vec3... s) {
        // Same read-modify-write as setLocation, replacing only the scale.
        Mat4 t = widget.getTransform();
        t.setScale(s[0]);
        widget.setTransform(t);
    }

    @Override
    public Mat4 getTransform() {
        return widget.getTransform();
    }

    @Override
    public void destroy() {
        destroyed = true;
        widget.detach();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public BranchGroup getBranchGroup() {
        return widget;
    }

    @Override
    public BBox getBBox() {
        // Bounds come from the widget's geometry in world coordinates, so they follow the current
        // transform and any parent transforms.
        return new BBox(GeometryExtractor.extractInWorldSpace(widget).getCoords());
    }
}
