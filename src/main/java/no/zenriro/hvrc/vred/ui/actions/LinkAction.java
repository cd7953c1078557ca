/*
 * Menu action that, when run, builds a LinkEdit from the children list and parent captured at
 * construction and hands it to the editor through addTo.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import no.zenriro.hvrc.vred.edit.LinkEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;

/**
 * LinkAction links the children to the parent as an undoable edit.
 */
public class LinkAction extends AbstractAction
{
	private final Editor editor;
	private List<SimulationObject> children;
	private SimulationObject parent;

	public LinkAction(Editor editor, String name, List<SimulationObject> children, SimulationObject parent )
	{
		super(name);
		this.editor = editor;
		this.children = children;
		this.parent = parent;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Read at run time rather than taken from the constructor, so a later change to the NAME
		// value also renames the edit.
		String name = (String)this.getValue(Action.NAME);

		LinkEdit edit = new LinkEdit( name, children, parent );

		edit.addTo(editor);
	}
}
