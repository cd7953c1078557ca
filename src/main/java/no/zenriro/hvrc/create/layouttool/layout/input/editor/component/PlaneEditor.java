/*
 * Edits a flat rectangle with four sphere handles at the bottom corners of a bounding box scaled
 * out by 1%, plus a wireframe box drawn between two of them. A dragged point is mapped through the
 * inverse world transform of the dragged handle and handed to setCoordinate as an offset.
 * setCoordinate rejects moves that would make the rectangle reach or cross its opposite side.
 * Otherwise it moves the dragged corner in x and z and each neighbour in the axis it shares,
 * keeping the corners a rectangle. All geometry hangs under a private branch group that
 * rebuildEditor clears and refills.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.geometry.BBoxVis;
import no.zenriro.hvrc.create.layouttool.layout.geometry.SphereLOD;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

public class PlaneEditor implements ObjectHandleEditor {

    private static final Logger log = Logger.getLogger(PlaneEditor.class.getName());

    /**
     * Corner coordinates are multiplied by this, which scales about the local origin, not the box
     * centre: lower (-1, 0, -2) and upper (1, 2, 2) put FRONT_LOWER_LEFT at (-1.01, 0, 2.02).
     */
    public static final Vec3 DEFAULT_SCALE = new Vec3(1.01f, 1.01f, 1.01f);

    /**
     * Front corners lie on the upper z bound and back corners on the lower one; left is lower x,
     * right is upper x, and all four take the lower y bound.
     */
    public static final int FRONT_LOWER_LEFT = 1;
    public static final int FRONT_LOWER_RIGHT = 2;

    public static final int BACK_LOWER_LEFT = 0;
    public static final int BACK_LOWER_RIGHT = 3;

    /**
     * Index-to-handle lookup for setCoordinate, getLower and getUpper; a rebuild puts the same
     * four keys again, replacing the old handles.
     */
    private Map<Integer, SphereHandle> handles = new HashMap<>();
    /**
     * Handles in the order getObjectHandle tests them; cleared on rebuild.
     */
    private List<SphereHandle> sphereHandles = new ArrayList<>();

    private BBoxVis bboxVisualisation;

    private BranchGroup root;

    /**
     * Keeps its own branch group under the given root, so rebuildEditor can clear its children
     * without touching anything else in root.
     */
    public PlaneEditor(BranchGroup root, BBox bbox) {
        this.root = SGUtils.createBranchGroup();
        buildGeometry(bbox);
        root.addChild(this.root);
    }

    @Override
    public void rebuildEditor(TransformObject transformObject) {
        // build shape, bounding boxes and everything
        root.removeAllChildren();
        // Removing the children also drops the old outline, which buildOutlineBox then replaces.
        sphereHandles.clear();

        BBox bbox = transformObject.getBoundingBox();
        buildGeometry(bbox);
    }

    private void buildGeometry(BBox bbox) {
        buildSphereEditors(bbox);
        buildOutlineBox(bbox);
    }

    /**
     * Visual wireframe box display.
     *
     * @param bbox bounding box to visualise.
     *
     */
    void buildOutlineBox(BBox bbox) {
        bboxVisualisation = new BBoxVis(bbox, true, false, true);
        root.addChild(bboxVisualisation.getRoot());
    }

    void buildSphereEditors(BBox bbox) {
        Vec3 l = bbox.getLower();
        Vec3 h = bbox.getUpper();

        float scaledDistanceFraction = 1.0f;
        l.x = l.x * DEFAULT_SCALE.x * scaledDistanceFraction;
        l.y = l.y * DEFAULT_SCALE.y;
        l.z = l.z * DEFAULT_SCALE.z * scaledDistanceFraction;

        h.x = h.x * DEFAULT_SCALE.x * scaledDistanceFraction;
        h.y = h.y * DEFAULT_SCALE.y;
        h.z = h.z * DEFAULT_SCALE.z * scaledDistanceFraction;

        SphereHandle frontLowerLeft = new SphereHandle(new Mat4().setTranslation_(new Vec3(l.x, l.y, h.z)), FRONT_LOWER_LEFT);
        SphereHandle frontLowerRight = new SphereHandle(new Mat4().setTranslation_(new Vec3(h.x, l.y, h.z)), FRONT_LOWER_RIGHT);

        SphereHandle backLowerLeft = new SphereHandle(new Mat4().setTranslation_(new Vec3(l)), BACK_LOWER_LEFT);
        SphereHandle backLowerRight = new SphereHandle(new Mat4().setTranslation_(new Vec3(h.x, l.y, l.z)), BACK_LOWER_RIGHT);

        // SphereHandle does not attach itself to the scene, so each bg is added here.
        root.addChild(frontLowerLeft.bg);
        root.addChild(frontLowerRight.bg);
        root.addChild(backLowerLeft.bg);
        root.addChild(backLowerRight.bg);

        sphereHandles.add(frontLowerLeft);
        handles.put(frontLowerLeft.idx, frontLowerLeft);
        sphereHandles.add(frontLowerRight);
        handles.put(frontLowerRight.idx, frontLowerRight);

        sphereHandles.add(backLowerLeft);
        handles.put(backLowerLeft.idx, backLowerLeft);
        sphereHandles.add(backLowerRight);
        handles.put(backLowerRight.idx, backLowerRight);
    }

    @Override
    public ObjectHandle getObjectHandle(Node node) {
        for (SphereHandle sh : sphereHandles) {
            if (hasChild(sh.tg, node))
                return sh;
        }
        return null;
    }

    @Override
    public List<ObjectHandle> getObjectHandles() {
        return new ArrayList<>(sphereHandles);
    }

    /**
     * mv is an offset from the dragged corner's position. Returns false and moves nothing when
     * that corner would reach or pass an opposite bound in x or z. The y part of mv is never
     * applied.
     */
    public boolean setCoordinate(int idx, Vec3 mv) {
        SphereHandle backLowerLeft = handles.get(BACK_LOWER_LEFT);
        Mat4 blTransform = SGUtils.getTransform(backLowerLeft.tg);
        SphereHandle frontLowerLeft = handles.get(FRONT_LOWER_LEFT);
        Mat4 flTransform = SGUtils.getTransform(frontLowerLeft.tg);

        SphereHandle frontLowerRight = handles.get(FRONT_LOWER_RIGHT);
        Mat4 frTransform = SGUtils.getTransform(frontLowerRight.tg);
        SphereHandle backLowerRight = handles.get(BACK_LOWER_RIGHT);
        Mat4 brTransform = SGUtils.getTransform(backLowerRight.tg);

        // pBL and pFR hold the smallest and largest x and z of the rectangle, read before anything
        // moves.
        Vec3 pBL = blTransform.getTranslation();

        Vec3 pFR = frTransform.getTranslation();

        switch (idx) {
            case BACK_LOWER_LEFT:
                // limit so that p does not pass FRONT_LOWER_RIGHT
                Vec3 p = blTransform.getTranslation().add_(new Vec3(mv).scale(1, 1, 1));
                // Example: with BL at (-1, 0, -1) and FR at (1, 0, 1), mv (2.5, 0, 0) gives p.x
                // 1.5, not below 1, and is rejected. mv (0.5, 0, 0.2) moves FL by 0.5 in x, BR by
                // 0.2 in z and BL by both.
                if (p.z >= pFR.z || p.x >= pFR.x) {
                    return false;
                }
                // The neighbour sharing this corner's x follows in x and the one sharing its z
                // follows in z, which keeps the four corners a rectangle; the other cases follow
                // the same pattern.
                flTransform.translate(new Vec3(mv).scale(1, 0, 0));
                frontLowerLeft.tg.setTransform(flTransform);
                brTransform.translate(new Vec3(mv).scale(0, 0, 1));
                backLowerRight.tg.setTransform(brTransform);
                blTransform.translate(new Vec3(mv).scale(1, 0, 1));
                backLowerLeft.tg.setTransform(blTransform);
                break;
            case FRONT_LOWER_LEFT:
                p = flTransform.getTranslation().add_(new Vec3(mv).scale(1, 1, 1));
                // Front-left must stay in front of the back bound and to the left of the right
                // bound.
                if (p.z <= pBL.z || p.x >= pFR.x) {
                    return false;
                }
                blTransform.translate(new Vec3(mv).scale(1, 0, 0));
                backLowerLeft.tg.setTransform(blTransform);
                frTransform.translate(new Vec3(mv).scale(0, 0, 1));
                frontLowerRight.tg.setTransform(frTransform);
                flTransform.translate(new Vec3(mv).scale(1, 0, 1));
                frontLowerLeft.tg.setTransform(flTransform);
                break;
            case FRONT_LOWER_RIGHT:
                p = frTransform.getTranslation().add_(new Vec3(mv).scale(1, 1, 1));
                // Front-right must stay in front of the back bound and to the right of the left
                // bound.
                if (p.z <= pBL.z || p.x <= pBL.x) {
                    return false;
                }
                brTransform.translate(new Vec3(mv).scale(1, 0, 0));
                backLowerRight.tg.setTransform(brTransform);
                flTransform.translate(new Vec3(mv).scale(0, 0, 1));
                frontLowerLeft.tg.setTransform(flTransform);
                frTransform.translate(new Vec3(mv).scale(1, 0, 1));
                frontLowerRight.tg.setTransform(frTransform);
                break;
            case BACK_LOWER_RIGHT:
                p = brTransform.getTranslation().add_(new Vec3(mv).scale(1, 1, 1));
                // Back-right must stay behind the front bound and to the right of the left bound.
                if (p.z >= pFR.z || p.x <= pBL.x) {
                    return false;
                }
                frTransform.translate(new Vec3(mv).scale(1, 0, 0));
                frontLowerRight.tg.setTransform(frTransform);
                blTransform.translate(new Vec3(mv).scale(0, 0, 1));
                backLowerLeft.tg.setTransform(blTransform);
                brTransform.translate(new Vec3(mv).scale(1, 0, 1));
                backLowerRight.tg.setTransform(brTransform);
                break;
            default:
                // unused indices are only logged at fine level
                log.log(Level.FINE, "Ignored, attempting to set unused coordinate: {0}", idx);
        }

        // Reached for accepted moves and for unknown indices alike; the box spans the back-left
        // and front-right corners, which share y, so it has no height.
        bboxVisualisation.update(new BBox(SGUtils.getTransform(getLower().getTransformGroup()).getTranslation(),
                SGUtils.getTransform(getUpper().getTransformGroup()).getTranslation()));
        return true;
    }

    @Override
    public ObjectHandle getLower() {
        return handles.get(BACK_LOWER_LEFT);
    }

    @Override
    public ObjectHandle getUpper() {
        return handles.get(FRONT_LOWER_RIGHT);
    }

    /**
     * Handle input object moved event, handle accordingly.
     *
     * @param handle Active handle
     * @param p moved point, local coordinate.
     * @return true if moved was accepted.
     */
    @Override
    public boolean setObjectHandleMoved(ObjectHandle handle, Vec3 p) {
        {
            // Inverse world transform of the dragged handle; setCoordinate adds the mapped point
            // to that handle's translation as an offset.
            Mat4 M = SGUtils.getWorldTransform(handle.getTransformGroup());
            M.invert_();
            M.transformAsPoint(p); // p changed
        }

        return setCoordinate(handle.getIndex(), p);
    }

    @Override
    public void cleanUp() {
    }

    /**
     * Check if the node is a descendant of the parent.
     *
     * @param parent
     * @param node
     * @return
     */
    static boolean hasChild(Node parent, Node node) {
        return SGUtils.isDescendant(parent, node);
    }

    /**
     * Sphere handle carrying a corner index; originalTransform keeps the placement it was built
     * with.
     */
    public static class SphereHandle implements ObjectHandle {

        public final BranchGroup bg;
        public final TransformGroup tg;
        public final int idx;

        public final Mat4 originalTransform;

        public SphereHandle(Transform3D p, int idx) {
            this.originalTransform = new Mat4(p);
            this.tg = SGUtils.createTransformGroup(p, new Node[]{});

            SphereLOD.addLODSwitch(tg);
            this.bg = SGUtils.wrapInBrancGroup(tg);

            this.idx = idx;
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
            // Indices of 4 or more get a plane facing the viewpoint vc. The look-at matrix from
            // the viewpoint to the handle is inverted to orient it, and its translation is then
            // set to the handle position. The corner indices built in this file are 0 to 3, so
            // they take the other branch.
            if (idx >= 4) {
                Mat4 texGen = SGUtils.getWorldTransform(tg);
                Vec3 pos = texGen.getTranslation();
                // relate to viewpoint
                ref.lookAt(new Point3d(SGUtils.getTransform(vc).getTranslation()), new Point3d(pos), new Vector3d(0.0d, 1.0d, 0.0d));
                ref.invert();
                ref.setTranslation(pos);
            } else {
                // Corner drag plane: the handle's world transform, lifted 0.01 in y, then turned
                // 90 degrees about x.
                ref.set(SGUtils.getWorldTransform(tg));
                ref.translate(0, 0.01f, 0);
                ref.rotateEulerDeg(90, 0, 0);
            }
            return ref;
        }

        @Override
        public String toString() {
            return SphereHandle.class.getName() + ", idx = " + idx;
        }

    } // SphereHandle
} // PlaneEditor
