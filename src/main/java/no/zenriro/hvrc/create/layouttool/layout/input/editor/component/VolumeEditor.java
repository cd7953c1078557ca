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

/**
 * Editor for volumes.
 *
 */
public class VolumeEditor implements ObjectHandleEditor {

    private static final Logger log = Logger.getLogger(VolumeEditor.class.getName());

    public static final Vec3 DEFAULT_SCALE = new Vec3(1, 1, 1);

    /**
     * A draggable sphere at one corner or at the top centre of the volume. The scene node bg is
     * attached to the editor root, while tg is the node that is moved and searched when picking.
     */
    public static class SphereHandle implements ObjectHandle {

        public final BranchGroup bg;

        public final TransformGroup tg;

        public final int idx;

        public final Mat4 originalTransform;

        public SphereHandle(Transform3D transform, int idx) {
            originalTransform = new Mat4(transform);
            tg = SGUtils.createTransformGroup(transform);
            SphereLOD.addLODSwitch(tg);
            bg = SGUtils.wrapInBrancGroup(tg);
            this.idx = idx;
        }

        @Override
        public TransformGroup getTransformGroup() {
            return tg;
        }

        @Override
        public Mat4 getOriginalTransform() {
            // A copy is returned, so callers cannot change the stored original.
            return new Mat4(originalTransform);
        }

        @Override
        public int getIndex() {
            return idx;
        }

        @Override
        public Transform3D getViewPlaneTransform(TransformGroup objectTransform) {

            Mat4 t = new Mat4();

            // Top most
            if (idx == TOP) {
                t.set(SGUtils.getWorldTransform(tg));
                // The plane sits slightly above the handle's world position.
                t.translate(0, 0.01f, 0);
            } // Upper corners
            else if (idx >= BACK_UPPER_LEFT) {

                Vec3 pos = SGUtils.getWorldTransform(tg).getTranslation();

                // The view is built from the object's origin toward the corner, then inverted, so
                // the plane's orientation follows the direction from the object to the handle
                // while its origin is moved onto the handle.
                t.lookAt(new Point3d(SGUtils.getTransform(objectTransform).getTranslation()),
                        new Point3d(pos),
                        new Vector3d(0.0, 1.0, 0.0));
                t.invert();
                t.setTranslation(pos);
            } // Bottom layer
            else {
                t.set(SGUtils.getWorldTransform(tg));
                t.translate(0, 0.01f, 0);
                // Lower handles get the plane rotated 90 degrees about x, so it lies horizontally
                // under the handle.
                t.rotateEulerDeg(90f, 0, 0);
            }

            return t;
        }

        @Override
        public String toString() {
            return SphereHandle.class.getName() + ", idx = " + idx;
        }
    }

    /**
     * Lower layer uses indices 0 to 3, upper layer 4 to 7, and the top handle 8. Left/right follow
     * lower/upper x, and back/front follow lower/upper z of the bounds.
     */
    public final static int FRONT_UPPER_LEFT = 5;
    public final static int FRONT_UPPER_RIGHT = 6;
    public final static int BACK_UPPER_LEFT = 4;
    public final static int BACK_UPPER_RIGHT = 7;

    public final static int FRONT_LOWER_LEFT = 1;
    public final static int FRONT_LOWER_RIGHT = 2;
    public final static int BACK_LOWER_LEFT = 0;
    public final static int BACK_LOWER_RIGHT = 3;

    public final static int TOP = 8;

    /**
     * Handles keyed by index, used by setCoordinate. The list below holds the same handles, used
     * for picking and listing.
     */
    private final Map<Integer, SphereHandle> handles = new HashMap<>();

    private final List<SphereHandle> sphereHandles = new ArrayList<>();

    private BBoxVis bboxVisualisation;

    private final BranchGroup root;

    private boolean useUpperSphereHandles = false;

    /**
     * The upper handle setting is fixed here and reused by every rebuild.
     */
    public VolumeEditor(BranchGroup caller, BBox bounds, boolean upperSphereHandles) {
        root = SGUtils.createBranchGroup();
        this.useUpperSphereHandles = upperSphereHandles;
        // Geometry is built while root is still detached, so the caller receives it complete.
        buildGeometry(bounds);
        caller.addChild(root);
    }

