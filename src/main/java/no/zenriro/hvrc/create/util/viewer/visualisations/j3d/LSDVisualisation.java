/*
 * Shows the shapes of every LSDComponent on a NeoObject inside one widget placed under the
 * object's children group. Each component whose display is set and that has shapes gets its own
 * transform group, positioned by that component's physical offset. Create the visualisation, then
 * call addTo, which builds the shapes and attaches the widget. The NeoVisualisation setters do
 * nothing and the getters return null; destroy() detaches and clears the widget.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.util.List;

import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDDisplay;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDShape;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LSDComponent;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;

public class LSDVisualisation implements NeoVisualisation {

    /**
     * Holds one transform group for each component that produced shapes.
     */
    final Widget3D widget;
    NeoObject neoObject;
    BranchGroup parentBG = null;

    private boolean destroyed = false;

    public LSDVisualisation() {
        widget = new Widget3D(null);
        widget.setPickable(false);
    }

    /**
     * neoObject must be set before visualiseShapes, which reads it. parentBG must be set before
     * addToParent. Each call adds the shapes to the widget again.
     */
    public LSDVisualisation addTo(NeoObject neoObject) {
        System.out.println(getClass().getSimpleName() + ".addTo "+ neoObject);
        this.neoObject = neoObject;
        parentBG = neoObject.getSimulationObject().getTransform().getChildrenBG();
        visualiseShapes();

        addToParent();
        return this;
    }

    private void visualiseShapes() {
        System.out.println(getClass().getSimpleName() + ".visualiseShapes");

        final List<LSDComponent> lsdcs = neoObject.getSimulationObject().getComponents(LSDComponent.class);

        for(LSDComponent lsdc : lsdcs){
            // active stays false when the display is null or yields no shapes, so such components
            // add no node.
            boolean active = false;

            // A separate group collects the shapes of each component.
            BranchGroup shapes = SGUtils.createBranchGroup();
            LSDDisplay lsdDisplay = lsdc.lsdDisplay.get();
            lsdc.getPhysicalWidth();
            lsdc.getPhysicalHeight();
            lsdc.getPhysicalOffset();
            if (lsdDisplay != null) {
                for (LSDShape shape : lsdc.getShapesScaledToVW()) {
                    shapes.addChild(LSDShape.getAsShape3D(shape, true));
                    active = true;
                }
            }
            if (active) {
                // The component's offset matrix positions all of its shapes together.
                Mat4 trf = lsdc.getLSDPhysicalOffset();
                Node n = SGUtils.createTransformGroup(trf, shapes);
                widget.addContent(n);
            }

        }
    }

    private void addToParent() {
        // Attaches only when the widget is detached and a parent is known. A Widget3D parent takes
        // it through addContent.
        if (widget.getParent() == null && parentBG != null) {
            if (parentBG instanceof Widget3D) {
                ((Widget3D) parentBG).addContent(widget);
            } else {
                parentBG.addChild(widget);
            }
        }
    }

    /**
     * Visibility is not handled here. The widget stays attached until destroy().
     */
    @Override
    public void setVisible(boolean visible) {

    }

    @Override
    public void setStatus(Rule.Status status) {

    }

    @Override
    public void setTransform(Transform3D... transform3D) {

    }

    @Override
    public void setLocation(Vec3... vec3s) {

    }

    @Override
    public void setScale(Vec3... vec3s) {

    }

    @Override
    public void setRotation(Vec3... vec3s) {

    }

    @Override
    public Mat4 getTransform() {
        // Callers get null from this getter, from getBranchGroup and from getBBox, so they must
        // handle null.
        return null;
    }

    @Override
    public BranchGroup getBranchGroup() {
        return null;
    }

    @Override
    public BBox getBBox() {
        return null;
    }

    @Override
    public void destroy() {
        // Marks the visualisation destroyed, then detaches the widget and removes every component
        // group.
        destroyed = true;
        widget.detach();
        widget.removeAllContent();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
