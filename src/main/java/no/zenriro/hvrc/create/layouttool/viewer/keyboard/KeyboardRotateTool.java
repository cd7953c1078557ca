/*
 * Rotates the current selection about the vertical axis while an arrow key is held, and records
 * the result as one undoable edit when the keys are released. handleKeyEvent watches for the
 * change between no arrow key down and any arrow key down. On press it captures the selection, the
 * starting rotation and the per-object offsets. On release it commits the touched objects through
 * the scene controller and clears that state. update runs each frame and calls rotate, which
 * applies a fixed step at most every 0.2 seconds, so a press must be handled before rotation and
 * selectedObject exist.
 */
package no.zenriro.hvrc.create.layouttool.viewer.keyboard;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.RotateEditor;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapObjectsHandler;
import no.zenriro.hvrc.create.util.viewer.input.FrameUpdateTool;
import no.zenriro.hvrc.create.util.viewer.input.KeyEventTool;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputState;

/**
 * Operate rotation for selected object(s) from keyboard.
 *
 */
public class KeyboardRotateTool implements KeyEventTool, FrameUpdateTool {
	private final static Logger log = Logger.getLogger(KeyboardRotateTool.class.getName());

	private final SceneModel sceneModel;
	private final SceneController sceneController;
	private final InputState inputState;

	/**
	 * isToolEnabled is the outside switch set by setEnabled, while enabled is true only when the
	 * tool is switched on and at least one arrow key is down.
	 */
	private boolean isToolEnabled = false;
	private boolean enabled = false;
	/**
	 * Seconds since the last rotation step; rotate applies a new step once this reaches 0.2.
	 */
	private float elapsedTime = 0f;
	private final float speed = 1.0f;
	private final float altSpeed = 0.1f;
	
	/**
	 * Rotation accumulated over the whole key press, starting from the selected object's rotation;
	 * null between presses.
	 */
	private Mat4 rotation;
	/**
	 * Selected object's rotation at press start, compared on release to see whether anything
	 * really changed.
	 */
	private Mat4 prevTransform;
	private TransformObject selectedObject;
	private List<TransformObject> selectedObjects;

	/**
	 * Each object rotated during the current press, listed once, committed together on release.
	 */
	private final List<TransformObject> touchedObjects = new ArrayList<>();
	/**
	 * Offsets computed by RotateEditor.calcOffset at press start and reused by every step of that
	 * press.
	 */
	private final HashMap<TransformObject, Mat4> compensationMap = new HashMap<>();

	public KeyboardRotateTool(SceneModel sceneModel, SceneController sceneController, InputState inputState) {
		this.sceneModel = sceneModel;
		this.sceneController = sceneController;
		this.inputState = inputState;
	}

	public void setEnabled(boolean enabled) {
		isToolEnabled = enabled;
	}

	@Override
	public boolean handleKeyEvent(KeyEvent ev) {
		// handle key commands
		boolean oldEnabled = enabled;
		// Recomputed on every key event, so releasing the last arrow key or switching the tool off
		// drops it to false.
		enabled = isToolEnabled && inputState.isAnyKeysDown(new int[]{KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
				KeyEvent.VK_UP, KeyEvent.VK_DOWN});

		// Only the edges act: the press edge sets up state and the release edge commits, while
		// repeated events during a hold change nothing here.
		if (oldEnabled != enabled) {

			compensationMap.clear();

			if (enabled) {
				selectedObject = sceneModel.getSelection().getSelectedObject();
				selectedObjects = sceneModel.getSelection().getSelection();

				if (compensationMap.isEmpty()) {
					// fill compensationMap
					RotateEditor.calcOffset(selectedObject, selectedObjects, compensationMap);
				}

				// initialise a rotation matrix
				rotation = new Mat4();

				// keep transform for undo-operation
				prevTransform = new Mat4(selectedObject.getTransform().rotationTransform.get());
				rotation.set(selectedObject.getComponent(TransformComponent.class).rotationTransform.get());

			} else {

				// Commits only if some object was rotated and the selected object's rotation
				// differs from the start, so a press that rotated nothing or ended where it began
				// adds no undo step.
				if (!touchedObjects.isEmpty() && selectedObject != null && prevTransform != null
						&& !prevTransform.equals(selectedObject.getTransform().rotationTransform.get())) {
					log.log(Level.FINE, "Edit finished");

					SnapObjectsHandler.updateIndirectSnapReferences(touchedObjects, sceneModel);

					// obtain changed (dirty) objects - snapping may have modified links
					// for objects that aren't in the source objects
					List<TransformObject> objects = new ArrayList<>();
					objects.addAll(sceneModel.getDirtyObjects());
					objects.addAll(touchedObjects);

					sceneController.setChangedObjects(objects, LayoutToolI18N.getString("Edit"));
				}

				touchedObjects.clear();
				selectedObject = null;
				selectedObjects = null;
				rotation = null;
				prevTransform = null;
			}

			// A large value forces the next rotate call past the 0.2 threshold, so the first step
			// happens on the next frame instead of 0.2 s later.
			elapsedTime = 99999f;  // do first update now
		}
		return enabled;
	}