    @Override
    public void rebuildEditor(TransformObject displayModel) {
        // The new bounds come from the display model, and the upper handle setting from the
        // constructor.
        root.removeAllChildren();
        sphereHandles.clear();
        handles.clear();
        buildGeometry(displayModel.getBoundingBox());
    }

    private void buildGeometry(BBox bounds) {
        buildSphereEditors(bounds);
        buildOutlineBox(bounds);
    }

    /**
     * Create a new bbox visualisation.
     * <p>
     *
     * @param bounds
     */
    void buildOutlineBox(BBox bounds) {

        bboxVisualisation = new BBoxVis(bounds);
        root.addChild(bboxVisualisation.getRoot());
    }

    /**
     * Creates sphere handles.
     * <p>
     *
     * @param bounds bounding box
     */
    void buildSphereEditors(BBox bounds) {
        
        Vec3 lower = bounds.getLower();
        Vec3 upper = bounds.getUpper();
        Vec3 top = bounds.getUpperCenter();
        
        // Scale LOCALLY
        float scale = 1f;

        lower.x *= DEFAULT_SCALE.x * scale;
        lower.y *= DEFAULT_SCALE.y;
        lower.z *= DEFAULT_SCALE.z * scale;

        upper.x *= DEFAULT_SCALE.x * scale;
        upper.y *= DEFAULT_SCALE.y;
        upper.z *= DEFAULT_SCALE.z * scale;

        top.y *= DEFAULT_SCALE.y;

        // Make handles
        SphereHandle sbubbleFrontUpperRight = new SphereHandle(
                new Mat4().setTranslation_(new Vec3(upper)),
                FRONT_UPPER_RIGHT);

        if (useUpperSphereHandles) {
            SphereHandle sbubbleFrontUpperLeft = new SphereHandle(
                    new Mat4().setTranslation_(new Vec3(lower.x, upper.y, upper.z)),
                    FRONT_UPPER_LEFT);
            SphereHandle sbubbleBackUpperLeft = new SphereHandle(
                    new Mat4().setTranslation_(new Vec3(lower.x, upper.y, lower.z)),
                    BACK_UPPER_LEFT);
            SphereHandle sbubbleBackUpperRight = new SphereHandle(
                    new Mat4().setTranslation_(new Vec3(upper.x, upper.y, lower.z)),
                    BACK_UPPER_RIGHT);
            root.addChild(sbubbleFrontUpperLeft.bg);
            // The front upper right handle's node is attached to the scene only when upper handles
            // are enabled. It is still registered in both collections below, so getUpper and the
            // constraint checks in setCoordinate always find it.
            root.addChild(sbubbleFrontUpperRight.bg);
            root.addChild(sbubbleBackUpperLeft.bg);
            root.addChild(sbubbleBackUpperRight.bg);

            sphereHandles.add(sbubbleFrontUpperLeft);
            handles.put(sbubbleFrontUpperLeft.idx, sbubbleFrontUpperLeft);
            sphereHandles.add(sbubbleBackUpperLeft);
            handles.put(sbubbleBackUpperLeft.idx, sbubbleBackUpperLeft);
            sphereHandles.add(sbubbleBackUpperRight);
            handles.put(sbubbleBackUpperRight.idx, sbubbleBackUpperRight);
        }

        // Make handles
        SphereHandle sbubbleFrontLowerLeft = new SphereHandle(
                new Mat4().setTranslation_(new Vec3(lower.x, lower.y, upper.z)),
                FRONT_LOWER_LEFT);
        SphereHandle sbubbleFrontLowerRight = new SphereHandle(
                new Mat4().setTranslation_(new Vec3(upper.x, lower.y, upper.z)),
                FRONT_LOWER_RIGHT);
        SphereHandle sbubbleBackLowerLeft = new SphereHandle(
                new Mat4().setTranslation_(new Vec3(lower)),
                BACK_LOWER_LEFT);
        SphereHandle sbubbleBackLowerRight = new SphereHandle(
                new Mat4().setTranslation_(new Vec3(upper.x, lower.y, lower.z)),
                BACK_LOWER_RIGHT);

        // The top handle is placed at the centre of the upper face of the bounds.
        SphereHandle topS = new SphereHandle(new Mat4().setTranslation_(top), TOP);

        root.addChild(sbubbleFrontLowerLeft.bg);
        root.addChild(sbubbleFrontLowerRight.bg);
        root.addChild(sbubbleBackLowerLeft.bg);
        root.addChild(sbubbleBackLowerRight.bg);
        root.addChild(topS.bg);

        // Fill map
        sphereHandles.add(sbubbleFrontUpperRight);
        handles.put(sbubbleFrontUpperRight.idx, sbubbleFrontUpperRight);

        sphereHandles.add(sbubbleFrontLowerLeft);
        handles.put(sbubbleFrontLowerLeft.idx, sbubbleFrontLowerLeft);

        sphereHandles.add(sbubbleFrontLowerRight);
        handles.put(sbubbleFrontLowerRight.idx, sbubbleFrontLowerRight);

        sphereHandles.add(sbubbleBackLowerLeft);
        handles.put(sbubbleBackLowerLeft.idx, sbubbleBackLowerLeft);

        sphereHandles.add(sbubbleBackLowerRight);
        handles.put(sbubbleBackLowerRight.idx, sbubbleBackLowerRight);

        sphereHandles.add(topS);
        handles.put(topS.idx, topS);

    }

