/*
 * Adds one component to a simulation object as an undoable step and, when a selection manager is
 * given, moves the selection to the new component, putting the earlier selection back on undo.
 */
package no.zenriro.hvrc.vred.edit;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class AddComponentEdit extends Edit {
    
    private Selection selection;
    public final SimulationObject simObj;
    public final SimulationComponent component;
    private Selection oldSelection;
    
    public AddComponentEdit(SimulationObject simObj, SimulationComponent component, Selection selection) {
        this.selection = selection;
        this.simObj = simObj;
        this.component = component;
        // The label is built once here from the component's current name, so a later rename does
        // not change it.
        setPresentationName(VREditorI18N.get("Add") + " " + component.name.get()); 
    }
   
    public void undo() throws CannotUndoException {
        super.undo();
        simObj.removeComponent(component);
        if (selection != null) {
            selection.setSelection(oldSelection);
        }
    }

    public void redo() throws CannotRedoException {
        super.redo();
        if (selection != null) {
            // The snapshot is taken before the add, and undo reads this field, so undo only
            // restores a selection after redo has run.
            oldSelection = new Selection(selection);
        }

        simObj.addComponent(component);
        
        if (selection != null) {
            Selection sel = new Selection(oldSelection.getType());
            sel.add(component);
            selection.setSelection(sel);
        }
    }
}
