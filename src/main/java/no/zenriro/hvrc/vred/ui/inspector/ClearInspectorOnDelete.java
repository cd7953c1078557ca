/*
 * Wraps edits so that deleting the object the inspector is showing also clears the inspector.
 * beforeEdit checks whether the shown object is among those the edit deletes; if so it bundles the
 * edit with a ClearInspectorEdit. Redoing that edit empties the inspector and undoing it shows the
 * object again.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.util.Collection;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.EditUtils;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.editor.EditTransformer;
import no.zenriro.hvrc.vreng.core.SimulationObject;

/**
 * Transforms delete edits for things shown in inspector to also set null value
 * in inspector so it doesnt show a deleted object
 */
public class ClearInspectorOnDelete implements EditTransformer
{
	private final SimulationObjectInspect inspector;

	public ClearInspectorOnDelete(SimulationObjectInspect inspector)
	{
		super();
		this.inspector = inspector;
	}

	@Override
	public Edit beforeEdit(Edit edit)
	{
		SimulationObject justShowing = inspector.getSimulationObject();
		// When nothing is shown, every edit passes through unchanged.
		if(justShowing != null && EditUtils.getObjectsToDelete(edit).contains(justShowing))
		{
			Edits edits = new Edits();
			edits.addEdit(edit);
			edits.addEdit(new ClearInspectorEdit(justShowing));
			// Keeps the delete's own name on the bundle, so it is labelled as the delete rather
			// than as a compound edit.
			edits.setPresentationName(edit.getPresentationName());
			edit = edits;
		}
		return edit;
	}

	@Override
	public Collection<Edit> afterEdit(Edit subEdit)
	{
		// Contributes no extra edits after sub-edits.
		return null;
	}

	class ClearInspectorEdit extends Edit
	{
		SimulationObject simObj;

		public ClearInspectorEdit(SimulationObject simObj)
		{
			this.simObj = simObj;
		}

		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			inspector.setSimulationObject(simObj, null);
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			inspector.setSimulationObject(null, null);
		}
	}
}
