/*
 * Rotates the edit object about its vertical axis from horizontal mouse movement and carries the
 * rest of the selection along, either turning each object in place or swinging it around the edit
 * object as a pivot. The first edit of a drag computes per-object pivot offsets with calcOffset
 * and captures the starting rotation. Each later call adds a small yaw step to the accumulated
 * rotation and passes it to the static rotate, which applies snapping to every affected object.
 * Touched objects are gathered for snap-reference updates and, in cleanUp, are snapped to the
 * configured interval when grid snapping is off.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.PickQuad;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapObjectsHandler;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapRotations;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Tuple3f;

public class RotateEditor implements SelectionEditor {

    private static final Logger log = Logger.getLogger(RotateEditor.class.getName());

    private final SceneModel sceneModel;
    /**
     * Accumulated rotation for the current drag; null until the first edit, and it stays set after
     * cleanUp.
     */
    private Transform3D rotation = null;
    private Transform3D prevTransform = null;
    private final HashMap<TransformObject, Mat4> compensationMap = new HashMap<>();
    /**
     * Read once in the constructor, so later changes to the scene model's pivot setting do not
     * reach this editor.
     */
    private boolean pivotRotate = true;
    /**
     * Objects changed during the current drag, without duplicates; cleared in cleanUp.
     */
    private List<TransformObject> touchedObjects = new ArrayList<>();
    private boolean touchedEdited = false;
    private final PickQuad pickQuad;
    private double snapRotationInterval = 1.0;

    public RotateEditor(SceneModel sceneModel, BranchGroup bg) {
        this.sceneModel = sceneModel;

        pivotRotate = sceneModel.isPivotRotation();

        pickQuad = new PickQuad(100f, 1);
        
        bg.addChild(pickQuad.getRoot());

    }

    private void registerTouchedObject(TransformObject to) {
        // The contains check keeps each object in the list once, even though rotate reports the
        // same objects on every call.
        if (!touchedObjects.contains(to)) {
            touchedObjects.add(to);
        }
    }

    public void setDefaultSnapAngle(double snapRotationInterval) {
        this.snapRotationInterval = snapRotationInterval;
    }
    
    @Override
    public boolean edit(Selection selection, TransformObject editObject) {
        if (selection == null || editObject == null) {
            return false;
        }

        boolean hasChanged = false;

        // Offsets are computed only once per drag; cleanUp clears them so the next drag recomputes
        // them.
        if (compensationMap.isEmpty()) {
            calcOffset(editObject, sceneModel.getSelection(), compensationMap);
        }

        // Walls are rotated even when their rotation is locked.
        if (!(editObject.isRotationLocked()) || editObject.getType().equals(TransformObject.ObjectType.WALL)) {

            if (rotation == null) {
                rotation = new Transform3D();
                prevTransform = editObject.getTransform().rotationTransform.get();
                rotation.set(editObject.getComponent(TransformComponent.class).rotationTransform.get());

                pickQuad.setTransform(editObject.getTransform().getWorldTransform());
            }

            // Each unit of horizontal mouse movement adds 0.01 to the yaw angle, so dx = 50 adds
            // 0.5.
            Mat4 m = new Mat4().rotateEuler(0, selection.dx * 0.01f, 0);

            rotation.mul(m);

            Mat4 rotationMat4 = new Mat4(rotation);

            rotate(rotationMat4, m, editObject, sceneModel.getSelection().getSelection(), compensationMap, pivotRotate, sceneModel.isSnapToGrid()).forEach(this::registerTouchedObject);

            // Compares against the rotation captured at the start of the drag, so this is true
            // whenever the object's rotation differs from where it started, not just from the
            // previous call.
            hasChanged = !prevTransform.equals(rotationMat4);

            touchedEdited = hasChanged;

        }

        if (hasChanged) {
            SnapObjectsHandler.updateIndirectSnapReferences(touchedObjects, sceneModel);
        }

        return hasChanged;

    }

    /**
     * Snaps the new absolute rotation, applies it to the edit object, then updates every other
     * selected object that is not rotation-locked and not a wall. It returns all objects it
     * changed, edit object first.
     */
    public static List<TransformObject> rotate(Mat4 rotation, Mat4 deltaRotation, TransformObject editObject, List<TransformObject> selectedObjects, HashMap<TransformObject, Mat4> compensationMap, boolean pivotRotate, boolean snapToGrid) {

        List<TransformObject> touchedObjects = new ArrayList<>();
        Vec3 prevRot = rotation.getEuler();
        SnapRotations.snapRotation(rotation, editObject, snapToGrid);
        
        // prevRot now holds how much snapping changed the angles.
        prevRot.sub_(rotation.getEuler());
        
        // The step others receive is the requested step minus the snap correction: a requested yaw
        // step of 0.1 with snapping that moves the yaw from 1.05 back to 1.0 gives a correction of
        // 0.05 and an effective step of 0.05.
        Vec3 realDeltaRot = deltaRotation.getEuler().sub_(prevRot);

        //Set master tranform to the new rotation
        editObject.getTransform().rotationTransform.set(rotation);
        touchedObjects.add(editObject);

        Mat4 rotateTransform = editObject.getTransform().getWorldRotationTransform();
        Mat4 invDeltaRot = new Mat4(rotation).invert_();

        // Apply transforms on similar selected objects
        for (TransformObject to : selectedObjects) {

            if (to == editObject || to.isRotationLocked() || to.getType().equals(TransformObject.ObjectType.WALL)) {
                continue;
            }

            // Without pivot rotation each follower simply takes the edit object's absolute
            // rotation.
            if (!pivotRotate) {
                to.getTransform().rotationTransform.forceSet(rotation);
                touchedObjects.add(to);
            } else {

                // Objects with no stored offset get the identity matrix, which places them on the
                // pivot.
                Mat4 comp = compensationMap.containsKey(to) ? compensationMap.get(to) : new Mat4();

                Mat4 aimPlace = new Mat4(rotateTransform);

                // The stored offset is applied in the pivot's rotated frame, so the object swings
                // around the pivot as it turns.
                aimPlace.translate(comp.getTranslation());

                // Multiplying by the inverse of the absolute rotation keeps the orbit from also
                // changing the transform's orientation; the object's own rotation is adjusted
                // separately below.
                aimPlace.mul_(invDeltaRot);

                // Converts the world target into the object's local transform, as in the duplicate
                // placement.
                Mat4 diffTransform = to.getTransform().getLocalToWorldTransform().invert_().mul_(aimPlace);

                to.getTransform().transform.forceSet(diffTransform);

                Mat4 deltaRot = new Mat4(to.getTransform().rotationTransform.get());

                // The follower's own rotation gets the same effective step in Euler angles, then
                // is snapped on its own.
                deltaRot.setEuler(deltaRot.getEuler().add_(realDeltaRot));
                SnapRotations.snapRotation(deltaRot, to, snapToGrid);
                
                to.getTransform().rotationTransform.forceSet(deltaRot);
                touchedObjects.add(to);
            }
        }
        return touchedObjects;
    }

    /**
     * The pivot plane passes through the edit object's world rotation origin with its up vector as
     * normal. Each other object's position is projected onto this plane; a matrix with the pivot's
     * orientation and translation (pivot minus projection) is inverted, giving the object's offset
     * from the pivot expressed in the pivot's rotated frame. The edit object gets the identity.
     */
    public static void calcOffset(TransformObject editObject, Iterable<TransformObject> selectedObjects, HashMap<TransformObject, Mat4> compensationMap) {

        Mat4 rotateTransform = editObject.getTransform().getWorldRotationTransform();

        Plane rotationPlane = new Plane(rotateTransform.getTranslation(), rotateTransform.getUp());

        Mat4 position = Mat4.fromBottomHeavyPreserveYRot(rotationPlane.pos, rotationPlane.normal, rotateTransform);

        for (TransformObject to : selectedObjects) {
            if (to == editObject) {
                compensationMap.put(to, new Mat4());
                continue;
            }
            Tuple3f p = rotationPlane.projectPoint(to.getTransform().getWorldTransform().getTranslation());

            Vec3 offset = new Vec3(rotationPlane.pos).sub_(p);

            Mat4 m = new Mat4(position).setTranslation_(offset);

            m.invert_();

            compensationMap.put(to, m);
        }
    }

    @Override
    public void cleanUp() {

        // With grid snapping on, rotate already snapped every step, so this final snap to the
        // configured interval runs only when grid snapping is off and the last edit changed the
        // rotation.
        if (touchedEdited && !sceneModel.isSnapToGrid()) {
            log.log(Level.FINE, "Snap rotation of all touched objects to nearest 5 degrees");
            for (TransformObject to : touchedObjects) {
                log.log(Level.FINE, "Snapping rotation of {0}", to);
                Transform3D t3d = to.getTransform().rotationTransform.get();
                SnapRotations.snapRotation(t3d, snapRotationInterval);
                to.getTransform().rotationTransform.forceSet(t3d);
            }
        }
        touchedEdited = false;
        touchedObjects.clear();
        compensationMap.clear();

        removePickQuad();
    }
    
    private void removePickQuad() {
        // Detaches only when the quad is live or still has a parent.
        if (pickQuad.getRoot().isLive() || pickQuad.getRoot().getParent() != null) {
            pickQuad.getRoot().detach();
        }
    }

}
