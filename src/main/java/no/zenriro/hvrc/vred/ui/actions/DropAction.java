/*
 * Drop command on the menu shortcut plus Down. It moves the last selected object to the position
 * that the training viewer's drop returns for it, as one undoable SetPropertyEdit on the
 * transform's localTransform property.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Transform3D;

public class DropAction extends AbstractAction
{
	private final Editor editor;
	
	public DropAction( Editor editor)
	{
		super(VREditorI18N.get("Drop"));
		this.editor = editor;
		this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object selection = editor.getSelection().getLast();
		// A null last selection, or one of any other type, fails instanceof, so nothing happens.
		if( selection instanceof SimulationBase )
		{
			SimulationObject obj = ((SimulationBase)selection).getSimulationObject();
			Vec3 posVector = editor.getTrainingViewer().drop( obj );
			Transform transform = obj.getTransform();
			
			// Captured before any change so the edit can restore it on undo.
			Transform3D oldValue = (Transform3D) transform.localTransform.get();
			Mat4 newWorldTransform = transform.getWorldTransform();
			Mat4.setTranslation(newWorldTransform, posVector );
			// The position is set in world space, then calculateLocal is given the parent's world
			// transform, since localTransform holds the pose relative to the parent; the edit
			// receives newWorldTransform after both calls.
			Mat4.calculateLocal(newWorldTransform, transform.getParentWorldTransform());

		    // create the edit and add it to the editor
	        SetPropertyEdit edit = new SetPropertyEdit(transform.localTransform, oldValue, newWorldTransform );
	        editor.doEdit(edit);
		}
	}
}
