/*
 * Duplicates the current selection once a drag has moved the picked point far enough from where it
 * started, then places the copies on the picked surface and selects them in place of the
 * originals. The caller invokes edit repeatedly during one drag: the first qualifying call records
 * the start point, fills the offset compensations through DragEditor and sets the distance
 * threshold from the edit object's footprint. Later calls compare the new picked point against
 * that start point. The compensation map and ignore list are shared with other editors through
 * EditorDataExchange, and cleanUp resets all state so the next drag can duplicate again.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.copypaste.CopyPasteManager;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.BoxVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

public class DuplicateEditor implements SelectionEditor, EditorDataExchange {

    /**
     * Upper bound on the drag distance; small objects get a smaller threshold from
     * calculateThreshold, so the threshold never exceeds this value.
     */
    private static final float MAX_THRESHOLD = 0.025f;
    private static final boolean DEBUG = false;
    private Vec3 startPoint = null;
    private float threshold = MAX_THRESHOLD;
    /**
     * Once set, the guard in edit returns false for the rest of the drag, so a single drag
     * produces at most one set of copies.
     */
    private boolean hasDuplicated = false;
    /**
     * Per-object position offsets keyed by object; entries move from an original to its copy in
     * duplicate so a follow-up drag uses the copy as the key.
     */
    private final HashMap<TransformObject, Vec3> compensationMap = new HashMap<>();
    private final List<TransformObject> ignoreList = new ArrayList<>();
    private final CopyPasteManager duplicateManager;
    private final SceneController sceneController;
    private final SceneModel sceneModel;
    private DistanceVisualisation line;
    private BoxVisualisation box;

    public DuplicateEditor(SceneController sceneController, SceneModel sceneModel) {
        this.sceneController = sceneController;
        this.sceneModel = sceneModel;
        duplicateManager = new CopyPasteManager(sceneController);
    }

    @Override
    public boolean edit(Selection selection, TransformObject editObject) {
        // Every reference must be present and the pick must carry an intersection point and
        // normal, since both are used to place the copies.
        if (editObject != null && selection != null && selection.selectedObject != null && selection.hasIntersectionInfo() && !hasDuplicated) {
            // A null start point marks the first call of a drag; it only initialises state and
            // returns false without duplicating.
            if (startPoint == null) {
                startPoint = new Vec3(selection.pickedPoint);
                // Compensations are computed only when none were handed over through
                // setCompensationMap.
                if (compensationMap.isEmpty()) {
                    DragEditor.calculatePositionCompensations(selection, compensationMap, sceneModel);
                }

                BBox bbox = editObject.getBoundingBox();

                // The threshold is 10% of the box's horizontal diagonal, capped at 0.025: a
                // footprint of 0.1 by 0.2 gives a diagonal of about 0.224 and a threshold of about
                // 0.0224, while a 3 by 4 footprint gives 0.5, capped to 0.025.
                threshold = Math.min(MAX_THRESHOLD, calculateThreshold(bbox));

                if (CREATEVersion.DEBUG) {
                    line = new DistanceVisualisation(new DistanceResult(), AddToSceneFactory.getSceneRoot());
                    line.setVisible(false);
                    line.showOnlyDistance(true);

                    BranchGroup g = SGUtils.createBranchGroup();
                    // Scaling the centre by (0, 1, 0) keeps only its vertical component for the
                    // translation.
                    TransformGroup tg = SGUtils.createTransformGroup(new Mat4().translate(bbox.getCenter().scale(new Vec3(0f, 1f, 0f))), new Node[]{g});

                    box = new BoxVisualisation(bbox, g);
                    AddToSceneFactory.getSceneRoot().addChild(SGUtils.wrapInBrancGroup(new Node[]{tg}));
                    box.setVisible(false);
                }
                return false;
            }
            Vec3 point = new Vec3(selection.pickedPoint);

            // Straight-line distance in 3D between the current and starting picked points decides
            // whether to duplicate.
            boolean go = point.distance(startPoint) > threshold;

            if (CREATEVersion.DEBUG) {
                line.setVisible(true);
                box.setVisible(true);
                line.setLocation(new Vec3[]{startPoint, point});
                box.setLocation(point);

                line.setStatus(go ? Rule.Status.GREEN : Rule.Status.RED);
                box.setStatus(go ? Rule.Status.GREEN : Rule.Status.RED);
            }
            if (go && !hasDuplicated) {
                hasDuplicated = true;

                duplicate(selection);
            }
            // True only on the call that performed the duplication, because later calls are
            // stopped by the guard above.
            return hasDuplicated;
        }
        return false;
    }

    private static float calculateThreshold(BBox bbox) {
        // Multiplying both corners by (1, 0, 1) drops their heights, so the distance is the
        // diagonal of the box's footprint.
        float dist = bbox.getLower().scale(new Vec3(1f, 0f, 1f)).distance(bbox.getUpper().scale(new Vec3(1f, 0f, 1f)));

        return dist * .1f;
    }

    private void duplicate(Selection selection) {

        // Takes the objects from the scene model's selection, not from the selection argument, and
        // keeps only those the editing policy allows to be copied; if none remain, nothing
        // happens.
        List<TransformObject> orig = sceneModel.getSelection().getSelection().parallelStream().filter(sceneModel.getEditingPolicy()::isCopyAllowed).collect(Collectors.toList());
        if (!orig.isEmpty()) {

            duplicateManager.copy(orig);
            List<TransformObject> duplicates = duplicateManager.paste(false);

            sceneModel.addDirtyObjects(duplicates);

            // Only the top-most parents among the copies are positioned below; nested copies are
            // not moved on their own.
            List<TransformObject> pruned = AddToSceneFactory.filterToTopParents(duplicates);

            pruned.forEach(o -> {
                o.setPositionLock(false);
                o.setRotationLock(false);
            });
            // The copy-to-original UUID map is fetched before reset is called.
            Map<String, String> duplicateMap = duplicateManager.getCopyToOriginalUuidMap();

            duplicateManager.reset();

            Vec3 p = new Vec3(selection.pickedPoint);
            Vec3 n = new Vec3(selection.normal);
            for (TransformObject objectToMove : pruned) {
                // Target world placement at the picked point, oriented by the surface normal while
                // keeping the object's own rotation about Y.
                Mat4 aimPlace = Mat4.fromBottomHeavyPreserveYRot(p, n, objectToMove.getTransform().getWorldTransform());

                // Inverting the local-to-world transform and multiplying by the target turns the
                // world placement into the object's local transform.
                Mat4 diffTransform = objectToMove.getTransform().getLocalToWorldTransform().invert_();

                diffTransform.mul(aimPlace);// diff  = world -> aimPlace  o  parent -> world
                // add offset compensations

                TransformObject origToClone = getOriginalTransformObject(objectToMove, duplicateMap, orig);

                if (compensationMap.containsKey(origToClone)) {
                    diffTransform.translate(compensationMap.get(origToClone));

                    // The offset is re-keyed from the original to its copy, so it follows the
                    // object that is now selected.
                    compensationMap.put(objectToMove, compensationMap.get(origToClone));
                    compensationMap.remove(origToClone);
                }

                objectToMove.getTransform().transform.forceSet(diffTransform);

            }

            boolean multiSelect = sceneModel.isMultiSelect();
            // Multi-select is switched on temporarily so each setObjectSelected adds to the
            // selection instead of replacing it, then the previous mode is restored.
            sceneController.setMultiSelect(true);
            pruned.forEach(sceneController::setObjectSelected);
            sceneController.setMultiSelect(multiSelect);

            orig.forEach(sceneController::setDeselectObject);

            // Both originals and copies go on the ignore list.
            ignoreList.addAll(orig);
            ignoreList.addAll(pruned);
        }
    }

    /**
     * Looks up the original by the UUID the copy was made from; if none of the copied originals
     * matches, the copy itself is returned, so the compensation lookup in duplicate falls back to
     * the copy as key.
     */
    private static TransformObject getOriginalTransformObject(final TransformObject clone, Map<String, String> duplicateMap, List<TransformObject> orig) {

        String originalUUID = duplicateMap.get(clone.getUUID());

        Optional<TransformObject> origToClone = orig.parallelStream().filter(o -> o.getUUID().equals(originalUUID)).findFirst();

        return origToClone.isPresent() ? origToClone.get() : clone;

    }

    @Override
    public void cleanUp() {
        if (line != null && CREATEVersion.DEBUG) {
            line.destroy();
        }
        if (box != null && CREATEVersion.DEBUG) {
            box.destroy();
        }

        startPoint = null;
        hasDuplicated = false;
        compensationMap.clear();
        ignoreList.clear();

    }


    public boolean hasDuplicatedObjects() {
        return hasDuplicated;
    }

    @Override
    public HashMap<TransformObject, Vec3> getCompensationMap() {
        // Returns a new map, so callers cannot change this editor's entries through it.
        return new HashMap<>(compensationMap);
    }

    @Override
    public void setCompensationMap(HashMap<TransformObject, Vec3> compensationMap) {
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
