/*
 * Provides two draggable handles for placing and scaling a floor-plan view in the 3D scene. The
 * position handle is box-shaped and the scale handle is sphere-shaped, and they are drawn with a
 * 1-unit reference segment, a segment one tenth of the plan width long, and two text labels.
 * setObjectHandleMoved maps each dragged point through the inverse of worldTransform and
 * dispatches on handle type. A position move relocates every visual, then snapshots a baseline:
 * segment length, plan width, object translation, world rotation and the handle's initial point. A
 * scale drag changes planView.width and the object's translation relative to that baseline, so
 * repeated drag events never compound.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor.component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.geometry.BoxLOD;
import no.zenriro.hvrc.create.layouttool.layout.geometry.SphereLOD;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POPlanView;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.OrientedText;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.Pair;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

public class PlanViewEditor implements ObjectHandleEditor {

    private TransformObject transformObject;
    private BranchGroup root;
    private POPlanView planView;

    private List<ObjectHandle> handles = new ArrayList<>();

    /**
     * World rotation of the transform object, captured at construction and on each position-handle
     * move; its inverse maps dragged points into the editor's frame.
     */
    private Mat4 worldTransform;
    private PositionHandle positionHandle;
    private ScaleHandle scaleHandle;
    /**
     * Segment starting at the position handle's initial point along x; the first point stays put
     * while scale drags replace the second.
     */
    private DistanceResult scaleDistance;
    /**
     * Length of scaleDistance at the last baseline, used as the divisor of the resize ratio.
     */
    private float lastScaleLength;
    /**
     * Drawn segment from the position handle, offset 0.075 towards -z and width / 10 long; the
     * scale handle sits at its far end.
     */
    private DistanceVisualisation distanceVis;
    /**
     * Reference segment exactly 1 unit long along x from the position handle, whatever the plan
     * width.
     */
    private DistanceVisualisation oneMeterVis;

    private TransformGroup descriptionTG;

    /**
     * Plan width at the last baseline; a resize multiplies this value, not the current width.
     */
    private float pvLastWidth;

    /**
     * Object translation at the last baseline; setTOPosition always offsets from it.
     */
    private Vec3 toLastPos;

    /**
     * LOD distance thresholds shared by both handle types; lodDimensions and lodRadii each hold
     * eight entries against these seven.
     */
    private static final float[] lodDist = new float[]{5f, 8f, 12f, 25f, 50f, 75f, 100f};
    static private final List<Vec3> lodDimensions = new ArrayList<>(Arrays.asList(
            new Vec3(0.07f, 0.07f, 0.07f),
            new Vec3(0.1f, 0.1f, 0.1f),
            new Vec3(0.15f, 0.15f, 0.15f),
            new Vec3(0.2f, 0.2f, 0.2f),
            new Vec3(0.3f, 0.3f, 0.3f),
            new Vec3(0.4f, 0.4f, 0.4f),
            new Vec3(0.8f, 0.8f, 0.8f),
            new Vec3(1.2f, 1.2f, 1.2f)));

    static private final List<Pair<Float, Integer>> lodRadii = new ArrayList<>(Arrays.asList(
            new Pair<>(0.07f, 25),
            new Pair<>(0.1f, 25),
            new Pair<>(0.15f, 25),
            new Pair<>(0.2f, 20),
            new Pair<>(0.3f, 15),
            new Pair<>(0.4f, 15),
            new Pair<>(0.8f, 15),
            new Pair<>(1.2f, 15)));

    public PlanViewEditor(BranchGroup root, POPlanView planView, TransformObject transformObject) {
        this.root = root;
        this.planView = planView;
        this.transformObject = transformObject;

        // Both handles start at the local origin and add their branch groups to root inside their
        // constructors, so root must be assigned before this line.
        this.positionHandle = new PositionHandle(new Vec3(0, 0, 0), 0);
        this.scaleHandle = new ScaleHandle(new Vec3(0, 0, 0), 1);
        this.distanceVis = new DistanceVisualisation(new DistanceResult(), root);
        this.oneMeterVis = new DistanceVisualisation(new DistanceResult(), root);
        this.scaleDistance = new DistanceResult();

        this.handles.add(positionHandle);
        this.handles.add(scaleHandle);

        // Label texts come from a resource bundle; a missing bundle or key makes this constructor
        // throw MissingResourceException.
        ResourceBundle rb = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/parametric/architectural/architectural");
        String label1 = rb.getString("Scale_1_meter_in_world_units_so_that");
        String label2 = rb.getString("t_matches_1_meter_in_the_Floor_Plan_units");

        OrientedText ot = new OrientedText(false, false);
        ot.text.setText(label1);
        // Text height is cut to a quarter of the value OrientedText starts with.
        ot.text.setTextHeight(ot.text.getTextHeight() / 4.0f);
        ot.text.setCenteringOnWidth(false);

        OrientedText ot2 = new OrientedText(false, false);
        ot2.text.setText(label2);
        ot2.text.setTextHeight(ot2.text.getTextHeight() / 4.0f);
        ot2.text.setCenteringOnWidth(false);

        // Both labels get the same -90 degree rotation and sit 0.2 and 0.3 along z inside
        // descriptionTG, so they move together when setDescriptionPosition shifts that group.
        Mat4 m = Mat4.fromEulerDeg(-90, 0, 0);
        descriptionTG = SGUtils.createTransformGroup();
        descriptionTG.addChild(
                SGUtils.createTransformGroup(
                        new Mat4().setTranslation_(new Vec3(0, 0, 0.2f)).mul_(m),
                        new Node[]{ot}
                ));
        descriptionTG.addChild(
                SGUtils.createTransformGroup(
                        new Mat4().setTranslation_(new Vec3(0, 0, 0.3f)).mul_(m),
                        new Node[]{ot2}
                ));
        root.addChild(SGUtils.wrapInBrancGroup(descriptionTG));

        // Runs the same steps as a position-handle move to place everything at the origin and take
        // the first baseline.
        setDist1mPositions(positionHandle.getInitialPoint());
        setDescriptionPosition(positionHandle.getInitialPoint());
        setDistPosition(positionHandle.getInitialPoint());
        setShPosition(positionHandle.getInitialPoint());
        setSDR(positionHandle.getInitialPoint());
        updatePVLastWidth();
        updateTOLastPosition();
        updateWorldTransform();
    }

    void setDist1mPositions(Vec3 p) {
        Vec3 p1 = Vec3.Add(p, new Vec3(0, 0, 0));
        Vec3 p2 = Vec3.Add(p1, new Vec3(1, 0, 0));
        oneMeterVis.setLocation(new Vec3[]{p1, p2});
    }

    /**
     * Only the translation of descriptionTG is replaced; the rest of its transform is kept.
     */
    void setDescriptionPosition(Vec3 p) {
        Mat4 t = SGUtils.getTransform(descriptionTG);
        t.setTranslation(p);
        descriptionTG.setTransform(t);
    }

    /**
     * Example: p = (2, 0, 0) and width 30 give a segment from (2, 0, -0.075) to (5, 0, -0.075).
     */
    void setDistPosition(Vec3 p) {
        Vec3 p1 = Vec3.Add(p, new Vec3(0, 0, -0.075f));
        float w = planView.width.get() / 10;
        Vec3 p2 = Vec3.Add(p1, new Vec3(w, 0, 0));
        distanceVis.setLocation(new Vec3[]{p1, p2});
    }

    /**
     * Must use the same offset and width / 10 as setDistPosition so the handle stays on the drawn
     * segment's end.
     */
    void setShPosition(Vec3 p) {
        Vec3 p1 = Vec3.Add(p, new Vec3(0, 0, -0.075f));
        float w = planView.width.get() / 10;
        Vec3 p2 = Vec3.Add(p1, new Vec3(w, 0, 0));

        // adjust transform
        Mat4 t = SGUtils.getTransform(scaleHandle.getTransformGroup());
        t.setTranslation(p2);
        scaleHandle.getTransformGroup().setTransform(t);
    }

    /**
     * Unlike the drawn segment this one has no z offset, so its first point is the position
     * handle's point itself, matching the y and z that setObjectHandleMoved holds fixed.
     */
    void setSDR(Vec3 p) {
        Vec3 p1 = Vec3.Add(p, new Vec3(0, 0, 0));
        float w = planView.width.get() / 10;
        Vec3 p2 = Vec3.Add(p1, new Vec3(w, 0, 0));
        scaleDistance.set(p1, p2);
        lastScaleLength = scaleDistance.getDistance();
    }

    void updatePVLastWidth() {
        pvLastWidth = planView.width.get();
    }

    void updateTOLastPosition() {
        // Snapshots the object's current translation as the baseline for setTOPosition.
        this.toLastPos = new Mat4(transformObject.getTransform().transform.get()).getTranslation();
    }

    /**
     * Writes toLastPos - op as the object translation, so calling it again with a different op
     * replaces rather than adds to the earlier shift.
     */
    void setTOPosition(Vec3 op) {
        // t = toPos - op
        Vec3 newTP = Vec3.Add(toLastPos, Vec3.Negate(op));

        Mat4 toT = new Mat4(transformObject.getTransform().transform.get());
        toT.setTranslation(newTP);

        transformObject.getTransform().transform.forceSet(toT);
    }

    void updateWorldTransform() {
        this.worldTransform = transformObject.transform.getWorldRotationTransform();
    }

    @Override
    public boolean setObjectHandleMoved(ObjectHandle handle, Vec3 p) {
        // Maps the dragged point into the editor's frame; the mapping is applied to p itself, not
        // a copy.
        Mat4 wTi = new Mat4(worldTransform).invert_();
        wTi.transformAsPoint(p);

        boolean resize = handle instanceof ScaleHandle;
        if (resize) {
            // Scale the plan view width by the ratio of the new handle distance, keeping y and z of the position handle
            Vec3 ph = new Vec3(p);
            // Holding y and z at the position handle's point makes the measured distance depend on
            // x alone.
            ph.y = positionHandle.getInitialPoint().y;
            ph.z = positionHandle.getInitialPoint().z;

            scaleDistance.set(scaleDistance.getP1(), ph);

            float newDist = scaleDistance.getDistance();

            // Example: baseline width 20 gives a length of 2; a handle dragged to 3 from the
            // initial point gives ratio 1.5 and width 30. Because pvLastWidth and lastScaleLength
            // stay fixed until the next position move, each drag event rescales from the baseline.
            float ratio = newDist / lastScaleLength;
            float d = pvLastWidth * ratio;

            planView.width.set(d); // allow negative values ...

            {
                // move the object and the other handles accordingly
                Vec3 op = positionHandle.getInitialPoint().scale_(ratio).sub_(positionHandle.getInitialPoint());

                setTOPosition(op);

                Vec3 newPos = positionHandle.getInitialPoint().add_(op);

                // Dependent visuals follow the new point, but no baseline field is refreshed here,
                // so the next drag event still scales from the same snapshot.
                positionHandle.setCurrentPoint(newPos);
                setDist1mPositions(positionHandle.getCurrentPoint());
                setDescriptionPosition(positionHandle.getCurrentPoint());
                setDistPosition(positionHandle.getCurrentPoint());
                setShPosition(positionHandle.getCurrentPoint());
            }
        } else if (handle instanceof PositionHandle) {
            // The handle is placed first, then the visuals and the snapshots read the new point
            // and the current width; setInitialPoint comes last and gives the next resize its
            // anchor.
            positionHandle.setCurrentPoint(p);
            setDist1mPositions(positionHandle.getCurrentPoint());
            setDescriptionPosition(positionHandle.getCurrentPoint());
            setDistPosition(positionHandle.getCurrentPoint());
            setShPosition(positionHandle.getCurrentPoint());
            setSDR(positionHandle.getCurrentPoint());
            updatePVLastWidth();
            updateTOLastPosition();
            updateWorldTransform();
            positionHandle.setInitialPoint(positionHandle.getCurrentPoint());
        }

        // Every move is reported as accepted; a handle of any other type changes nothing.
        return true;
    }

    @Override
    public ObjectHandle getObjectHandle(Node node) {
        // Returns the first handle whose transform group contains node, or null when node belongs
        // to neither.
        for (ObjectHandle ph : handles) {
            if (SGUtils.isDescendant(ph.getTransformGroup(), node)) {
                return ph;
            }
        }
        return null;
    }

    @Override
    public List<ObjectHandle> getObjectHandles() {
        // Returns a copy, so callers cannot change the editor's own list.
        List<ObjectHandle> list = new ArrayList<>(handles);
        return list;
    }

    @Override
    public ObjectHandle getLower() {
        return null;
    }

    @Override
    public ObjectHandle getUpper() {
        return null;
    }

    @Override
    public void cleanUp() {
    }

    /**
     * Box-shaped handle. Its transform group's translation is the current point, while
     * initialPoint is the anchor that resize maths scales from.
     */
    private class PositionHandle implements ObjectHandle {

        public final BranchGroup bg;
        public final TransformGroup tg;
        public final int idx;

        private Vec3 initialPoint;
        final Mat4 originalTransform;

        PositionHandle(Vec3 p, int idx) {
            this.initialPoint = new Vec3(p);
            this.originalTransform = new Mat4().setTranslation_(p);
            this.tg = SGUtils.createTransformGroup(new Mat4().setTranslation_(p), new Node[]{});

            BoxLOD.addLODSwitch(tg, lodDist, lodDimensions);
            this.bg = SGUtils.wrapInBrancGroup(tg);

            this.idx = idx;

            root.addChild(bg);
        }

        public void setInitialPoint(Vec3 p) {
            this.initialPoint = new Vec3(p); // local
        }

        public Vec3 getInitialPoint() {
            return new Vec3(initialPoint); // local
        }

        /**
         * p itself is modified: y is set to 0 so the handle stays on the editor frame's y = 0
         * plane.
         */
        public void setCurrentPoint(Vec3 p) {
            // Apply y zero constraint.
            p.y = 0;
            positionHandle.getTransformGroup().setTransform(new Mat4().setTranslation_(p));
        }

        public Vec3 getCurrentPoint() {
            return SGUtils.getTransform(getTransformGroup()).getTranslation();
        }

        @Override
        public TransformGroup getTransformGroup() {
            return tg;
        }

        @Override
        public Mat4 getOriginalTransform() {
            return new Mat4(originalTransform);
        }

        @Override
        public int getIndex() {
            return idx;
        }

        @Override
        public Transform3D getViewPlaneTransform(TransformGroup vc) {
            Mat4 ref = new Mat4();
            ref.set(SGUtils.getWorldTransform(tg));
            ref.rotateEulerDeg(90, 0, 0);
            return ref;
        }
    } // PositionHandle

    /**
     * Sphere-shaped handle sized by lodRadii; it keeps no anchor point, because setShPosition
     * derives its place from the position handle and the plan width.
     */
    private class ScaleHandle implements ObjectHandle {

        public final BranchGroup bg;
        public final TransformGroup tg;
        public final int idx;

        final Mat4 originalTransform;

        ScaleHandle(Vec3 p, int idx) {
            this.originalTransform = new Mat4().setTranslation_(p);
            this.tg = SGUtils.createTransformGroup(new Mat4().setTranslation_(p), new Node[]{});

            SphereLOD.addLODSwitch(tg, lodDist, lodRadii);
            this.bg = SGUtils.wrapInBrancGroup(tg);

            this.idx = idx;

            root.addChild(bg);
        }

        @Override
        public TransformGroup getTransformGroup() {
            return tg;
        }

        @Override
        public Mat4 getOriginalTransform() {
            return new Mat4(originalTransform);
        }

        @Override
        public int getIndex() {
            return idx;
        }

        @Override
        public Transform3D getViewPlaneTransform(TransformGroup vc) {
            Mat4 ref = new Mat4();
            ref.set(SGUtils.getWorldTransform(tg));
            ref.rotateEulerDeg(90, 0, 0);
            return ref;
        }
    } // ScaleHandle

}
