/*
 * Leaves edits unchanged before they run. After an edit that consists of a single
 * AddComponentEdit, it opens the inspector on the new component and its object.
 */
package no.zenriro.hvrc.vred.editor;

import java.util.Collection;
import java.util.List;

import no.zenriro.hvrc.vred.edit.AddComponentEdit;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.EditUtils;
import no.zenriro.hvrc.vred.ui.inspector.ObjectInspector;

public class InspectComponentOnEdit implements EditTransformer {
	private ObjectInspector inspector;
	
	public InspectComponentOnEdit(ObjectInspector inspector) {
		this.inspector = inspector;
	}
	
	@Override
	public Edit beforeEdit(Edit edit) {
		return edit;
	}
	
	@Override
	public Collection<Edit> afterEdit(Edit edit) {
		List<Edit> edits = EditUtils.getAllEdits(edit);
		if (edits.size() == 1 && edits.get(0) instanceof AddComponentEdit) {
			AddComponentEdit addEdit = (AddComponentEdit) edits.get(0);
			inspector.inspect(addEdit.simObj, addEdit.component);
		}
		// Returns null, adding no follow-up edits.
		return null;
	}
}
