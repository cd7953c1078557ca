/*
 * Duplicates objects by writing them out as the same TransferableSelection text used for the
 * clipboard and reading that text straight back, which yields new objects. Built with only an
 * editor, it follows the selection through a listener and has the menu shortcut plus D as its
 * accelerator. Built with an object, it always duplicates that object and has no listener or
 * accelerator. Copies without a parent are placed under the parent of the last duplicated object,
 * and then all copies are added through one AddObjectsEdit.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionListener;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vred.selection.TransferableSelection;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.io.In;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.sg.Transform;

/**
 * DuplicateAction duplicates objects and all their children.
 */
public class DuplicateAction extends AbstractAction
{

	private final Editor editor;
	private SimulationBase whatToDuplicate = null; // if not null, always duplicate the specified object
	
	private final SelectionListener listener = new SelectionListener()
	{
		@Override
		public void selectionChanged(Selection selection)
		{
			// only enabled if we can duplicate current selection
			setEnabled( SelectionUtils.getAllSimulationObjects(selection).size() > 0);
		}
	};	
	public DuplicateAction( Editor editor )
	{
		super(VREditorI18N.get("Duplicate"));
		this.editor = editor;
		this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		editor.getSelection().addWeakListener(listener);
		setEnabled( SelectionUtils.getAllSimulationObjects(editor.getSelection()).size() > 0);
	}
	
	public DuplicateAction( Editor editor, SimulationBase objectToDuplicate )
	{
		super(VREditorI18N.get("Duplicate"));
		this.editor = editor;
		setEnabled( objectToDuplicate != null );
		whatToDuplicate = objectToDuplicate;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Selection selection = editor.getSelection();
		if (whatToDuplicate != null) {
			// A fresh selection of the same type that holds only the fixed object, so the editor's
			// own selection is left unchanged.
			selection = new Selection( selection.getType() );
			selection.add( whatToDuplicate );
		}
		
		Map<Object, String> objIdMap = Out.createObjIdMap(editor.getWorld());
		TransferableSelection transferable = new TransferableSelection(selection, objIdMap);
		Map<String, Object> idObjMap = In.createIdObjMap(editor.getWorld());
		List<SimulationObject> allDuplicatedObjects = In.read(transferable.text, idObjMap).objects;
		
		// An empty read result means there is nothing to add, so no edit is made.
		if (allDuplicatedObjects.isEmpty())
		{
			return;
		}
		
		// In the fixed-object mode this is that object, because the temporary selection holds
		// nothing else.
		Object duplicatedChild = selection.getLast();
		if( duplicatedChild instanceof SimulationBase )
		{
			// new objects with no parents should become siblings of last selection
			Transform parentTransform = ((SimulationBase)duplicatedChild).getTransform().getParentTransform();
			for( SimulationObject simulationObject : allDuplicatedObjects )
			{
				if( simulationObject.getTransform().parentLocal.get() == null )
				{
					simulationObject.getTransform().parentLocal.set(parentTransform);
				}
			}
		}
		
		World world = editor.getWorld();
		// The editor's selection, not the temporary one, is passed to the edit in both modes.
		editor.doEdit(new AddObjectsEdit(editor.getSelection(), world, allDuplicatedObjects));
	}
}
