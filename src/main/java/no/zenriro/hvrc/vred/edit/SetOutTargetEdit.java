package no.zenriro.hvrc.vred.edit;

import java.util.EnumSet;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.io.OutTarget;

public class SetOutTargetEdit extends Edit {

    private SimulationBase base;
    private EnumSet<OutTarget> oldTargets, newTargets;
    
    public SetOutTargetEdit(SimulationBase base, EnumSet<OutTarget> oldValue, EnumSet<OutTarget> newValue) {
        this.base = base;
        // Both sets are cloned so later changes by the caller do not reach this edit.
        this.oldTargets = oldValue.clone();
        this.newTargets = newValue.clone();
        setPresentationName(VREditorI18N.get("Set_Targets")); 
    }

    public void undo() throws CannotUndoException {
        super.undo();
        // A copy of the stored set is assigned, so later changes to base.outTargets do not change
        // the set this edit holds.
        base.outTargets = oldTargets.clone();
    }

    public void redo() throws CannotRedoException {
        super.redo();
        base.outTargets = newTargets.clone();
    }
    
}
