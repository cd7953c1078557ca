/*
 * Flies a camera object each frame from the update(float) event. Mouse drags, read as frozen drag
 * deltas from the shared input state, steer the camera: button 2 turns it, button 1 turns it and
 * moves it forward or back, and button 3 strafes. Keyboard input is then applied through an
 * InputController that update(float) creates lazily, so it has to run before the three-argument
 * update. Every motion is scaled by dt, so holding a drag gives a steady rate rather than a fixed
 * step.
 */
package no.zenriro.hvrc.vreng.navigation;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.tools.navigation.InputController;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.event.EventSystem;
import no.zenriro.hvrc.vreng.sg.Transform;

@I18N
public class FlyNavigation extends SimulationComponent {
	/**
	 * Drag distance that maps to one unit per second: a 100-pixel button-2 drag at dt 0.02 turns
	 * the camera 100 / 200 * 0.02 = 0.01 rad that frame.
	 */
	private static final double FLY_UNIT_IN_PIXELS = 200.0;
	
	public final Property<Boolean> enabled = addObjectProperty("Enabled", false);
	public final Property<SimulationObject> camera = addObjectProperty("Camera", SimulationObject.class);
	public final Property<Float> flySpeed = addObjectProperty("FlySpeed", 7.0f);

	public InputController keyboardController;

	@EventMethod
	public void update(float dt) {
		SimulationObject cameraObject = this.camera.get();
		if (cameraObject == null || !enabled.get()) return;
		
		InputState inputState = getSystem(EventSystem.class).inputState; 
		if (keyboardController == null) {
			keyboardController = new InputController(inputState);
		}
		update(cameraObject.getTransform(), dt, inputState);
	}

	public boolean update(Transform transform, float dt, InputState inputState) {
		boolean updated = false;
		if (inputState.isAnyMouseButtonsDown()) {
			if (inputState.isMouseButtonDown(MouseEvent.BUTTON2)) {
				double rotationX = inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON2).x / FLY_UNIT_IN_PIXELS * dt;
				double rotationY = inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON2).y / FLY_UNIT_IN_PIXELS * dt;
				updated |= rotateFly(transform, rotationX, rotationY);
			}

			if (inputState.isMouseButtonDown(MouseEvent.BUTTON1)) {
				double rotationX = inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON1).x / FLY_UNIT_IN_PIXELS;
				// A 200-pixel drag with flySpeed 7 and dt 0.1 moves the camera 0.7 units along its
				// Z axis.
				double moveForward = inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON1).y / FLY_UNIT_IN_PIXELS * flySpeed.get() * dt;
				// The non-short-circuit | makes both the turn and the move run every frame.
				updated |= rotateFly(transform, rotationX * dt, 0.0d) |
						moveFly(transform, 0.0d, 0.0d, moveForward);
			}

			if (inputState.isMouseButtonDown(MouseEvent.BUTTON3)) {
				double strafeX = inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON3).x / FLY_UNIT_IN_PIXELS * 2 * dt;
				// Screen Y grows downward in AWT, so it is negated to make an upward drag move the
				// camera up.
				double strafeY = -inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON3).y / FLY_UNIT_IN_PIXELS * 2 * dt;
				updated |= moveFly(transform, strafeX, strafeY, 0.0d);
			}
		}
		// Keyboard navigation does not count towards the returned update flag
		if (updateKeyboardNavigation(transform, dt)) {
		}
		return updated;
	}
	
	private boolean rotateFly(Transform transform, double diffX, double diffY) {
		if (diffX != 0.0 || diffY != 0.0) {
			transform.setWorldTransform(calculateRotateFly(
				transform.getWorldTransform(), diffX, diffY));
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Changes the given matrix in place and returns it; yaw takes diffX and pitch is clamped to
	 * ±π/2.
	 */
	private static Mat4 calculateRotateFly(Mat4 cameraTransform, double diffX, double diffY) {
		Vec3 euler = Mat4.getEuler(cameraTransform);
		euler.y -= diffX;
		euler.x = (float) Math.max(-Math.PI / 2, Math.min(Math.PI / 2, euler.x - diffY));
		cameraTransform.setEuler(euler);
		return cameraTransform;
	}

	private boolean moveFly(Transform transform, double x, double y, double z) {
		if (x != 0.0 || y != 0.0 || z != 0.0) {
			Mat4 cameraTransform = transform.getWorldTransform();
			cameraTransform.translate(new Vec3(x, y, z));
			transform.setWorldTransform(cameraTransform);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * The rates come from these controller values: horizontal rotation turns the camera at dt *
	 * π/4 rad per unit (about 0.0785 at dt 0.1), zoom drives pitch, vertical rotation drives
	 * forward movement scaled by flySpeed, and the two movement values strafe at 2 * dt.
	 */
	private boolean updateKeyboardNavigation(Transform transform, float dt) {
		boolean updated = false;

		double rotX2 = 2;
		double rotX = 0.125 * dt * rotX2 * Math.PI;

		double rotY2 = -dt;
		double rotY = rotY2 * keyboardController.getVerticalRotation();
		
		updated |= rotateFly(transform, -rotX*keyboardController.getHorisontalRotation(), -dt * keyboardController.getZoom());

		double moveSpeed = 2 * dt;
		updated |= moveFly(transform, 0, 0, rotY * flySpeed.get());
		updated |= moveFly(transform,
			-keyboardController.getHorisontalMovement() * moveSpeed,
			keyboardController.getVerticalMovement() * moveSpeed,			
			0);

		return updated;
	}

}
