/*
 * Turns held key strokes into five signed control axes, polled from a shared InputState rather
 * than driven by events. Each axis reads a pair of strokes, all Shift-modified by default. The
 * first stroke adds 1 and the second subtracts 1, so every getter returns -1, 0 or 1, and holding
 * both keys cancels to 0.
 */
package no.zenriro.hvrc.vred.tools.navigation;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import no.zenriro.hvrc.viewer.util.input.InputState;

public class InputController {
	/**
	 * Public and non-final, so callers can rebind any stroke; the getters read the current field
	 * on each call.
	 */
	public KeyStroke moveLeftStroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.SHIFT_MASK );
	public KeyStroke moveRightStroke = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.SHIFT_MASK );
	public KeyStroke moveUpStroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.SHIFT_MASK );
	public KeyStroke moveDownStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_MASK );
	public KeyStroke rotateLeftStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK );
	public KeyStroke rotateRightStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK );
	public KeyStroke rotateUpStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK );
	public KeyStroke rotateDownStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK );
	public KeyStroke zoomUpStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.SHIFT_MASK );
	public KeyStroke zoomDownStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.SHIFT_MASK );
	public final InputState inputState;

	public InputController(InputState inputState) {
		this.inputState = inputState;
	}

	public float getHorisontalMovement() {
		// Left is the positive direction: Shift+A alone gives 1, and Shift+D alone gives -1.
		return (inputState.isKeyStrokeDown(moveLeftStroke) ? 1 : 0) + (inputState.isKeyStrokeDown(moveRightStroke) ? -1 : 0);
	}

	public float getVerticalMovement() {
		return (inputState.isKeyStrokeDown(moveUpStroke) ? 1 : 0) + (inputState.isKeyStrokeDown(moveDownStroke) ? -1 : 0);
	}

	public float getHorisontalRotation() {
		return (inputState.isKeyStrokeDown(rotateLeftStroke) ? 1 : 0) + (inputState.isKeyStrokeDown(rotateRightStroke) ? -1 : 0);
	}

	public float getVerticalRotation() {
		return (inputState.isKeyStrokeDown(rotateUpStroke) ? 1 : 0) + (inputState.isKeyStrokeDown(rotateDownStroke) ? -1 : 0);
	}

	public float getZoom() {
		// Shift+Page Up gives 1 and Shift+Page Down gives -1.
		return (inputState.isKeyStrokeDown(zoomUpStroke) ? 1 : 0) + (inputState.isKeyStrokeDown(zoomDownStroke) ? -1 : 0);
	}
}
