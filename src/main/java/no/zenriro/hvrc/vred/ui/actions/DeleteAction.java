/*
 * Delete command for a fixed list of objects given at construction, either as a list or as one
 * object wrapped by Arrays.asList. It is enabled only if that list is non-empty. Since nothing
 * watches the selection, this state never changes, and running the command applies one DeleteEdit
 * for the list.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.DeleteEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.World;

public class DeleteAction extends AbstractAction
{
	private final Editor editor;
	private List<? extends SimulationBase> base;

	public DeleteAction( Editor editor, SimulationBase base )
	{
		this( editor, Arrays.asList( base ));
	}
	
	public DeleteAction( Editor editor, List<? extends SimulationBase> base )
	{
		super(VREditorI18N.get("Delete"));
		this.editor = editor;
		this.base = base;
		setEnabled( base.size() > 0 );
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		World world = editor.getWorld();

        editor.doEdit(new DeleteEdit(editor.getSelection(), world, base));
	}
}
