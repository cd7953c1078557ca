/*
 * Measures a segment against every Capsule component in the world; the segment is given by P1 and
 * P2 in the owner's local frame and drawn as a cylinder of the given radius. debug carries both
 * end points into world space and computes a segment-to-segment distance to each capsule's axis.
 * It then sorts the results, paints the best capsule green and the rest white, and publishes the
 * best one in ClosestCapsule. update runs debug only while RunInEditor is true.
 */
package no.zenriro.hvrc.vreng.distance;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.ReadOnly;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SegmentSegmentDistance;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.parametric.CylinderLine;
import no.zenriro.hvrc.vreng.primitives.Capsule;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Color3f;

public class SegmentDistance extends SimulationComponent {

    private final CylinderLine model = new CylinderLine();
    private final Widget3D widget = new Widget3D(model.getBranchGroup());

    public static final float MIN_SIZE = 0.0001f;

    public final Property<Vec3> p1 = addObjectProperty("P1", new Vec3(0, 0, 0));
    public final Property<Vec3> p2 = addObjectProperty("P2", new Vec3(0, 1, 0));

    public final Property<Float> radius = addObjectProperty("Radius", 0.1f);

    public final Property<Boolean> visualise = addMethod("Visible", widget);
    public final Property<Boolean> runInEditor = addObjectProperty("RunInEditor", false);
    public final Property<Color> color = addMethod("Color", model);

    @ReadOnly
    public final Property<Capsule> closestCapsule = addObjectProperty("ClosestCapsule", Capsule.class);

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getSource() == p1 || event.getSource() == p2 || event.getSource() == radius) {
            // Only the end points and radius change the cylinder's shape, so other properties need
            // no rebuild.
            updateModel();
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
        model.setP1P2(p1.get(), p2.get());
        model.setRadius(radius.get());
    }

    public SegmentDistance() {
        // Builds the cylinder from the default end points, so the widget has geometry before any
        // property changes.
        updateModel();
    }

    @EventMethod(runInEditor=true)
    public void update(float deltaTime) {
       if(runInEditor.get()) {
           debug();
       }
    }

    @EventMethod
    public void debug() {
        Transform tf = getTransform();
        World world = getWorld();

        // Without a world or a transform there is nothing to measure against, so the call returns
        // early and ClosestCapsule keeps its previous value.
        if (world == null || tf == null) {
            return;
        }

        Mat4 trafo_mat4 = tf.getWorldTransform();

        List<CapsuleCalculation> list = intersectWithCapsules(
                world,
                trafo_mat4.transformAsPoint(new Vec3(p1.get())),
                trafo_mat4.transformAsPoint(new Vec3(p2.get()))
        );


        sortCapsuleCalculations(list);

        for (CapsuleCalculation calculation : list) {
            Appearance app = calculation.capsule.appearance.get();
            // After sorting, index 0 is the preferred capsule, and the identity test marks exactly
            // that one green. The material is changed in place, and the same appearance is then
            // set back on the property.
            app.getMaterial().setDiffuseColor(new Color3f( (calculation == list.get(0) ? Color.GREEN : Color.WHITE).getColorComponents(null)));
            calculation.capsule.appearance.set(app);

        }

        // Null when the world holds no capsules.
        closestCapsule.forceSet( list.isEmpty() ? null : list.get(0).capsule);
    }

    public static List<CapsuleCalculation> sortCapsuleCalculations(List<CapsuleCalculation> list) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(list, new Comparator<CapsuleCalculation>() {

            @Override
            public int compare(CapsuleCalculation b, CapsuleCalculation c) {
                float dist;
                float b2 = b.getClosestDistanceToCapsule();
                float c2 = c.getClosestDistanceToCapsule();

                // Ascending: by distance to point when both are negative,
                // by closest distance when only one is, otherwise by angle
                if (b2 < 0 && c2 < 0) {
                    dist = c.getDistanceToPoint() - b.getDistanceToPoint();
                } else if (b2 < 0 || c2 < 0) {
                    dist = c2 - b2;
                } else {
                    dist = c.getAngle() - b.getAngle();
                }

                // dist is c's key minus b's, so a positive dist means b has the smaller key and
                // returns -1, placing b first. For example, b2 = -0.2 and c2 = 0.3 take the mixed
                // branch: dist = 0.5 and the result is -1, so the negative entry sorts ahead.
                return dist < 0 ? 1 : dist == 0 ? 0 : -1;
            }

        });

        return list;
    }

    /**
     * Returns one unsorted calculation per capsule, in the order the world lists them; p1 and p2
     * must already be in world space.
     */
    public static List<CapsuleCalculation> intersectWithCapsules(World world, Vec3 p1, Vec3 p2) {
        List<CapsuleCalculation> list = new ArrayList<>();

        // For all capsules
        List<Capsule> capsuleList = world.getComponents(Capsule.class);
        for (Capsule capsule : capsuleList) {
            // Capsule start and end points in world space
            Mat4 capsule_trafo_mat4 = capsule.getTransform().getWorldTransform();
            Vec3 capsule_p1 = capsule_trafo_mat4.transformAsPoint(new Vec3());
            // A capsule's axis runs from its local origin up its local Y axis by its height,
            // carried into world space by the capsule's world transform.
            Vec3 capsule_p2 = capsule_trafo_mat4.transformAsPoint(new Vec3(0, capsule.height.get(), 0));

            SegmentSegmentDistance s = new SegmentSegmentDistance();

            s.calculate(p1, p2, capsule_p1, capsule_p2);

            list.add(new CapsuleCalculation(p1, p2, s, capsule));
        }

        return list;
    }

}
