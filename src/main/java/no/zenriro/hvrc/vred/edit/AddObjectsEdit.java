/*
 * Adds a set of simulation objects to a world as one undoable step. Redo adds them in array order
 * and selects exactly them, while undo removes them in reverse order and puts back the selection
 * saved by redo. A null selection manager leaves the selection alone in both directions.
 */
package no.zenriro.hvrc.vred.edit;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

public class AddObjectsEdit extends Edit {

    private Selection selection;
    
    private World world;
    
    private SimulationObject[] simObjs;
    
    private Selection oldSelection;
    
    public AddObjectsEdit(Selection selection, World world, SimulationObject... simObjs) {
        this.selection = selection;
        this.world = world;
        this.simObjs = simObjs;
    }

    public AddObjectsEdit(Selection selection, World world, Collection<SimulationObject> simObjs) {
        this.selection = selection;
        this.world = world;
        // The collection is copied into an array, so later changes to the caller's collection do
        // not affect this edit.
        this.simObjs = simObjs.toArray(new SimulationObject[simObjs.size()]);
    }
    
    public String getPresentationName() {
        // Any count other than one, including zero, gives the counted form; for example, three
        // objects give Add, 3 and Objects joined by spaces. A single object is named by its string
        // form.
        if (simObjs.length != 1)
            return VREditorI18N.get("Add") + " " + simObjs.length + " " + VREditorI18N.get("Objects"); 
        return VREditorI18N.get("Add") + " " + simObjs[0]; 
    }
    
    public void undo() throws CannotUndoException {
        super.undo();
        for (int i = simObjs.length - 1; i >= 0; i--) {
            world.removeSimulationObject(simObjs[i]);
        }
        if (selection != null) {
            selection.setSelection(oldSelection);
        }
    }

    public void redo() throws CannotRedoException {
        super.redo();
        
        for (SimulationObject simObj : simObjs) {
            world.addSimulationObjects(simObj);
        }
        
        if (selection != null) {
            oldSelection = new Selection(selection);
            Selection sel = new Selection(selection.getType());
            sel.addAll(Arrays.asList(simObjs));
            selection.setSelection(sel);
        }
    }
}
