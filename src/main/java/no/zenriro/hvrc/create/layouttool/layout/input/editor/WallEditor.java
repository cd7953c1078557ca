/*
 * Handles drag edits on walls. Each edit first offers the selection to a decorator editor for grab
 * handles. If no handle takes it, or a wall drag is already under way, the first selected wall is
 * locked in and passed to the axis drag editor. The edited wall is kept in transformObject across
 * edit calls. cleanUp resets both sub-editors, rebuilds the parent wall group, and marks its
 * floor, ceiling and walls dirty while removing them from the selection. The static splitWall
 * splits a wall through the wall group splitter and builds an undo Change that lists the affected
 * objects.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.EditorComponent;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.ObjectHandle;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.WallGroupEditor;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupSplitter;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;

public class WallEditor implements SelectionEditor {

    private static final Logger log = Logger.getLogger(WallEditor.class.getName());

    /**
     * The wall being edited. It is set by the first edit that reaches a wall or a wall sphere
     * handle, and cleanUp uses its parent to find the wall group.
     */
    private TransformObject transformObject = null;

    private final SceneModel sceneModel;

    private final DecoratorEditor decoratorEditor;
    private final DragAxisEditor wallDragEditor;

    /**
     * Both sub-editors share snapGroup and sceneModel; only the decorator editor is given the
     * scene root.
     */
    public WallEditor(TransformGroup root, BranchGroup snapGroup, SceneModel sceneModel) {
        this.sceneModel = sceneModel;

        decoratorEditor = new DecoratorEditor(root, snapGroup, sceneModel);
        wallDragEditor = new DragAxisEditor(snapGroup, sceneModel);
    }

    @Override
    public boolean edit(Selection selection, TransformObject to) {

        if (selection == null) {
            log.log(Level.FINE, "Aborting, selection is null");
            return false;
        }

        // In the next test the || short-circuits, so the decorator editor is not consulted while a
        // wall is moving. A drag in progress therefore keeps going to the drag editor even if the
        // pointer passes over a handle.
        log.log(Level.FINE, "{0}", selection.selectedObject);

        // STEP 0 - Try editing a 'grab handle'
        if (wallDragEditor.isMovingWall() || !decoratorEditor.edit(selection, to)) {

            // If this is the first edit operation selected object must be a wall
            if (transformObject == null) {
                // Only the first edit of a sequence picks the wall. Later calls reuse
                // transformObject even if selection.selectedObject has changed, so the drag stays
                // on one wall.
                if (selection.selectedObject != null && selection.selectedObject.hasComponent(WallComponent.class)) {
                    transformObject = selection.selectedObject;
                } else {
                    log.log(Level.FINE, "Forced abort because selected object is not a wall ({0})", selection.selectedObject);
                    return false;
                }
            }

            // STEP 1 - Drag a wall along its normal
            wallDragEditor.edit(selection, transformObject);
            // The drag editor's outcome is not checked; reaching this point always reports
            // success.
            log.log(Level.FINE, "Finished");
            return true;
        }

        // If a grab handle was edited, remember the wall it belongs to
        if (transformObject == null && to != null) {
            // Reached only after the decorator editor accepted the edit. The picked scene node is
            // mapped back to its handle through the editor owned by to's EditorComponent. Only
            // wall sphere handles carry a wall, so other handle types leave transformObject unset.
            ObjectHandle editorObject = to.getComponent(EditorComponent.class).getEditor().getObjectHandle(selection.pickedNode);
            if (editorObject != null && editorObject instanceof WallGroupEditor.WallSphereHandle) {
                WallComponent wallComponent = ((WallGroupEditor.WallSphereHandle) editorObject).wallComponent;
                if (wallComponent != null) {
                    transformObject = wallComponent.getTransformObject();
                }
            }
        }

        log.log(Level.FINE, "Decorator edited");

        return true;
    }

    @Override
    public void cleanUp() {
        log.log(Level.FINE, "Cleaning up");

        // Both sub-editors are reset before the early return, so they are cleared even when no
        // wall was edited.
        wallDragEditor.reset();
        decoratorEditor.reset();

        if (transformObject == null) {
            log.log(Level.FINE, "Early finish because no objects have been edited");
            return;
        }

        // The edited wall's parent is treated as the wall group, and updateWallGroup runs before
        // its floor, ceiling and walls are collected.
        TransformObject parent = transformObject.getParentTransformObject();

        // Update the wall group
        parent.getComponent(WallGroupComponent.class).updateWallGroup();

        TransformObject floorTO = parent.getComponent(WallGroupComponent.class).getFloorTO();
        if (floorTO != null) {
            // The floor, ceiling and each wall of the group are handled alike: marked dirty and
            // dropped from the selection, with an absent floor or ceiling skipped.
            sceneModel.addDirtyObject(floorTO);
            sceneModel.getSelection().remove(floorTO);
        }

        TransformObject ceilingTO = parent.getComponent(WallGroupComponent.class).getCeilingTO();
        if (ceilingTO != null) {
            sceneModel.addDirtyObject(ceilingTO);
            sceneModel.getSelection().remove(ceilingTO);
        }

        for (WallComponent wc : parent.getComponent(WallGroupComponent.class).getSortedList()) {
            sceneModel.addDirtyObject(wc.getTransformObject());
            sceneModel.getSelection().remove(wc.getTransformObject());
        }
    }

    // Splits a wall into two new walls. Returns a Change object for the undo system.
    public static Change splitWall(WallComponent wallToSplit, Vec3 localPoint, Vec3 worldPoint) {

        // If wall is not connected to a wall group, return an empty Change
        if (wallToSplit == null
                || wallToSplit.getTransformObject() == null
                || wallToSplit.getTransformObject().getParentTransformObject() == null
                || !wallToSplit.getTransformObject().getParentTransformObject().hasComponent(WallGroupComponent.class)) {

            // A null wall, a wall without a transform object or parent, or a parent without a
            // WallGroupComponent gives a Change with both lists null, the same result as a failed
            // split.
            log.log(Level.FINE, "No split operation performed, returning dummy Change. ({0})", wallToSplit);
            return new Change(null, null);
        }

        log.log(Level.FINE, "Split wall {0}, local point = {1}, world point = {2}",
                new Object[]{wallToSplit.getTransformObject(), localPoint, worldPoint});

        // The length is measured on wallToSplit both before and after the split, so the difference
        // is how much that wall changed in place.
        float oldLength = wallToSplit.start.get().distance(wallToSplit.end.get());

        TransformObject newWall = WallGroupSplitter.split(
                wallToSplit.getTransformObject(), localPoint, worldPoint);

        float newLength = wallToSplit.start.get().distance(wallToSplit.end.get());

        if (newWall != null) {
            // diff is minus half the length change. For example, old 4 and new 1.5 give (1.5 - 4)
            // / -2 = 1.25, so each child moves +1.25 along local x.
            float diff = (newLength - oldLength) / (-2.0f);

            log.log(Level.FINE, "Wall length {0} (old), {1} (new), {2} (diff)", new Object[]{oldLength, newLength, diff});

            // Offset all children of this wall by half of the change in wall length (local space x-axis!)
            final List<TransformObject> children = Arrays.asList(wallToSplit.getTransformObject().getChildrenList());
            children.forEach(child -> {

                // Each child's full transform is copied, only its x translation is shifted by
                // diff, and the result is written back with forceSet.
                Mat4 transform = new Mat4(child.getTransform().transform.get());
                Vec3 translation = transform.getTranslation();
                Vec3 movement = new Vec3(diff, 0, 0);
                translation.add_(movement);

                transform.setTranslation(translation);
                child.getTransform().transform.forceSet(transform);

                log.log(Level.FINER, "Offset child object ({0}) of wall by diff", child);
            });

            // Add everything to a Change object.
            List<TransformObject> oldObjects = new ArrayList<>();
            List<TransformObject> newObjects = new ArrayList<>();

            // The split wall's parent passed the group check above, so it holds a
            // WallGroupComponent here.
            TransformObject wallGroup = wallToSplit.getTransformObject().getParentTransformObject();
            TransformObject floor = wallGroup.getComponent(WallGroupComponent.class).getFloorTO();
            TransformObject ceiling = wallGroup.getComponent(WallGroupComponent.class).getCeilingTO();

            // Old stuff is reverse of new stuff
            oldObjects.add(newWall);
            oldObjects.add(wallGroup);
            newObjects.add(wallGroup);

            List<WallComponent> walls = wallGroup.getComponent(WallGroupComponent.class).getSortedList();
            Collections.reverse(walls);
            // newWall is left out of the loop because it is placed separately: first in
            // oldObjects, and after all the walls in newObjects.
            walls.stream().filter(wc -> wc.getTransformObject() != newWall)
                    .forEach(wc -> {
                        oldObjects.add(wc.getTransformObject());
                        newObjects.add(wc.getTransformObject());

                        // The split wall's children follow it in both lists, so their moved
                        // transforms are recorded along with it.
                        if (wc == wallToSplit) {
                            oldObjects.addAll(children);
                            newObjects.addAll(children);
                        }
                    });

            // Do this after we're done with the walls!
            newObjects.add(newWall);

            if (floor != null) {
                oldObjects.add(floor);
                newObjects.add(floor);
            }
            if (ceiling != null) {
                oldObjects.add(ceiling);
                newObjects.add(ceiling);
            }

            // Both lists hold the same objects; they differ only in where newWall sits relative to
            // the walls.
            return new Change(oldObjects, newObjects);
        }

        // Reached when WallGroupSplitter.split returned null, so no children were moved.
        log.log(Level.FINE, "No split operation performed, returning dummy Change. ({0})", wallToSplit);
        return new Change(null, null);
    }
}