    /**
     * From editor interface, is the handle part of this object
     * <p>
     *
     * @param selectable the object to query
     * @return corresponding handle, otherwise null
     */
    @Override
    public ObjectHandle getObjectHandle(Node selectable) {
        // Returns the first handle whose transform group contains the picked node, or null if the
        // node belongs to none.
        for (SphereHandle c : sphereHandles) {
            if (hasChild(c.tg, selectable)) {
                return c;
            }
        }
        return null;
    }

    /**
     * From editor interface, return a list of all handles in this editor
     * <p>
     *
     * @return children of this editor, empty list if none
     */
    @Override
    public List<ObjectHandle> getObjectHandles() {
        // A new list is returned, so callers can change it without affecting this editor.
        return new ArrayList<>(sphereHandles);
    }

    /**
     * Sets the coordinate of a specific index.
     * Disallows moving a coordinate in an invalid direction.
     * <p>
     *
     * @param index handle index
     * @param value translation to apply
     * @return true if the coordinate value is set. False if denied, for example
     * <p>
     * if the move would push a handle past the opposite side of the volume.
     */
    public boolean setCoordinate(int index, Vec3 value) {

        // Save old transform
        SphereHandle c0 = handles.get(BACK_LOWER_LEFT);
        // Every transform is read before any is written, so each case computes all new positions
        // from the state at the start of the call.
        Mat4 avb0 = SGUtils.getTransform(c0.tg);

        SphereHandle c1 = handles.get(FRONT_LOWER_LEFT);
        Mat4 avb1 = SGUtils.getTransform(c1.tg);

        SphereHandle c2 = handles.get(FRONT_LOWER_RIGHT);
        Mat4 avb2 = SGUtils.getTransform(c2.tg);

        SphereHandle c3 = handles.get(BACK_LOWER_RIGHT);
        Mat4 avb3 = SGUtils.getTransform(c3.tg);

        // Upper spheres can be disabled, check for null pointers
        SphereHandle c4 = handles.get(BACK_UPPER_LEFT);
        // Only handles 4, 5 and 7 can be absent. Lower handles, front upper right and top are
        // always created by buildSphereEditors.
        Mat4 avb4 = c4 != null ? SGUtils.getTransform(c4.tg) : null;

        SphereHandle c5 = handles.get(FRONT_UPPER_LEFT);
        Mat4 avb5 = c5 != null ? SGUtils.getTransform(c5.tg) : null;

        SphereHandle c6 = handles.get(FRONT_UPPER_RIGHT);
        Mat4 avb6 = SGUtils.getTransform(c6.tg);

        SphereHandle c7 = handles.get(BACK_UPPER_RIGHT);
        Mat4 avb7 = c7 != null ? SGUtils.getTransform(c7.tg) : null;

        // Top
        SphereHandle ct = handles.get(TOP);
        Mat4 avb8 = SGUtils.getTransform(ct.tg);

        // Get some coordinates to use constraint
        Vec3 tavb0 = avb0.getTranslation();
        Vec3 tavb6 = avb6.getTranslation();
        // The opposite corner for all constraint checks is the front upper right position, with
        // its height taken from the top handle. Together with tavb0 these two points act as the
        // minimum and maximum corners of the box.
        tavb6.y = avb8.getTranslation().y;

        // TODO: make a utility for constraint checking.
        switch (index) {
            // Handle back lower left
            case BACK_LOWER_LEFT:
                // Candidate position of the moved handle.
                Vec3 nV = avb0.getTranslation().add_(new Vec3(value).scale(1, 1, 1));

                // Clip movements
                if (nV.z >= tavb6.z) {
                    // Every check returns before any transform is written, so a refused move
                    // leaves all handles exactly where they were.
                    return false;
                }
                if (nV.x >= tavb6.x) {
                    return false;
                }
                // Lower handles never move in y, but the y component of the drag is still part of
                // the candidate and can cause a refusal.
                if (nV.y >= tavb6.y) {
                    return false;
                }

                // Apply translation
                c1.tg.setTransform(avb1.translate(new Vec3(value).scale(1, 0, 0))); // X direction

                c3.tg.setTransform(avb3.translate(new Vec3(value).scale(0, 0, 1))); // Z direction

                c6.tg.setTransform(avb6.translate(new Vec3(value).scale(0, 0, 0))); // unchanged
                c0.tg.setTransform(avb0.translate(new Vec3(value).scale(1, 0, 1))); //  X, Z direction
                // The top handle sits at the centre of the upper face, so moving one side by d
                // moves the centre by d/2. For example, x spanning 0..4 has its centre at 2;
                // dragging the left side by -2 gives -2..4 with its centre at 1.
                ct.tg.setTransform(avb8.translate(new Vec3(value).scale(0.5f, 0, 0.5f))); // half of X, Z
                if (c4 != null && avb4 != null) { 
                    c4.tg.setTransform(avb4.translate(new Vec3(value).scale(1, 0, 1))); // X, Z direction
                }
                if (c7 != null && avb7 != null) {
                    c7.tg.setTransform(avb7.translate(new Vec3(value).scale(0, 0, 1)));
                }
                if (c5 != null && avb5 != null) { // upper front left
                    c5.tg.setTransform(avb5.translate(new Vec3(value).scale(1, 0, 0))); // X direction
                }
                break;

            // Handle front lower left
            case FRONT_LOWER_LEFT:
                // Candidate position of the moved handle.
                nV = avb1.getTranslation().add_(new Vec3(value).scale(1, 1, 1));

                if (nV.z <= tavb0.z) {
                    return false;
                }
                if (nV.x >= tavb6.x) {
                    return false;
                }
                if (nV.y >= tavb6.y) {
                    return false;
                }

                // Apply translation
                c0.tg.setTransform(avb0.translate(new Vec3(value).scale(1, 0, 0))); // X direction

                // FRONT
                c6.tg.setTransform(avb6.translate(new Vec3(value).scale(0, 0, 1))); // Z  direction
                c2.tg.setTransform(avb2.translate(new Vec3(value).scale(0, 0, 1))); // Z  direction
                c1.tg.setTransform(avb1.translate(new Vec3(value).scale(1, 0, 1))); //  X, Z direction
                ct.tg.setTransform(avb8.translate(new Vec3(value).scale(0.5f, 0, 0.5f))); // half of X, Z
                if (c4 != null && avb4 != null) {
                    c4.tg.setTransform(avb4.translate(new Vec3(value).scale(1, 0, 0))); // upper back left, x dir
                }
                if (c7 != null && avb7 != null) {
                    c7.tg.setTransform(avb7.translate(new Vec3(value).scale(0, 0, 0))); // upper back right, unchanged
                }
                if (c5 != null && avb5 != null) {
                    c5.tg.setTransform(avb5.translate(new Vec3(value).scale(1, 0, 1))); // upper front left, x and z dir
                }
                break;

            // Handle front lower right
            case FRONT_LOWER_RIGHT:
                nV = avb2.getTranslation().add_(new Vec3(value).scale(1, 1, 1));  // Candidate position of the moved handle.

                if (nV.z <= tavb0.z) {
                    return false;
                }
                if (nV.x <= tavb0.x) {
                    return false;
                }
                if (nV.y >= tavb6.y) {
                    return false;
                }

                // Apply translation
                c3.tg.setTransform(avb3.translate(new Vec3(value).scale(1, 0, 0))); // X direction

                // FRONT
                c6.tg.setTransform(avb6.translate(new Vec3(value).scale(1, 0, 1))); // X, Z  direction

                c1.tg.setTransform(avb1.translate(new Vec3(value).scale(0, 0, 1))); // Z  direction

                c2.tg.setTransform(avb2.translate(new Vec3(value).scale(1, 0, 1))); //  X, Z direction

                ct.tg.setTransform(avb8.translate(new Vec3(value).scale(0.5f, 0, 0.5f))); // half of X, Z

                if (c4 != null && avb4 != null) {
                    c4.tg.setTransform(avb4.translate(new Vec3(value).scale(0, 0, 0))); // upper back left, unchanged
                }
                if (c7 != null && avb7 != null) {
                    c7.tg.setTransform(avb7.translate(new Vec3(value).scale(1, 0, 0))); // upper back right, x dir
                }
                if (c5 != null && avb5 != null) {
                    c5.tg.setTransform(avb5.translate(new Vec3(value).scale(0, 0, 1))); // upper front left, z dir
                }
                break;

            // Handle back lower right
            case BACK_LOWER_RIGHT:

                nV = avb3.getTranslation().add_(new Vec3(value).scale(1, 1, 1));  // Candidate position of the moved handle.

                if (nV.z >= tavb6.z) {
                    return false;
                }
                if (nV.x <= tavb0.x) {
                    return false;
                }
                if (nV.y >= tavb6.y) {
                    return false;
                }

                // Apply translation
                c2.tg.setTransform(avb2.translate(new Vec3(value).scale(1, 0, 0))); // X direction

                // FRONT
                c6.tg.setTransform(avb6.translate(new Vec3(value).scale(1, 0, 0))); // X direction

                c0.tg.setTransform(avb0.translate(new Vec3(value).scale(0, 0, 1))); // Z direction

                c3.tg.setTransform(avb3.translate(new Vec3(value).scale(1, 0, 1))); //  X, Z direction

                ct.tg.setTransform(avb8.translate(new Vec3(value).scale(0.5f, 0, 0.5f))); // half of X, Z

                if (c4 != null && avb4 != null) {
                    c4.tg.setTransform(avb4.translate(new Vec3(value).scale(0, 0, 1))); // upper back left, z dir
                }
                if (c7 != null && avb7 != null) {
                    c7.tg.setTransform(avb7.translate(new Vec3(value).scale(1, 0, 1))); // upper back right, x and z dir
                }
                if (c5 != null && avb5 != null) {
                    c5.tg.setTransform(avb5.translate(new Vec3(value).scale(0, 0, 0))); // upper front left, unchanged
                }
                break;

            // Handle upper back left
            case BACK_UPPER_LEFT:
                // When upper handles are disabled this index has no handle. The switch falls
                // through to the outline refresh and reports success.
                if (c4 == null || avb4 == null) {
                    break;    // not set (skip, to prevent null pointer exceptions)
                }

                nV = avb4.getTranslation().add_(new Vec3(value).scale(1, 1, 1));  // Candidate position of the moved handle.

                if (nV.z >= tavb6.z) {
                    return false;
                }
                if (nV.x >= tavb6.x) {
                    return false;
                }
                if (nV.y <= tavb0.y) {
                    return false;
                }

                // Apply translation
                // BACK
                c3.tg.setTransform(avb3.translate(new Vec3(value).scale(0, 0, 1))); // Z direction

                // Front
                c1.tg.setTransform(avb1.translate(new Vec3(value).scale(1, 0, 0))); // X direction

                c0.tg.setTransform(avb0.translate(new Vec3(value).scale(1, 0, 1))); // X, Z direction

                // Dragging an upper corner moves every upper handle and the top handle in y, while
                // the lower layer keeps its height.
                c6.tg.setTransform(avb6.translate(new Vec3(value).scale(0, 1, 0))); // Y direction

                // 4
                c4.tg.setTransform(avb4.translate(new Vec3(value).scale(1, 1, 1))); // all directions

                // 8
                ct.tg.setTransform(avb8.translate(new Vec3(value).scale(0.5f, 1f, 0.5f)));

                if (c7 != null && avb7 != null) {
                    c7.tg.setTransform(avb7.translate(new Vec3(value).scale(0, 1, 1))); // upper back right, y and z direction
                }
                if (c5 != null && avb5 != null) { // upper front left
                    c5.tg.setTransform(avb5.translate(new Vec3(value).scale(1, 1, 0)));
                }
                break;

            // Handle upper front left
            case FRONT_UPPER_LEFT:
                if (c5 == null || avb5 == null) {
                    break;    // not set (skip, to prevent null pointer exceptions)
                }

                nV = avb5.getTranslation().add_(new Vec3(value).scale(1, 1, 1));  // Candidate position of the moved handle.

                if (nV.z <= tavb0.z) {
                    return false;
                }
                if (nV.x >= tavb6.x) {
                    return false;
                }
                if (nV.y <= tavb0.y) {
                    return false;
                }

                // Apply translation
                //C1
                c1.tg.setTransform(avb1.translate(new Vec3(value).scale(1, 0, 1))); // X, Z direction

                //C0
                c0.tg.setTransform(avb0.translate(new Vec3(value).scale(1, 0, 0))); // X direction

                // c2 lower front right
                c2.tg.setTransform(avb2.translate(new Vec3(value).scale(0, 0, 1))); // Z direction

                c6.tg.setTransform(avb6.translate(new Vec3(value).scale(0, 1, 1))); // y, z dir

                //c5
                c5.tg.setTransform(avb5.translate(new Vec3(value).scale(1, 1, 1))); // all directions

                ct.tg.setTransform(avb8.translate(new Vec3(value).scale(0.5f, 1f, 0.5f)));

                if (c7 != null && avb7 != null) {
                    c7.tg.setTransform(avb7.translate(new Vec3(value).scale(0, 1, 0))); // upper back right, y
                }
                if (c4 != null && avb4 != null) { // upper back left
                    c4.tg.setTransform(avb4.translate(new Vec3(value).scale(1, 1, 0))); // x and y direction
                }
                break;

            // Handle upper front right
            case FRONT_UPPER_RIGHT:
                if (avb6 == null) {
                    break;    // not set (skip, to prevent null pointer exceptions)
                }

                nV = avb6.getTranslation().add_(new Vec3(value).scale(1, 1, 1));  // Candidate position of the moved handle.

                if (nV.z <= tavb0.z) {
                    return false;
                }
                if (nV.x <= tavb0.x) {
                    return false;
                }
                if (nV.y <= tavb0.y) {
                    return false;
                }

                // Apply translation
                c2.tg.setTransform(avb2.translate(new Vec3(value).scale(1, 0, 1))); // X, Z direction
                c3.tg.setTransform(avb3.translate(new Vec3(value).scale(1, 0, 0))); // X direction
                c1.tg.setTransform(avb1.translate(new Vec3(value).scale(0, 0, 1))); // Z direction

                c6.tg.setTransform(avb6.translate(new Vec3(value).scale(1, 1, 1))); // upper front right

                ct.tg.setTransform(avb8.translate(new Vec3(value).scale(0.5f, 1f, 0.5f)));

                if (c5 != null && avb5 != null) {
                    c5.tg.setTransform(avb5.translate(new Vec3(value).scale(0, 1, 1))); // upper front left, y and z
                }
                if (c4 != null && avb4 != null) {
                    c4.tg.setTransform(avb4.translate(new Vec3(value).scale(0, 1, 0))); // upper back left
                }
                if (c7 != null && avb7 != null) {
                    c7.tg.setTransform(avb7.translate(new Vec3(value).scale(1, 1, 0))); // upper back right
                }

                break;

            // Handle upper back right
            case BACK_UPPER_RIGHT:
                if (c7 == null || avb7 == null) {
                    break;    // not set (skip, to prevent null pointer exceptions)
                }

                nV = avb7.getTranslation().add_(new Vec3(value).scale(1, 1, 1));  // Candidate position of the moved handle.

                if (nV.z >= tavb6.z) {
                    return false;
                }
                if (nV.x <= tavb0.x) {
                    return false;
                }
                if (nV.y <= tavb0.y) {
                    return false;
                }

                // Apply translation
                c3.tg.setTransform(avb3.translate(new Vec3(value).scale(1, 0, 1))); // X, Z direction

                c2.tg.setTransform(avb2.translate(new Vec3(value).scale(1, 0, 0))); // X direction

                // 7
                c7.tg.setTransform(avb7.translate(new Vec3(value).scale(1, 1, 1))); // all directions

                // 6
                c6.tg.setTransform(avb6.translate(new Vec3(value).scale(1, 1, 0))); // x, y dir

                // 0
                c0.tg.setTransform(avb0.translate(new Vec3(value).scale(0, 0, 1))); // z dir

                ct.tg.setTransform(avb8.translate(new Vec3(value).scale(0.5f, 1f, 0.5f)));

                if (c5 != null && avb5 != null) {
                    c5.tg.setTransform(avb5.translate(new Vec3(value).scale(0, 1, 0))); // upper front left, y
                }
                if (c4 != null && avb4 != null) {
                    c4.tg.setTransform(avb4.translate(new Vec3(value).scale(0, 1, 1))); // upper back left, y and z dir
                }
                break;

            // Handle TOP
            case TOP:
                // The top handle moves in y only. The x and z parts of the drag are dropped before
                // the check and before anything is applied.
                value.scale(0, 1, 0);
                Vec3 topTranslation = avb8.getTranslation();
                nV = topTranslation.add_(value);

                // Only the y coordinate can be set.
                if (nV.y <= tavb0.y) {
                    return false;
                }

                c6.tg.setTransform(avb6.translate(new Vec3(value).scale(0, 1, 0)));

                ct.tg.setTransform(avb8.translate(new Vec3(value).scale(0, 1, 0)));

                if (c7 != null && avb7 != null) {
                    c7.tg.setTransform(avb7.translate(new Vec3(value).scale(0, 1, 0)));
                }
                if (c4 != null && avb4 != null) {
                    c4.tg.setTransform(avb4.translate(new Vec3(value).scale(0, 1, 0)));
                }
                if (c5 != null && avb5 != null) {
                    c5.tg.setTransform(avb5.translate(new Vec3(value).scale(0, 1, 0))); // y direction
                }
                break;
            // Unknown indices are only logged. The outline is still refreshed and true is
            // returned.
            default:
                log.log(Level.FINE, "Ignored, attempting to set unused coordinate: {0}", index);
                break;
        }
        // The outline is rebuilt from the back lower left and front upper right handles, which
        // hold the minimum and maximum corners.
        bboxVisualisation.update(new BBox(
                SGUtils.getTransform(getLower().getTransformGroup()).getTranslation(),
                SGUtils.getTransform(getUpper().getTransformGroup()).getTranslation()));

        return true;
    }

