/*
 * Opens the context popup on a right-button click and reports that event as handled; any other
 * event is left unhandled, and the remaining Tool callbacks do nothing.
 */
package no.zenriro.hvrc.vred.input;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.selection.Selection;

/**
 * Handles MouseEvent for the context popup menu.
 */
public class PopupTool implements Tool {

	public interface PopupListener {

		void show(MouseEvent e);
	}

	PopupListener popupListener;

	public PopupTool(PopupListener popupListener) {
		this.popupListener = popupListener;
	}

	@Override
	public void setEnabled(boolean newValue) {
	}

	@Override
	public void viewChanged() {
	}

	@Override
	public boolean handleEvent(EventObject domEvent) {
		if (domEvent instanceof MouseEvent) {
			MouseEvent evt = (MouseEvent) domEvent;
			// Only MOUSE_CLICKED matches, so a press and release of button 3 open one popup, not
			// two.
			if (evt.getID() == MouseEvent.MOUSE_CLICKED
					&& evt.getButton() == MouseEvent.BUTTON3) {

				// Show the popup later on the Swing event thread
				SwingUtilities.invokeLater(() -> {
					popupListener.show(evt);
				});
				return true;
			}
		}
		return false;
	}

	@Override
	public void update(float deltaSec, InputState inputState) {
	}

	@Override
	public void selectionChanged(Selection sel) {
	}

	@Override
	public void selectionContentChanged() {
	}

	@Override
	public JMenu createContextMenu(int x, int y) {
		return null;
	}
}
