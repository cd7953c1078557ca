/*
 * Represents a torus as a simulation component. It keeps a Java3D torus shape sized by Radius and
 * TubeRadius, places it with the Position and Rotation offset, and hangs it under the owning
 * object's transform while attached to a world. Property changes either rebuild the geometry or
 * move the widget, and changes that affect the scene graph are announced as a
 * ScenegraphContentChanged event. getDistanceTo maps a world point into the torus's local frame
 * and evaluates the signed torus distance there.
 */
package no.zenriro.hvrc.vreng.distance;

import java.awt.Color;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.Torus;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;

public class DistanceTorus extends SimulationComponent {

    private Appearance app;
    private final BranchGroup rootBG = SGUtils.createBranchGroup();
    private final Widget3D widget = new Widget3D(rootBG);

    public static final float MIN_SIZE = 0.0001f;

    /**
     * Both radii are clamped below at MIN_SIZE, which keeps the torus geometry and signedTorus
     * away from zero or negative sizes.
     */
    public final Property<Float> radius = addObjectProperty("Radius", 0.5f).clamp(MIN_SIZE, Float.MAX_VALUE);
    public final Property<Float> tubeRadius = addObjectProperty("TubeRadius", 0.1f).clamp(MIN_SIZE, Float.MAX_VALUE);

    public final Property<Vec3> position = addObjectProperty("Position", new Vec3(0, 0, 0));
    public final Property<Vec3> rotation = addObjectProperty("Rotation", new Vec3(0, 0, 0));

    public final Property<Boolean> visualise = addMethod("Visible", widget);
    public final Property<Color> color = addMethod("Color");

    public DistanceTorus() {
        Material material = new Material();
        // The write capability lets setColor change the diffuse colour after the appearance is
        // already part of a live scene graph.
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);

        app = new Appearance();
        app.setMaterial(material);
        // The first torus is built only after app exists, because updateModel assigns app to the
        // new shape.
        updateModel();
    }

    public void setColor(Color newColor) {
        app.getMaterial().setDiffuseColor(new Color3f(newColor.getColorComponents(null)));
    }

    protected Color getColor() {
        Color3f diffuse = SGUtils.getDiffuseColor(app.getMaterial());
        return new java.awt.Color(diffuse.x, diffuse.y, diffuse.z);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getSource() == radius || event.getSource() == tubeRadius) {
            updateModel();
        } else if (event.getSource() == position || event.getSource() == rotation) {
            updateOffsetTG();
        }

        // Color is not in this list, so a colour change does not announce a scene graph change.
        if(ArrayUtils.contains(new Object[] {
                position,
                rotation,
                visualise,
                radius,
                tubeRadius
        }, event.getSource())) {
            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        }

    }

    @Override
    protected void attachedToWorld() {
        getSimulationObject().getTransform().addContent(widget);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getSimulationObject().getTransform().removeContent(widget);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    private void updateModel() {
        // Each rebuild discards the previous torus rather than resizing it. The new shape is
        // wrapped in its own branch group because Java3D only lets BranchGroup children be
        // detached from a live graph.
        rootBG.removeAllChildren();
        // Make a torus
        Shape3D torus = new Torus( radius.get(), tubeRadius.get());

        torus.setAppearance(app);

        // Make the torus always visible
        rootBG.addChild(SGUtils.wrapInBrancGroup(torus));

    }

    private void updateOffsetTG() {
        widget.setTransform(getOffset());
    }

    public Mat4 getOffset() {
        Mat4 off = new Mat4()
                .translate(position.get())
                .rotateEulerDeg(rotation.get());
        return off;
    }

    public float getDistanceTo(Vec3 point) {
        // Transform to local space of torus
        Mat4 t = getTransform().getWorldTransform().mul_(getOffset()).invert_();
        Vec3 p = t.transformAsPoint(new Vec3(point));

        // Get distance in local space
        float dist = signedTorus(p, radius.get(), tubeRadius.get());

        return dist;
    }

    /**
     * Signed distance from a point to a torus lying in the local XZ plane.
     * @param p point in local space
     * @return negative inside the tube, positive outside
     */
    public static float signedTorus(Vec3 p, float radius, float tubeRadius) {
        // Reduces the point to the tube's cross-section: its distance from the Y axis in the XZ
        // plane minus radius is paired with y, and tubeRadius is subtracted. Taking length as
        // Euclidean with radius 0.5 and tubeRadius 0.1, the point (0.5, 0, 0) gives 0 - 0.1 = -0.1
        // at the tube centre, and (1, 0, 0) gives 0.5 - 0.1 = 0.4.
        return MathUtils.length(MathUtils.length(p.x, p.z, 0) - radius, p.y, 0) - tubeRadius;
    }
}