    @Override
    public ObjectHandle getLower() {
        // Index 0 is BACK_LOWER_LEFT, the minimum corner.
        return handles.get(0);
    }

    @Override
    public ObjectHandle getUpper() {
        // Index 6 is FRONT_UPPER_RIGHT, the maximum corner. It is registered even when upper
        // handles are disabled.
        return handles.get(6);
    }

    @Override
    public boolean setObjectHandleMoved(ObjectHandle handle, Vec3 value) {

        // Apply the inverted world transform of the handle to the input.
        Mat4 invWorldTransWtihoutOffset = SGUtils.getWorldTransform(handle.getTransformGroup());
        invWorldTransWtihoutOffset.invert(); // Using the inverted world transform.
        invWorldTransWtihoutOffset.transformAsPoint(value); // Input is a translation

        return setCoordinate(handle.getIndex(), value);
    }

    @Override
    public void cleanUp() {
        // Nothing to clean up
    }

    /**
     * True if node e is a descendant of c.
     * <p>
     *
     * @param c the parent to compare against.
     * @param e the node to look for below c.
     * @return true if e is a descendant of c. False otherwise.
     */
    static boolean hasChild(Node c, Node e) {

        // Picking uses this to match a picked node to the handle whose group contains it.
        return SGUtils.isDescendant(c, e);
    }
}
