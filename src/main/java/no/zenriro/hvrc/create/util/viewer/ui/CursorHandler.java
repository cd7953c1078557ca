/*
 * Turns input action events into canvas cursors. Examine-and-fly tools get a factory cursor only
 * for their five known action names. Measurement tools get their action's cursor when the event
 * was handled, and the factory default otherwise. Every other case falls back to
 * NeoViewer.DEFAULT_CURSOR. The last cursor applied is remembered, so repeated events skip
 * redundant setCursor calls on the canvas.
 */
package no.zenriro.hvrc.create.util.viewer.ui;

import java.awt.Cursor;

import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.CursorChangeListener;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoMeasurementUI;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoViewer;
import no.zenriro.hvrc.vred.tools.navigation.ExamineAndFlyTool;
import no.zenriro.hvrc.vred.tools.navigation.InputActionEvent;

import org.jogamp.java3d.Canvas3D;

/**
 * Traps cursor change events and sets the appropriate viewer cursor.
 */

public class CursorHandler implements CursorChangeListener {


	private CursorFactory cursorFactory;
	private Canvas3D canvas3D;
	private Cursor previousCursor = null;
	
	
	public CursorHandler(CursorFactory cursorFactory, Canvas3D canvas3D) {
		
		this.cursorFactory = cursorFactory;
		this.canvas3D = canvas3D;
	}

	@Override
	public void setCursor(InputActionEvent e) {
		boolean isSet = false;
		// isAssignableFrom also accepts subclasses of these tool types.
		if (ExamineAndFlyTool.class.isAssignableFrom(e.toolName)) {
			if (matches(e.actionName, CreateCursorFactory.EXAMINE, CreateCursorFactory.PAN, 
					CreateCursorFactory.ZOOM, CreateCursorFactory.FLY, CreateCursorFactory.ROTATE)) {
				setCursor(cursorFactory.getCursor(e.actionName));
				isSet = true;
			}
		} else if (NeoMeasurementUI.class.isAssignableFrom(e.toolName)) {
			setCursor(cursorFactory.getCursor(e.handled ? e.actionName : CursorFactory.DEFAULT));
			isSet = true;
		}
		if (!isSet) {
			setCursor(NeoViewer.DEFAULT_CURSOR);
		}
	}

	private boolean matches(String s, String... mods) {
		for (String mod: mods) {
			if (mod.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}


	private void setCursor(Cursor cursor) {
		// Compared by reference. CreateCursorFactory returns the same instance for a given name,
		// so repeated identical actions never touch the canvas.
		if (cursor != previousCursor) {
			canvas3D.setCursor(cursor);
		}
		previousCursor = cursor;
	}

}
