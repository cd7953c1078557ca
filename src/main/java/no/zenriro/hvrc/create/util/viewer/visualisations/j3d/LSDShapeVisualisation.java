/*
 * Wraps one LSDShape, converted to a Shape3D, in a non-pickable widget that is attached to the
 * given parent at construction. Hiding detaches the widget and showing adds it back. Transform and
 * location calls act on the widget, while scale, rotation and status are ignored. destroy()
 * detaches the widget and removes its content.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDShape;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;

public class LSDShapeVisualisation implements NeoVisualisation {

    final Widget3D widget;
    BranchGroup parentBG = null;

    private boolean destroyed = false;

    /**
     * parentBG must not be null. The widget is added with addChild even when the parent is a
     * Widget3D.
     */
    public LSDShapeVisualisation(LSDShape lsdShape, BranchGroup parentBG) {
        this.parentBG = parentBG;
        widget = new Widget3D(null);
        widget.setPickable(false);

        Shape3D asShape3D = LSDShape.getAsShape3D(lsdShape);
        widget.addContent(SGUtils.wrapInBrancGroup(asShape3D));
        parentBG.addChild(widget);
    }

    private void addToParent() {
        if (widget.getParent() == null && parentBG != null) {
            if (parentBG instanceof Widget3D) {
                ((Widget3D) parentBG).addContent(widget);
            } else {
                parentBG.addChild(widget);
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Re-adds the widget only when it is detached, so repeated show calls never attach it
            // twice.
            if (widget.getParent() == null) {
                parentBG.addChild(widget);
            }
        } else {
            widget.detach();
        }
        widget.setVisible(visible);
    }

    @Override
    public void setStatus(Rule.Status status) {
    }

    @Override
    public void setTransform(Transform3D... transform3D) {
        widget.setTransform(transform3D[0]);
    }

    @Override
    public void setLocation(Vec3... vec3s) {
        // Keeps the widget's current rotation and replaces its translation with the first vector.
        Mat4 mat = widget.getTransform();
        mat.setTranslation(vec3s[0]);
        widget.setTransform(mat);
    }

    @Override
    public void setScale(Vec3... vec3s) {
        // ignored
    }

    @Override
    public void setRotation(Vec3... vec3s) {
        // ignored
    }

    @Override
    public Mat4 getTransform() {
        return widget.getTransform();
    }

    @Override
    public BranchGroup getBranchGroup() {
        return widget;
    }

    @Override
    public BBox getBBox() {
        // The box is computed from the shape geometry in world space.
        return new BBox(GeometryExtractor.extractInWorldSpace(widget).getCoords());
    }

    @Override
    public void destroy() {
        // Marks the visualisation destroyed, then detaches the widget and empties it.
        destroyed = true;
        widget.detach();
        widget.removeAllContent();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

}
