package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.DeleteEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionListener;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

/**
 * DeleteTreeAction deletes objects and all their children .
 */
public class DeleteTreeAction extends AbstractAction
{

	private final Editor editor;
	
	/**
	 * optional list of objects to delete if specified during construction
	 */
	private final Collection<SimulationObject> whatToDelete;

	/**
	 * If we can't get the reference to base we have to keep an updated reference to selection to check if our delete button should be enabled or not.
	 */
	private final SelectionListener listener = new SelectionListener()
	{
		@Override
		public void selectionChanged( Selection selection )
		{
			setEnabled( SelectionUtils.getAllSimulationObjects(selection).size() > 0 );
		}
	};
	
	/**
	 * Selection-following variant: the delegated constructor leaves whatToDelete null, so the
	 * targets are computed on each invocation.
	 */
	public DeleteTreeAction( Editor editor )
	{
		this( editor, (SimulationBase)null );
		
		editor.getSelection().addWeakListener(listener);
		
		// The delegated constructor disabled the action because base is null; this restores the
		// state from the current selection.
		setEnabled( SelectionUtils.getAllSimulationObjects(editor.getSelection()).size() > 0 );
	}
	
	public DeleteTreeAction( Editor editor, SimulationBase base )
	{
		super(VREditorI18N.get("Delete"));
		this.editor = editor;
		setEnabled( base != null );
		// The tree is gathered once here, so children added to base later are not deleted by this
		// action.
		whatToDelete = base == null ? null : getWhatToDelete(Arrays.asList(base));
		this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Collection <SimulationObject> arr = whatToDelete;

		// If arr is null, that means that we couldn't get the current selection during construction so try to get it again.
		if(arr == null)
		{
			// Selection mode: recomputed from whatever is selected at invocation time.
			arr = getWhatToDelete( editor.getSelection().getAll());
		}
		// If arr is still null don't delete anything.
		if(arr != null && arr.size() > 0)
		{
			World world = editor.getWorld();
	        editor.doEdit(new DeleteEdit(editor.getSelection(), world, arr ));
		}
	}

	/**
	 * Get list of objects to delete based on input list
	 * @param base list of base objects
	 * @return all objects to delete
	 */
	private Collection<SimulationObject> getWhatToDelete(Collection /* <Object> */ base) {
		// A set, so overlapping input such as a parent and its child both selected yields each
		// object once; order is not kept and non-SimulationBase entries are skipped.
		final Set<SimulationObject> arr = new HashSet<>();
		for(final Object o : base)
		{
			if(o instanceof SimulationBase)
			{
				// Add all children to list.
				SimulationBase b = (SimulationBase) o;
				arr.addAll(b.getTransform().getChildObjectsInTree());
				
				// Add base itself. must do this to cater for the case when base itself is not in the simulationOBjects tree
				arr.add(b.getSimulationObject());
			}
		}
		return arr;
	}
}
