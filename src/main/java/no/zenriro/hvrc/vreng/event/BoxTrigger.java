/*
 * Tracks whether a target object's world position lies inside an axis-aligned box that sits on
 * this object's world position and extends upward by the box height. Each update recomputes the
 * Inside flag and fires Entered or Exited only when it differs from the state recorded after the
 * last event. A Widget3D draws the box. It is rebuilt whenever Size changes, and it is added to or
 * removed from the object's transform as the component joins or leaves the world.
 */
package no.zenriro.hvrc.vreng.event;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.annotation.ReadOnly;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.utils.geometry.Box;

/**
 * BoxTrigger raises an event when a simulation object (target) passes into or 
 * out of a box of the given size placed at this object's world position.
 * 
 */
@I18N
public class BoxTrigger extends SimulationComponent {

    public final Property<SimulationObject> target = addObjectProperty("Target", SimulationObject.class);
    public final Property<Vec3> size = addObjectProperty("Size", new Vec3(1, 1, 1));
    /**
     * Read-only for editing, so update writes it with forceSet.
     */
    @ReadOnly
    public final Property<Boolean> inside = addObjectProperty("Inside", false);
    public final Property<EventOut> entered = addObjectProperty("Entered", new EventOut());
    public final Property<EventOut> exited = addObjectProperty("Exited", new EventOut());
    public final Property<Boolean> visualise = addObjectProperty("Visualise", false);
    
    /**
     * Starts false, so a target already inside on the first update fires Entered once.
     */
    private boolean prevIntersect = false;

    /**
     * Not pickable, so clicks in the view pass through the drawn box.
     */
    private final Widget3D widget = new Widget3D(null);

    public BoxTrigger() {
        widget.setPickable(false);
        updateWidget();
    }
    
    @EventMethod(runInEditor = true)
    public void update(float frametime) {
        
        Transform transform = getTransform();

        SimulationObject targetObj = target.get();
        if (targetObj == null || transform == null) {
            // prevIntersect is left unchanged here, so if the target was inside and is later
            // replaced by one outside, Exited fires at that later update.
            inside.forceSet(false);
            return;
        }

        Vec3 worldTarget = targetObj.getTransform().getWorldTranslation();
        // Only the target's world translation is tested, so the target counts as inside as soon as
        // its origin enters the box.
        boolean newIntersect = createBBox().intersect(worldTarget);
        inside.forceSet(newIntersect);

        if (prevIntersect != inside.get()) {
            if (inside.get()) {
                EventOut.invokeIfNotNull(entered.get());
            } else {
                EventOut.invokeIfNotNull(exited.get());
            }
            prevIntersect = inside.get();
        }
    }
    
    private BBox createBBox() {
        Vec3 worldCenter = getTransform().getWorldTranslation();

        Vec3 boxSize = size.get();
        // Only this object's world translation is used, ignoring rotation and scale. For a centre
        // at (0,0,0) and a size of (2,3,4), min is (-1,0,-2) and max is (1,3,2).
        BBox box = new BBox(
                new Vec3(worldCenter).sub(boxSize.x / 2f, 0, boxSize.z / 2f),
                new Vec3(worldCenter).add(boxSize.x / 2f, boxSize.y, boxSize.z / 2f));
        return box;
    }

    @Override
    protected void propertyChange(PropertyChangeEvent ev) {
        
        if (ev.getSource() == size) {
            updateWidget();
        } else if (ev.getSource() == visualise) {
            widget.setVisible(visualise.get());
        }
    }

    private void updateWidget() {
        
        widget.removeAllContent();
        // Box primitives are centred on their origin, so lifting by half the height puts the drawn
        // box on the same base as the box from createBBox. As widget content of the transform, the
        // drawing also follows that transform's rotation and scale.
        widget.setTransform(new Mat4().translate(0, size.get().y / 2, 0));
        widget.addContent(createGeometry());
        widget.setVisible(visualise.get());
        
        // Tells listeners that the scene graph content under this component was replaced.
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
    
    private BranchGroup createGeometry() {
        
        Vec3 boxSize = size.get();
        int primFlags = 3;
        
        // A translucent solid and a line-drawn copy of the same size are overlaid so both the
        // volume and its edges show.
        Box solidBox = new Box(
                boxSize.x / 2, boxSize.y / 2, boxSize.z / 2,
                primFlags, new SolidTransparent());

        Box frame = new Box(
                boxSize.x / 2, boxSize.y / 2, boxSize.z / 2,
                primFlags, createLineAppearance());
        
        return SGUtils.wrapInBrancGroup(new Node[] { solidBox, frame });
    }
    
    public static Appearance createLineAppearance() {
        Appearance app = new Appearance();
        app.setColoringAttributes(new ColoringAttributes(0.4f, 0.4f, 0.4f, ColoringAttributes.NICEST));
        // Polygons are drawn as outlines with no culling, so edges on the far side stay visible
        // too.
        app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0));
        return app;
    }
    
    @Override
    protected void attachedToWorld() {
        // Adding the widget here and removing it in willBeDetachedFromWorld keeps the drawing
        // present only while the component is in a world.
        getSimulationObject().getTransform().addContent(widget);
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getSimulationObject().getTransform().removeContent(widget);
    }
}
