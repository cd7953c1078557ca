/*
 * Drags every selected object so it follows the mouse's picked surface point. On the first
 * left-button edit of a drag, it computes a compensation offset for each selected object between
 * the picked point and that object's origin. Each call then builds a transform at the picked point
 * aligned to the surface normal, applies the offset, snaps it to the grid and writes it back as
 * the object's local transform. Picks that land on objects in the ignore list are refiltered.
 * Through EditorDataExchange, the compensation map and ignore list can be copied out or replaced.
 * cleanUp clears this per-drag state.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.ObjectPicker;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.input.SelectionFilter;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapObjectsHandler;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGrid;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Vector3d;

public class DragEditor implements SelectionEditor, EditorDataExchange {

    private final SceneModel sceneModel;
    /**
     * For each object, the vector from the picked point back to its origin in its local frame;
     * computed once per drag and cleared by cleanUp.
     */
    private final HashMap<TransformObject, Vec3> compensationMap = new HashMap<>();
    private final List<TransformObject> ignoreList = new ArrayList<>();
    /**
     * Previous picked point, used to report whether the drag actually moved.
     */
    private Vector3d startPickPoint = null;

    public DragEditor(SceneModel sceneModel) {
        this.sceneModel = sceneModel;
    }

    @Override
    public boolean edit(Selection selection, TransformObject selectedObject) {

        if (isInputValid(selection, selectedObject)) {
            boolean result = false;
            // If the picked object is ignored, filter the Selection to exclude ignored objects.
            if (ignoreList.contains(selection.selectedObject)) {
                selection = SelectionFilter.filter(selection, (pickResult) -> {
                    return !ignoreList.contains(pickResult.selectedObject);
                });
            }

            if (SwingUtilities.isLeftMouseButton(selection.mouseEvent)) {
                // Compensation is computed only while the map is empty, so a map filled by
                // setCompensationMap is used as given.
                if (compensationMap.isEmpty()) {
                    calculatePositionCompensations(selection, compensationMap, sceneModel);
                }

                Vec3 pickedPoint = new Vec3(selection.pickedPoint);
                Vec3 normal = new Vec3(selection.normal);

                // loop over all selected objects
                for (TransformObject transformObject : sceneModel.getSelection()) {
                    translateObject(selection, pickedPoint, normal, transformObject);
                }

                // Reports a change on the first left-button call of a drag, or whenever the picked
                // point differs exactly from the previous one.
                result = (startPickPoint == null || !startPickPoint.equals(selection.pickedPoint));
                startPickPoint = selection.pickedPoint;
            }

            if (result) {
                // Indirect snap references are refreshed only when the point changed.
                SnapObjectsHandler.updateIndirectSnapReferences(sceneModel.getSelection().getSelection(), sceneModel);
            }

            return result;
        }

        return false;
    }

    private boolean isInputValid(Selection selection, TransformObject selectedObject) {
        if (selectedObject != null && selection != null && selection.selectedObject != null) {
            if (selectedObject.isPositionLocked()) {
                return false;
            }

            // Rejects a pick whose hit object is itself one of the currently selected objects.
            if (shouldWeApplyJ3DNotPickableBugWorkaround(sceneModel.getSelection(), selection)) {
                return false;
            }

            return true;
        }

        return false;
    }

    private boolean shouldWeApplyJ3DNotPickableBugWorkaround(Iterable<TransformObject> selection, Selection selection2) {
        for (TransformObject transformObject : selection) {
            if (selection2.selectedObject.equals(transformObject)) {
                return true;
            }
        }

        return false;
    }

    public static void calculatePositionCompensations(Selection mouseSelection, HashMap<TransformObject, Vec3> compensationMap, SceneModel sceneModel) {
        Vec3 pickedPoint = new Vec3(mouseSelection.pickedPoint);

        // When we drag with mouse 3D point does not align (on x z axis) cursor point -> that is because offset between selection point and model origin.
        // We adjust drag point by calculating vector between original point and model origin.
        // This adjustment should not be applied when there are more than one object is selected and we drag by background handler
        boolean applyAdjustForSingleSelectedModel = sceneModel.getSelection().size() == 1 && sceneModel.getSelection().getSelectedObject() != null &&
                !(sceneModel.getSelection().getSelectedObject().getType().equals(TransformObject.ObjectType.GROUP) ||
                        sceneModel.getSelection().getSelectedObject().getType().equals(TransformObject.ObjectType.WALL_GROUP));
        // With exactly one selected object that is neither a GROUP nor a WALL_GROUP, the offset
        // uses the point where the pick hits that object; otherwise the topmost hit is used.
        if (applyAdjustForSingleSelectedModel) {
            pickedPoint.set(ObjectPicker.filterSelectionToNode(mouseSelection, sceneModel.getSelection().getSelectedObject().getRoot()).pickedPoint);
        }

        calcOffset(pickedPoint, sceneModel.getSelection().getSelection(), compensationMap);
    }

    public static void calcOffset(Vec3 pickedPoint, List<TransformObject> transformObjects, HashMap<TransformObject, Vec3> compensationMap) {
        Vec3 compensation;
        for (TransformObject transformObject : transformObjects) {
            compensation = new Vec3(pickedPoint);
            // Maps the picked point into the object's local frame and negates it. For an unrotated
            // object at world (5,0,0) and a pick at (6,0,2), local is (1,0,2) and the compensation
            // is (-1,0,-2).
            transformObject.getTransform().getWorldTransform().invert_().transformAsPoint(compensation).negate_();

            // The vertical part is dropped when the object has a parent that is not itself moving.
            if (transformObject.getParentTransformObject() != null && !transformObject.getParentTransformObject().isMoving()) {
                compensation.y = 0;
            }

            compensationMap.put(transformObject, compensation);
        }
    }

    private void translateObject(Selection mouseSelection, Vec3 pickedPoint, Vec3 normal, TransformObject transformObject) {
        // all nodes has transformation except wall
        if (!transformObject.isPositionLocked() && !transformObject.getType().equals(TransformObject.ObjectType.WALL)) {
            Mat4 pickTransform = Mat4.fromBottomHeavyPreserveYRot(pickedPoint, normal, transformObject.getTransform().getWorldTransform());

            Mat4 calc = transformObject.getTransform().getLocalToWorldTransform().invert_();
            calc.mul(pickTransform);
            // Multiplying back by the same localToWorld below cancels this inverse, so result is
            // the pick transform followed by the compensation translation.
            calc.translate(compensationMap.get(transformObject));

            Mat4 worldToLocal = transformObject.getTransform().getLocalToWorldTransform();
            Mat4 result = new Mat4(worldToLocal).mul_(calc);

            // Snapping works on the world-space result, with the hit object passed for reference.
            SnapToGrid.snap(transformObject, result, mouseSelection.selectedObject, sceneModel);

            // Converts the world result back to a local transform relative to the object's parent
            // chain before storing it.
            Mat4 localMove = worldToLocal.invert_().mul_(result);
            transformObject.getTransform().transform.forceSet(localMove);
        }
    }

    @Override
    public void cleanUp() {
        // Emptying the map makes the next drag recompute compensations.
        compensationMap.clear();
        ignoreList.clear();
        startPickPoint = null;
    }

    @Override
    public HashMap<TransformObject, Vec3> getCompensationMap() {
        return new HashMap<>(compensationMap);
    }

    @Override
    public void setCompensationMap(HashMap<TransformObject, Vec3> compensationMap) {
        // Replaces the contents; a non-empty map stops edit from recomputing offsets.
        this.compensationMap.clear();
        this.compensationMap.putAll(compensationMap);
    }

    @Override
    public List<TransformObject> getIgnoreList() {
        return new ArrayList<>(ignoreList);
    }

    @Override
    public void setIgnoreList(List<TransformObject> ignoreList) {
        this.ignoreList.clear();
        this.ignoreList.addAll(ignoreList);
    }
}
