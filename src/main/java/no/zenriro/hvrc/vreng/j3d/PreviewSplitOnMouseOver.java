/*
 * Shows a SplitPreviewBox for the named node nodeDef in the editor's training viewer while the
 * mouse is over the component it listens to, and removes it on exit or when the given popup menu
 * closes.
 */
package no.zenriro.hvrc.vreng.j3d;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.sg.Model;

public class PreviewSplitOnMouseOver extends MouseAdapter
{

	private Editor editor;
	private Model model;
	private String nodeDef;
	private Widget3D widget;

	public PreviewSplitOnMouseOver(
		JPopupMenu menu, Editor editor, Model model, String nodeDef)
	{
		this.editor = editor;
		this.model = model;
		this.nodeDef = nodeDef;

		menu.addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				// Closing the menu may not send a mouse exit, so the preview is removed here too.
				mouseExited(null);
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		});
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		// Built once, on the first entry where the model has the named node, then reused; the
		// parent check stops it being added twice.
		if (widget == null && model.getNamedNode(nodeDef) != null)
			widget = new SplitPreviewBox(model, nodeDef);
		if (widget != null)
			if (widget.getParent() == null)
				editor.getTrainingViewer().addGeometry(widget);
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		if (widget != null)
			widget.detach();
	}

}
