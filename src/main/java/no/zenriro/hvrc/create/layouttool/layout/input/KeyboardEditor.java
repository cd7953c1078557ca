/*
 * Turns key presses into edit commands for the layout scene, and keeps navigation toggling and
 * multi-select in step with the Shift and Control modifiers. handleKeyEvent reads current state
 * from SceneModel and sends each change through SceneController, so the model is only read here.
 * Every key check goes through isKey, which needs both the AWT event and the shared InputState to
 * agree that the key is down. handleKeyModifiersChanged is separate from key presses and compares
 * modifier state with the last state it acted on.
 */
package no.zenriro.hvrc.create.layouttool.layout.input;

import java.awt.event.KeyEvent;

import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.input.CreateInputManager;
import no.zenriro.hvrc.create.util.viewer.input.KeyEventTool;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.viewer.util.input.InputState;

public class KeyboardEditor implements KeyEventTool {

	private final SceneModel sceneModel;
	private final SceneController sceneController;
	private final CreateInputManager createInputManager;
	private final InputState inputState;
	/**
	 * Read once at construction; on macOS the Space shortcut is never matched.
	 */
	private final boolean isMacOSX;

	/**
	 * The Shift state at the last navigation toggle, so a toggle fires once per press or release
	 * rather than on every modifier callback.
	 */
	private boolean wasToggleModeDown = false;

	public KeyboardEditor(SceneModel sceneModel, SceneController sceneController, CreateInputManager createInputManager) {
		this.isMacOSX = HostPlatform.isMacOSX();
		this.sceneModel = sceneModel;
		this.sceneController = sceneController;
		this.createInputManager = createInputManager;
		this.inputState = createInputManager.getInputState();
	}

	
	/**
	 * Only the first matching branch runs, and a matched key counts as handled even when it
	 * changes nothing. For example, Ctrl-free A with no selected object returns true without a
	 * call.
	 */
	@Override
	public boolean handleKeyEvent(KeyEvent e) {
		boolean keyHandled = false;
		if (isKey(KeyEvent.VK_ESCAPE, e)) {
			// Any running action is aborted before the selection is cleared.
			sceneController.setAbortAction();
			sceneController.setClearSelection();
			keyHandled = true;
		} else if (isKey(KeyEvent.VK_Q, e, KeyMappings.CONTROL)) {
			if (sceneModel.getNavigationMode() != CameraHandler.NavigationMode.SELECTION)
				sceneController.setNavigationModeChanged(CameraHandler.NavigationMode.SELECTION);
			if (sceneModel.isRotationMode())
				sceneController.setRotationMode(false);
			keyHandled = true;
		} else if (isKey(KeyEvent.VK_R, e) && !inputState.isAnyMouseButtonsDown()) {
			if (sceneModel.isRotationMode() == false || sceneModel.getNavigationMode() != CameraHandler.NavigationMode.SELECTION) {
				if (sceneModel.getNavigationMode() != CameraHandler.NavigationMode.SELECTION)
					sceneController.setNavigationModeChanged(CameraHandler.NavigationMode.SELECTION);
				sceneController.setRotationMode(true);
			}
			keyHandled = true;
		} else if (isKey(KeyEvent.VK_W, e, KeyMappings.CONTROL)) {
			if (sceneModel.getNavigationMode() != CameraHandler.NavigationMode.ORBIT)
				sceneController.setNavigationModeChanged(CameraHandler.NavigationMode.ORBIT);
			keyHandled = true;
		} else if (isKey(KeyEvent.VK_E, e, KeyMappings.CONTROL)) {
			if (sceneModel.getNavigationMode() != CameraHandler.NavigationMode.FLY)
				sceneController.setNavigationModeChanged(CameraHandler.NavigationMode.FLY);
			keyHandled = true;
		} else if (isKey(KeyEvent.VK_T, e)) {
			sceneController.setSeek();
			keyHandled = true;
		} else if (isKey(KeyEvent.VK_Z, e, KeyMappings.CONTROL)) {
			// Flips between the two policies: HIGHEST_GROUP becomes LOWEST_OBJECT, and any other
			// value becomes HIGHEST_GROUP.
			sceneController.setGroupSelectionPolicy(sceneModel.getGroupSelectionPolicy() == SceneModel.GroupSelectionPolicy.HIGHEST_GROUP ? SceneModel.GroupSelectionPolicy.LOWEST_OBJECT : SceneModel.GroupSelectionPolicy.HIGHEST_GROUP);
			keyHandled = true;
		} else if (isKey(KeyEvent.VK_X, e, KeyMappings.CONTROL)) {
			sceneController.setPivotRotate(!sceneModel.isPivotRotation());
			keyHandled = true;
		} else if (isKey(KeyEvent.VK_A, e, KeyMappings.CONTROL)) {
			// The lock is toggled from the selected object's current value and sent to the
			// controller.
			if (sceneModel.getSelection().getSelectedObject() != null) {
				boolean toggleValue = !sceneModel.getSelection().getSelectedObject().isPositionLocked();
				sceneController.setPositionLocked(toggleValue);
			}
			keyHandled = true;
		} else if (isKey(KeyEvent.VK_S, e, KeyMappings.CONTROL)) {
			if (sceneModel.getSelection().getSelectedObject() != null) {
				boolean toggleValue = !sceneModel.getSelection().getSelectedObject().isRotationLocked();
				sceneController.setRotationLocked(toggleValue);
			}
			keyHandled = true;
		} else if (isKey(KeyEvent.VK_C, e, KeyMappings.CONTROL)) {
			sceneController.setSnapToGrid(!sceneModel.isSnapToGrid());
			keyHandled = true;
		} else if (isKey(KeyEvent.VK_G, e, KeyMappings.CONTROL)) {
			sceneController.setShowGrid(!sceneModel.isShowGrid());
			keyHandled = true;
		}
		else if (!isMacOSX && isKey(KeyEvent.VK_SPACE, e)) {
			sceneController.setStraighten();
			keyHandled = true;
		}
		else if (isKey(KeyEvent.VK_D, e)) {
			sceneController.setEdit();
			keyHandled = true;
		}
		return keyHandled;
	}


