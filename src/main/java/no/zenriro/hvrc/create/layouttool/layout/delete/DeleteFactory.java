package no.zenriro.hvrc.create.layouttool.layout.delete;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.HideFromUndoSystemComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.room.WallGroupUtil;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointComponent;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.utils.util.Pair;

/**
 * Deleting a {@code TransformObject} requires more than just removing
 * the {@code TreeNode}. Deletes objects and collects the undo and redo
 * lists of the change.
 */
public class DeleteFactory {

    private static final Logger log =
        Logger.getLogger(DeleteFactory.class.getName());

    /**
     * Filters to top parents and deletes each.
     * 
     * @param selectedObjects Objects to delete
     * @param sc Scene controller
     * @return A {@code Change} object with undo and redo lists
     */
    public static Change deleteObjects(List<TransformObject> selectedObjects,
            SceneController sc) {
        log.log(Level.FINE, "Delete {0} objects", selectedObjects.size());

        // Only top parents are deleted, because deleting a parent already recurses into its
        // children; a selected child of a selected parent would otherwise be processed twice.
        List<TransformObject> topParents = AddToSceneFactory.filterToTopParents(selectedObjects);
        log.log(Level.FINE, "Filtered to parents, only delete {0} objects", topParents.size());

        List<TransformObject> undo = new ArrayList<>();
        List<TransformObject> redo = new ArrayList<>();
        Change change;
        for (TransformObject transformObject : topParents){
            change = delete(transformObject, sc);
            // An empty change (for example a refused delete) adds nothing, and the lists are
            // merged in top-parent order.
            if (!change.isEmpty()){
                undo.addAll(change.undo);
                redo.addAll(change.redo);
            }
        }

        change = new Change(undo, redo);
        log.log(Level.FINE, "{0}", change);
        return change;
    }
    
    /**
     * Deletes the object through {@code WallGroupUtil} if it handles it,
     * otherwise as a regular object, recursively deleting any children.
     * 
     * @param transformObject Object to delete
     * @param sc Scene controller
     * @return A {@code Change} object with undo and redo lists
     */
    public static Change delete(TransformObject transformObject, SceneController sc) {

        if (!isDeleteAllowed(transformObject)) {
            log.log(Level.WARNING, "Not allowed to delete {0}", transformObject);
            // Null lists mark an empty change; callers here check isEmpty() before reading undo or
            // redo.
            return new Change(null, null); // empty
        }
        
        log.log(Level.FINE, "Delete {0}", transformObject);
        List<TransformObject> undo = new ArrayList<>();
        List<TransformObject> redo = new ArrayList<>();
        Change change;

        // Hide and lock the object before either delete path runs, so both the wall group path and
        // the regular path start from the same state.
        transformObject.hide(true);
        transformObject.setEditable(false);
        Pair result =
            WallGroupUtil.deleteObject(transformObject, sc);
        // The first value says whether WallGroupUtil handled the object; only then is the second
        // value its Change.
        if ((Boolean)result.getFirst()){
            change = (Change)result.getSecond();
        } else {
            // Regular delete
            change = deleteRegular(transformObject, sc);
        }
        if (!change.isEmpty()){
            undo = change.undo;
            redo = change.redo;
        }
        
        change = new Change(undo, redo);
        log.log(Level.FINE, "{0}", change);
        return change;
    }
    
    /**
     * Check delete policies.
     * 
     * @param transformObject Object to delete
     * @return true if the object may be deleted
     */
    static boolean isDeleteAllowed(TransformObject transformObject) {

        return canDeleteViewpoint(transformObject);
    }
    
    /**
     * Return false if the {@code TransformObject} is a SYSTEM viewpoint.
     * 
     * @param transformObject Object to delete
     * @return false for SYSTEM viewpoints, otherwise true
     */
    static boolean canDeleteViewpoint(TransformObject transformObject) {

        if (transformObject.hasComponent(ViewpointComponent.class)) {
            ViewpointComponent data =
                transformObject.getComponent(ViewpointComponent.class);

            // A SYSTEM viewpoint is never deleted; the warning is only logged, and the return
            // value repeats the same test.
            if (data.type.get().equals(Viewpoint.Type.SYSTEM)) {
                log.log(Level.WARNING,
                    "Deletion of SYSTEM viewpoints are not allowed ({0})",
                    transformObject);
            }
            return !data.type.get().equals(Viewpoint.Type.SYSTEM);
        }

        return true;
    }
    
    /**
     * Just like the name suggests, deletes plainly, recursively deleting
     * any children.
     * 
     * @param parent Object to delete
     * @param sc Scene controller
     * @return A {@code Change} object with undo and redo lists
     */
    public static Change deleteRegular(TransformObject parent, SceneController sc) {

        List<TransformObject> undo = new ArrayList<>();
        List<TransformObject> redo = new ArrayList<>();
        // Children are deleted first, so their entries are collected before the parent is added.
        TransformObject[] children = parent.getTransform().getChildren();
        
        Change change;
        for (TransformObject child : children) {
            change = delete(child, sc);
            
            if (!change.isEmpty()){
                undo.addAll(change.undo);
                redo.addAll(change.redo);
            }
        }
        
        // Objects with HideFromUndoSystemComponent are still deleted but never recorded. The
        // parent goes first in undo and last in redo: for parent P with child C, undo is [P, C]
        // and redo is [C, P].
        if (!parent.hasComponent(HideFromUndoSystemComponent.class)) {
            undo.add(0, parent);
            redo.add(parent);
        }
        // Runs after all children have been deleted.
        deleteObject(parent);
        
        return new Change(undo, redo);
    }
    
    /**
     * Deletes a single object.
     * 
     * @param obj Object to delete
     */
    public static void deleteObject(TransformObject obj) {

        obj.delete();
    }
}
