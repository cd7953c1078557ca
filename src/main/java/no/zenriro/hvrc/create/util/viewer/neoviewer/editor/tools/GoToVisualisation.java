/*
 * Moves the viewer's TransformGroup to a target through a ViewpointTransition, which animates the
 * change over transitionTime. Targets come from rule results, simulation objects, or an explicit
 * translation and rotation. Most targets have the offset applied so that the camera sits back from
 * the point. When AxisRotation reports a lock, the current view rotation is kept and only the
 * position changes. One internal listener passes each frame update on to every registered
 * FrameUpdateListener. The constructor also registers an OrbitCameraDistanceUpdater when one is
 * supplied. The ViewpointChangeListener callbacks do nothing.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.result.RuleResult;
import no.zenriro.hvrc.create.util.rules.result.RuleResultLeaf;
import no.zenriro.hvrc.create.util.rules.result.RuleResultLeafGrouping;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.result.RuleResultParent;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.ViewpointChangeListener;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.ViewpointTransition;
import no.zenriro.hvrc.navigation.tools.fittoview.j3d.J3DFitToView;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationObject;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class GoToVisualisation implements ViewpointChangeListener {
    /**
     * Duration handed to every transition; setTransformTime keeps it positive.
     */
    private int transitionTime = 600;

    /**
     * Default camera offset from the target: 1 unit up and 4 units along +z, which in Java 3D is
     * behind a view looking down -z.
     */
    private final Vec3 offset = new Vec3(0.0f, 1.0f, 4.0f);

    private final ViewpointTransition viewpointTransition;

    private final TransformGroup viewTG;

    private final View view;

    private final AxisRotation axisRotation;

    /**
     * Filled by addFrameUpdateListener, which skips listeners already present according to equals.
     */
    private final List<FrameUpdateListener> frameUpdateListeners = new ArrayList<FrameUpdateListener>();

    public GoToVisualisation(TransformGroup viewTG, View view, AxisRotation axisRotation,
            OrbitCameraUpdater orbitCameraUpdater) {
        this.viewTG = viewTG;
        this.view = view;
        this.axisRotation = axisRotation;
        viewpointTransition = new ViewpointTransition(viewTG);
        // The transition holds only this forwarder, so listeners added after construction still
        // receive every update.
        viewpointTransition.setFrameUpdateListener(new FrameUpdateListener() {
            @Override
            public void viewerPositionUpdated(Mat4 mat) {
                frameUpdateListeners.forEach(ful -> ful.viewerPositionUpdated(mat));
            }

            @Override
            public void transitionEnded(Mat4 mat, double completion) {
                frameUpdateListeners.forEach(ful -> ful.transitionEnded(mat, completion));
            }
        });
        if (orbitCameraUpdater != null) {
            addFrameUpdateListener(new OrbitCameraDistanceUpdater(orbitCameraUpdater));
        }
    }

    public void addFrameUpdateListener(FrameUpdateListener fameUpdateListener) {
        if (!frameUpdateListeners.contains(fameUpdateListener)) {
            frameUpdateListeners.add(fameUpdateListener);
        }
    }

    /**
     * Do visualisation based on config in rule
     */
    public void goTo(RuleResult rule) {
        Mat4 goToMat;
        // A locked axis ignores the rule's own orientation and keeps the current view rotation.
        if (axisRotation.isLocked()) {
            goToMat = getGoToMatLockedAxis(rule);
        } else {
            // Parent results are pulled back along z by a fit-to-view distance. That distance is
            // derived from the radius of the sphere enclosing the result's bounding box.
            if (rule instanceof RuleResultParent) {
                BBox bbox = rule.getBBox();
                BoundingSphere bBoxBoundingSphere = new BoundingSphere(bbox);
                double radius = bBoxBoundingSphere.getRadius();
                bBoxBoundingSphere.getCenter(new Point3d());
                double distance = J3DFitToView.calculateFitToViewDistance(radius, view,
                        J3DFitToView.getPhysicalToVpcScale());
                goToMat = rule.getLookAtMat().translate(0.0, 0.0, distance);
            } else {
                // Other results use the rule's look-at matrix unchanged, without a fit-to-view
                // distance.
                goToMat = rule.getLookAtMat();
            }
        }
        goTo(goToMat);
    }

    /**
     * Aligns the view on the upper center of the result's bounding box, keeping the current view rotation
     */
    private Mat4 getGoToMatLockedAxis(RuleResult rule) {
        // The current view matrix supplies the rotation that is kept.
        Mat4 viewMat = getViewMat();
        Vec3 pos = viewMat.getTranslation();
        Vec3 lookPoint = rule.getBBox().getUpperCenter();
        float limitHeightMin = 2.0f;
        float limitHeightMax = 10.0f;

        // Node and leaf-grouping results get a higher minimum look height of 7 instead of 2.
        if (rule instanceof RuleResultNode || rule instanceof RuleResultLeafGrouping) {
            limitHeightMin = 7.0f;
        }

        // Clamps the look height into the range from min to max. For example, y = 1 becomes 2 (or
        // 7 for nodes and groupings), y = 12 becomes 10, and y = 5 stays 5.
        lookPoint.y = lookPoint.y <= limitHeightMax ? lookPoint.y >= limitHeightMin ? lookPoint.y : limitHeightMin
                : limitHeightMax;

        Vec3 dir = new Vec3(pos);
        dir.sub_(lookPoint).negate();

        pos.add_(dir).add(getOffset());

        Mat4 goToMatLockedAxis = new Mat4();

        if (rule instanceof RuleResultLeaf) {
            pos.set(rule.getLookAtMat().getTranslation());
        }
        // The result copies the view matrix, moves its translation to the clamped look point, then
        // applies the offset through Mat4.translate.
        goToMatLockedAxis.set(viewMat);
        goToMatLockedAxis.setTranslation(lookPoint);
        goToMatLockedAxis.translate(getOffset());

        return goToMatLockedAxis;
    }

    private Mat4 getViewMat() {
        Mat4 view = new Mat4();
        // Fills a fresh Mat4 with the TransformGroup's current transform, so callers may change
        // the result freely.
        viewTG.getTransform(view);
        return view;
    }

    public void goTo(SimulationObject object) {
        // Position always comes from the object's world translation. Rotation comes from the
        // current view when the axis is locked, otherwise from the object's world transform.
        Mat4 lookAtMat = object.getTransform().getWorldTransform();
        AxisAngle4d aa = new AxisAngle4d();

        if (axisRotation.isLocked()) {
            aa.set(getViewMat().getMatrix4f());
        } else {
            aa.set(lookAtMat.getMatrix4f());
        }

        goTo(new Vector3d(lookAtMat.getTranslation()), aa);
    }

    /**
     * Sets the translation first, then the rotation, which setRotation replaces without touching
     * the translation. The offset is then multiplied on the right, so it is expressed in the
     * rotated frame. With identity rotation, translation (5,0,0) and the default offset, the
     * target is (5,1,4).
     */
    public void goTo(Vector3d translation, AxisAngle4d rotation) {
        Transform3D mat = new Transform3D();
        mat.set(translation);
        mat.setRotation(rotation);

        Transform3D offsetTrans = new Transform3D();
        offsetTrans.set(getOffset());
        mat.mul(offsetTrans);

        goTo(mat);
    }

    /**
     * Same composition as the double-precision overload, for float inputs and a rotation matrix.
     */
    public void goTo(Vector3f translation, Matrix3f rotation) {
        Transform3D mat = new Transform3D();
        mat.set(translation);
        mat.setRotation(rotation);

        Transform3D offsetTrans = new Transform3D();
        offsetTrans.set(getOffset());
        mat.mul(offsetTrans);

        goTo(mat);
    }

    public void goTo(Transform3D viewTransform) {
        // Every goTo overload ends here; the transition animates viewTG from its current transform
        // to this one.
        viewpointTransition.transitionTo(viewTG, viewTransform, transitionTime);
    }

    /**
     * Zero or negative times are ignored, and the previous duration stays.
     */
    public void setTransformTime(int time) {
        if (time > 0) {
            transitionTime = time;
        }
    }

    public void setOffset(float x, float y, float z) {
        offset.set(x, y, z);
    }

    /**
     * Returns a copy, so changing the result leaves the stored offset as it was.
     */
    public Vec3 getOffset() {
        return new Vec3(offset);
    }

    // --- ViewpointChangeListener ---

    @Override
    public void viewpointSelected(Viewpoint viewpoint) {}

    @Override
    public void viewpointAdded(Viewpoint viewpoint) {}

    @Override
    public void viewpointEdited(Viewpoint viewpoint) {}

    @Override
    public void viewpointRemoved(Viewpoint viewpoint) {}

    @Override
    public void allViewpointsRemoved() {}
}