	/**
	 * Matches only a KEY_PRESSED event for the key that InputState also reports as down. Each
	 * listed modifier must be up, so passing CONTROL excludes Control combinations rather than
	 * requiring them.
	 */
	private boolean isKey(int key, KeyEvent e, int ... modifiers) {
		boolean isKey = KeyMappings.isKey(key, e) && inputState.isKeyDown(key) && e.getID() == KeyEvent.KEY_PRESSED;
		if (isKey)
			for (int i = 0; i < modifiers.length; i++)
				isKey &= !inputState.isKeyDown(modifiers[i]);
		return isKey;
	}

	
	/**
	 * Each change in Shift state toggles the navigation mode once, except in WALK mode. There the
	 * stored Shift state is left unchanged too, so the next difference seen outside WALK toggles.
	 */
	@Override
	public void handleKeyModifiersChanged() {
		
		boolean isToggleModeDown = inputState.isKeyDown(KeyEvent.VK_SHIFT);
		if(isToggleModeDown != wasToggleModeDown && ! CameraHandler.NavigationMode.WALK.equals(sceneModel.getNavigationMode())) {
			createInputManager.toggleNavigationMode();
			wasToggleModeDown = isToggleModeDown;
		}

		// Multi-select follows whether Control is held, and is set only when the model differs.
		boolean isMultiSelectionModeDown = inputState.isKeyDown(KeyMappings.CONTROL);
		if(isMultiSelectionModeDown != sceneModel.isMultiSelect()) {
			sceneController.setMultiSelect(isMultiSelectionModeDown);
		}
	}
	
	@Override
	public boolean isEventCriteriaSupported(KeyEvent e) {
		// Lists the keys and the modifier this tool claims, through KeyMappings.
		return KeyMappings.isKey(e, KeyMappings.CONTROL, KeyEvent.VK_R, KeyEvent.VK_ESCAPE, KeyEvent.VK_Q,
				KeyEvent.VK_W, KeyEvent.VK_E, KeyEvent.VK_T, KeyEvent.VK_H, KeyEvent.VK_Z,
				KeyEvent.VK_X, KeyEvent.VK_A, KeyEvent.VK_S, KeyEvent.VK_C,
				KeyEvent.VK_G, KeyEvent.VK_SPACE, KeyEvent.VK_D);
	}

}
