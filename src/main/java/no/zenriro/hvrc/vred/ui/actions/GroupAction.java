package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.LinkEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.j3d.PickSettings;

/**
 * Creates a group SimulationObject and makes it the parent of the selected objects.
 */
public class GroupAction extends AbstractAction
{
	private final Editor editor;
    
	/**
	 * Always enabled; an empty selection is handled by the early return when the action runs.
	 */
	public GroupAction( Editor editor )
	{
		super(VREditorI18N.get("Group"));
		this.editor = editor;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Get our selected objects.
		final Selection selection = editor.getSelection();
		final List<SimulationObject> allCopiedNodes = SelectionUtils.getAllSimulationObjects(selection);
				
		if (allCopiedNodes.isEmpty())
			return;

		// The group copies the last selected object's transform data, so it sits where that object
		// is.
		final SimulationObject last = allCopiedNodes.get( allCopiedNodes.size() -1 );

		// We create the group SimulationObject.
		SimulationObject group = SimulationObject.create( PickSettings.class );
		group.getComponent(PickSettings.class).group.set( true );
		group.getTransform().name.set( VREditorI18N.get("Group") );
    	
    	// We set our transformation equal to the last selected Transform. 
		group.getTransform().transformData.set(last.getTransform().transformData.get());

		// We associate these new objects.
		World world = editor.getWorld();
		// Both steps go into one Edits so they are applied and undone together; the group is added
		// before the children are linked to it.
		final Edits edit = new Edits();
        edit.addEdit(new AddObjectsEdit(selection, world, group));
        
        // We associate the previously selected transform to the new "group" that was create for them.
		edit.addEdit(new LinkEdit((String)getValue(Action.NAME), allCopiedNodes, group));
	
		edit.addTo(editor);
	}
}
