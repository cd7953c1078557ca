/*
 * Adapts a TransformTool to the editor's Tool interface for one fixed operation mode. setEnabled
 * switches on the handle set for that mode, sets the pivot flag and enables the tool. Mouse events
 * pass straight through to the transform tool, and both selection callbacks make it refresh.
 * Per-frame updates do nothing and no context menu is offered.
 */
package no.zenriro.hvrc.vreng.csg;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.input.Tool;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;

public class CsgTransformTool implements Tool
{

	public enum Type
	{
		MOVE, ROTATE, SCALE, MOVE_PIVOT;
	}

	/** The underlying transform tool. */
	protected final TransformTool transformTool;
	/** The operation mode. */
	private Type type;

	// ==============================================================================
	// Constructors
	// ==============================================================================

	/**
	 * Creates the transform tool.
	 */
	public CsgTransformTool(TransformTool transformTool, Type type)
	{
		this.transformTool = transformTool;
		this.type = type;
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// MOVE_PIVOT uses the same move handles as MOVE; the only difference is the changePivot
		// flag set below.
		if (type == Type.MOVE || type == Type.MOVE_PIVOT)
			transformTool.move.set(enabled);
		else if (type == Type.ROTATE)
			transformTool.rotate.set(enabled);
		else if (type == Type.SCALE)
			transformTool.scale.set(enabled);

		// Set whether enabling or disabling, so it depends only on this tool's mode; a MOVE_PIVOT
		// tool leaves the flag true even when it is disabled.
		transformTool.changePivot.set(type == Type.MOVE_PIVOT);
		transformTool.enabled.set(enabled);
	}
	
	@Override
	public void viewChanged()
	{
		transformTool.viewChanged();
	}

	@Override
	public boolean handleEvent(EventObject event)
	{
		boolean handled = false;

		// Only mouse events reach the transform tool; any other event is reported as unhandled
		// (false).
		if (event instanceof MouseEvent)
		{
			MouseEvent me = (MouseEvent) event;

			handled = transformTool.handleMouseEvent(me);
		}

		return handled;
	}

	@Override
	public void update(float deltaT, InputState inputState)
	{
	}


	@Override
	public void selectionChanged(Selection newSelection)
	{
		// The new selection is not read here; the transform tool gets the selection again through
		// its own update.
		transformTool.update();
	}
		
	@Override
	public void selectionContentChanged()
	{
		transformTool.update();
	}

	
	@Override
	public JMenu createContextMenu(int x, int y)
	{
		return null;
	}

	@Override
	public String toString()
	{
		// The label is looked up in the editor's translation table using the enum constant's name,
		// e.g. "MOVE_PIVOT".
		return VREditorI18N.get(type.toString());
	}
	
}
