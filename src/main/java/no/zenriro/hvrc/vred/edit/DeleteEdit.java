/*
 * Deletes objects and components from a world as one undoable step, with every array indexed in
 * step with deleteList. Redo first detaches each listed non-Transform component from its owning
 * object. It then records and detaches each listed object's children and parent and removes the
 * object from the world, dropping all deleted items from the selection. Undo walks the list
 * backwards, restoring objects before re-adding components, and then restores the selection saved
 * by redo.
 */
package no.zenriro.hvrc.vred.edit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Transform3D;

/**
 * Delete edit that support objects and components.
 */
public class DeleteEdit extends Edit {

    /** Selection manager */
    private Selection selection;
    
    /** World to delete from. */
    private World world;
    
    /** Objects or components to delete. */
    public final SimulationBase[] deleteList;
    
    /** Parents of the deleted items, and children in case an object is deleted. */
    private SimulationObject[] parentList;
    /**
     * For entry i, these hold the child objects and their local transforms recorded by redo; they
     * stay null for component entries.
     */
    private List<SimulationObject>[] childrenList;
    private List<Transform3D>[] childrenTransformList;
    
    /** Selection before deletion, needed for undo. */
    private Selection oldSelection;

    public DeleteEdit(Selection selection, World world, SimulationBase sel) {
        this.selection = selection;
        this.world = world;
        this.deleteList = new SimulationBase[] { sel };
        oldSelection = new Selection(selection.getType());
        init();
    }

    public DeleteEdit(Selection selection, World world, Collection<? extends SimulationBase> sels) {
        this.selection = selection;
        this.world = world;
        deleteList = sels.toArray(new SimulationBase[sels.size()]);
        init();
    }

    @SuppressWarnings("unchecked")
    private void init() {
        this.parentList = new SimulationObject[this.deleteList.length];
        // These arrays are sized like deleteList so that entry i of each belongs to deleteList[i].
        // Generic arrays cannot be created directly, hence the raw ArrayList arrays and the
        // unchecked suppression.
        this.childrenList =  new ArrayList[parentList.length];
        this.childrenTransformList = new ArrayList[parentList.length];
    }
    
    public String getPresentationName() {
        if (deleteList.length == 1)
           return VREditorI18N.get("Delete") + " " + deleteList[0]; 
        else 
            return MessageFormat.format(VREditorI18N.get("DeleteItems"), deleteList.length); 
    }
    
    public void undo()  throws CannotUndoException {
        super.undo();
       
        // Recreate deleted objects
        for (int i = deleteList.length - 1; i >= 0; i--) {
            SimulationBase base = deleteList[i];
            if (base instanceof SimulationObject) {
                SimulationObject obj = (SimulationObject) base;
                
                // Set old parent
                if (parentList[i] != null)
                    obj.getTransform().parentLocal.set(parentList[i].getTransform());
                
                // Set old children
                int c = 0;
                // Children are reattached to this object's transform, and each saved local
                // transform is written after the parent so that the recorded value is the last one
                // set. Counter c walks childrenTransformList[i] in the order the children were
                // saved.
                for (SimulationObject child : childrenList[i]) {
                    child.getTransform().parent.set(obj.getTransform());                   
                    child.getTransform().localTransform.set(childrenTransformList[i].get(c++));
                }
                // Objects go back into the world before the component loop below, so owners
                // deleted in the same edit exist again when their components are re-added.
                world.addSimulationObjects(obj);        
            }        
        }
        
        // Re-add components
        for (int i = deleteList.length - 1; i >= 0; i--) {
            SimulationBase base = deleteList[i];
            // Transform entries are never detached by redo, so they are skipped here too.
            if (base instanceof SimulationComponent && !(base instanceof Transform)) {
                SimulationComponent comp = (SimulationComponent) base;
                parentList[i].addComponent(comp);
            }
        }

        selection.setSelection(oldSelection);
    }

    @SuppressWarnings("unchecked")
    public void redo() throws CannotRedoException {
        super.redo();
                
        // Two copies are made: one is kept for undo, and the other is trimmed of deleted items and
        // then applied.
        oldSelection =  new Selection(selection);
        Selection newSelection =  new Selection(selection);
        
        // First delete all components
        for (int i = 0; i < deleteList.length; i++) {
            SimulationBase base = deleteList[i];
            if (base instanceof SimulationComponent && !(base instanceof Transform)) {
                // A component not attached to any object is left as it is, and its parentList
                // entry stays null.
                if (base.getSimulationObject() != null) {
                    parentList[i] = base.getSimulationObject();
                    newSelection.remove(base);
                    base.getSimulationObject().removeComponent((SimulationComponent) base);
                }
            } 
        }

        // Then delete objects
        for (int i = 0; i < deleteList.length; i++) {
            if (deleteList[i] instanceof SimulationObject) {
                SimulationObject obj = (SimulationObject) deleteList[i];
                
                // Save old child objects
                List<SimulationObject> children = obj.getTransform().getChildObjects();
                // Each child's parent is cleared right after its local transform is read, so the
                // saved transform is the one the child had under the deleted object.
                childrenList[i] = children;
                // Save old child transforms
                childrenTransformList[i] = new ArrayList<Transform3D>();
                for (SimulationObject child : children) {
                    childrenTransformList[i].add(child.getTransform().localTransform.get());
                    // Remove old subgraphs
                    child.getTransform().parent.set(null);
                }
                
                // Save old parent
                parentList[i] = obj.getParent();
                // Only an object that has a parent transform has it cleared, while parentList
                // keeps the owning object for undo.
                if (obj.getTransform().getParentTransform() != null)
                    obj.getTransform().parentLocal.set(null);
                
                newSelection.remove(obj);
                // The object's own components are removed from the selection as well, so none stay
                // selected after the object is gone.
                for (SimulationComponent comp : obj) {
                    newSelection.remove(comp);
                }
                
                world.removeSimulationObject(obj);
            }            
        }        
        
        selection.setSelection(newSelection);
    }

}