	@Override
	public void handleKeyModifiersChanged() {
	}

	@Override
	public boolean isEventCriteriaSupported(KeyEvent ev) {
		return KeyMappings.isKey(ev, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN);
	}

	// called once per update loop when there is an active keyboard editor
	@Override
	public boolean update(float dt, InputState inputState) {

		boolean changed = false;
		// Keys are checked again each frame, because enabled only changes on key events.
		boolean keyDown = inputState.isAnyKeysDown(new int[]{KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP,
				KeyEvent.VK_DOWN});

		// key pressed?
		if (enabled && keyDown) {
			rotate(dt, inputState);
			changed = true;
		}
		return changed;
	}

	// adjust rotation
	private boolean rotate(float dt, InputState inputState) {
		if (!enabled) return false;

		boolean changed = false;

		// Limits a held key to one step per 0.2 s whatever the frame rate; at 60 fps about twelve
		// frames pass between steps.
		if (elapsedTime >= 0.2f) {
			Vec3 vec = new Vec3();

			// sensitivity adjustments depending on keys
			if (inputState.isKeyDown(KeyEvent.VK_LEFT)) {
				vec.y += -1.0f;
			}
			if (inputState.isKeyDown(KeyEvent.VK_RIGHT)) {
				vec.y += 1.0f;
			}
			if (inputState.isKeyDown(KeyEvent.VK_UP)) {
				vec.y += -1.0f;
			}
			if (inputState.isKeyDown(KeyEvent.VK_DOWN)) {
				vec.y += 1.0f;
			}

			//  handle angle
			boolean alt = inputState.isKeyDown(KeyEvent.VK_ALT);
			// Alt both shrinks the step and turns off grid snapping for it.
			boolean snapToGrid = !alt && sceneModel.isSnapToGrid();

			// change sensitivity
			if (alt) {
				// With Alt a single key gives a step of 0.1 instead of 1.0.
				vec.scale(altSpeed);
			}
			// calculate delta rotation
			Mat4 delta = new Mat4().rotateEuler(0f, vec.y, 0f);

			// update rotation
			rotation.mul(delta);
			// rotation already includes this delta; a copy is passed so RotateEditor works on its
			// own matrix and not on the running total.
			List<TransformObject> objects = RotateEditor.rotate(new Mat4(rotation), delta, selectedObject,
					selectedObjects, compensationMap,
					sceneModel.isPivotRotation(), snapToGrid);

			changed = !objects.isEmpty();

			// mark rotated objects
			objects.forEach(this::registerTouchedObject);

			elapsedTime = 0;
		}

		// Counted after the reset to 0, so the next step waits for a full 0.2 s of frame time.
		elapsedTime += dt;
		return changed;
	}

	private void registerTouchedObject(TransformObject object) {
		// only add unique objects
		if (!touchedObjects.contains(object)) {
			touchedObjects.add(object);
		}
	}
}
