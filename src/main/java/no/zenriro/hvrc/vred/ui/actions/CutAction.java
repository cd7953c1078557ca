/*
 * Cut command bound to the platform menu shortcut plus X. A selection listener keeps the command
 * enabled only while the editor's selection holds at least one simulation object. When run, it
 * puts a TransferableSelection of the current selection on the system clipboard, then deletes
 * those same objects through one DeleteEdit given to editor.doEdit.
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
import no.zenriro.hvrc.vred.edit.DeleteEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.SelectionListener;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vred.selection.TransferableSelection;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.io.Out;

/**
 * CutAction copies the selected objects to the clipboard and deletes them.
 */
public class CutAction extends AbstractAction
{
	private final Editor editor;
    /**
     * Held in a field so the action keeps its own reference to the listener it registers with the
     * selection.
     */
    private final SelectionListener listener = selection -> updateEnabled();

	public CutAction( Editor editor)
	{
		super(VREditorI18N.get("Cut"));
		this.editor = editor;
		this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		editor.getSelection().addWeakListener(listener);
		updateEnabled();
	}
	
	private void updateEnabled()
	{
		setEnabled(SelectionUtils.getAllSimulationObjects(editor.getSelection()).size() > 0);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		List<SimulationObject> allDeletedObjects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
		if (allDeletedObjects.size() > 0)
		{
			Map<Object, String> objIdMap = Out.createObjIdMap(editor.getWorld());
			TransferableSelection selection = new TransferableSelection(editor.getSelection(), objIdMap);
			// The clipboard copy is made before the delete edit, while the objects are still in
			// the world the id map was built from; the selection object is also the clipboard
			// owner.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);

			World world = editor.getWorld();
			editor.doEdit(new DeleteEdit(editor.getSelection(), world, allDeletedObjects));
		}
	}
}
