/*
 * Orbits, zooms and pans a camera object with the mouse, working on the camera's world transform.
 * The orbit point is never stored: it is the point `distance` units along the camera's local -Z,
 * found by translating the world transform, so every operation keeps `distance` and the transform
 * in step. Mouse events arrive through mouseEvent and are dispatched in handleMouseEvent to zoom,
 * pan or one of two orbit modes. A press with the menu shortcut key and button 1 stores a pick and
 * the camera transform in pressPick and pressT3D, and later button-1 drags read them to orbit
 * around the picked world point, so that press has to come before the drag.
 */
package no.zenriro.hvrc.vreng.navigation;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.event.EventSystem;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.vecmath.Tuple3f;

@I18N
public class ExamineNavigation extends SimulationComponent {
	public final Property<Boolean> enabled = addObjectProperty("Enabled", false);
	public final Property<SimulationObject> camera = addObjectProperty("Camera", SimulationObject.class);
	/**
	 * Length of the view axis from the camera to the implicit orbit point; setTarget and every
	 * zoom rewrite it.
	 */
	public final Property<Float> distance = addObjectProperty("Distance", 10.0f);

	public final Property<Tuple3f> target = addMethod("Target");
		
	/**
	 * Radians per pixel as a fraction of a full turn: a 100-pixel drag gives 100 * 0.001 * 2π ≈
	 * 0.63 rad.
	 */
	private double examineSpeedFactor = 0.001;

	/**
	 * Set together with pressT3D by a shortcut-key button-1 press and cleared by any other press,
	 * so pressT3D is only read while a pick exists.
	 */
	private Pick pressPick = null;
	private Mat4 pressT3D = null;

	/**
	 * Floor applied to distance before zooming, so a distance of zero can still grow again.
	 */
	private final float epsilon = 0.00001f;
	
    private Transform getCameraTransform() {
		SimulationObject cameraObject = this.camera.get();
		return cameraObject != null ? cameraObject.getTransform() : null;
	}

	/**
	 * Points the camera at targetPos and sets distance to the gap, so getTarget afterwards returns
	 * that same point; the camera position itself stays where it is.
	 */
	protected void setTarget(Tuple3f targetPos) {
	    Transform transform = getCameraTransform();
	    if (transform == null) return;
	    
	    Mat4 cameraPos = transform.getWorldTransform();
		Vec3 camPos = cameraPos.getTranslation();
		Vec3 targetDir = new Vec3(targetPos).sub_(camPos);
		Vec3 horVelocity = new Vec3(targetDir).set(1, 0);
		
		// Skip when the target is (almost) straight above or below the camera
		if (horVelocity.length() > targetDir.length() * 0.0001) {
			// The look-at matrix is inverted before being stored as the camera's world transform.
			cameraPos.lookAtDir(targetDir);
			cameraPos.invert();

			distance.set(camPos.distance(targetPos));
			transform.setWorldTransform(cameraPos);
		}
	}
	
	/**
	 * Walks distance units down the camera's -Z to recover the orbit point; without a camera it
	 * returns a zero vector.
	 */
	public Vec3 getTarget() {
		Transform transform = getCameraTransform();
		if (transform == null) return new Vec3();

	    Mat4 cameraPos = transform.getWorldTransform();
		cameraPos.translate(new Vec3(0, 0, -distance.get()));
		return cameraPos.getTranslation();
	}
	
	@EventMethod
	public void mouseEvent(MouseEvent event) {
		SimulationObject cameraObject = this.camera.get();
		if (cameraObject != null && enabled.get()) {
			handleMouseEvent(event,
				getSystem(EventSystem.class).inputState);
		}
	}

	/**
	 * Returns true when the camera transform was changed; synchronized because it reads and writes
	 * pressPick and pressT3D.
	 */
	public synchronized boolean handleMouseEvent(MouseEvent event, InputState currentInputState) {
	    boolean updated = false;

	    Transform transform = getCameraTransform();
	    if (transform == null) return false;
	    
		if (event instanceof MouseWheelEvent) {
			MouseWheelEvent wheelEvent = (MouseWheelEvent)event;
			// Each wheel notch counts as 20 zoom steps: one notch of +1 gives 1.005^20 ≈ 1.105, so
			// distance grows by about 10%.
			updated = zoomExamine(transform, wheelEvent.getWheelRotation() * 20);

		} else {
			int modifiersEx = event.getModifiersEx();
			// The drag delta comes from the shared input state, not from the event itself.
			Point mouseDelta = currentInputState.getMouseDelta();

			switch (event.getID()) {
			
				case MouseEvent.MOUSE_PRESSED: {
					boolean nagivationButtonDown = (event.getButton() == MouseEvent.BUTTON1);
					// Tests whether the menu shortcut key modifier is held, whatever its name
					// suggests.
					boolean mouseWheelButtonDown = (event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0;

					if (mouseWheelButtonDown && nagivationButtonDown) {
						// World-space hit under the cursor, used later as the orbit pivot.
						pressPick = getWorld().getSystem(SceneGraphSystem.class).getViewer().pick(event);
						pressT3D = transform.getWorldTransform();
						updated = true;
					}
					else {
						pressPick = null;
					}
					break;
				}

				case MouseEvent.MOUSE_DRAGGED: {
					boolean mouseButton1Down = (modifiersEx & MouseEvent.BUTTON1_DOWN_MASK) != 0;
					boolean mouseButton2Down = (modifiersEx & MouseEvent.BUTTON2_DOWN_MASK) != 0;
					boolean mouseButton3Down = (modifiersEx & MouseEvent.BUTTON3_DOWN_MASK) != 0;

					// Middle button, or left and right together, zoom by vertical mouse movement.
					if (mouseButton2Down || (mouseButton1Down && mouseButton3Down)) {
						updated = zoomExamine(transform, mouseDelta.y);
					}
					else {
						if (mouseButton1Down) {
							double rotationY = mouseDelta.y * examineSpeedFactor * Math.PI * 2;
							double rotationX = mouseDelta.x * examineSpeedFactor * Math.PI * 2;

							// Without a hit under the press point the camera orbits its implicit
							// target instead.
							if (pressPick == null || !pressPick.foundIntersection()) {
								updated = rotateZoomExamine(transform, rotationX, rotationY, 1.0d);
							}
							else {
								updated = rotateAroundPressedPick(transform, rotationX, rotationY);
							}
						}

						if (mouseButton3Down) {
							Canvas3D canvas3D = getWorld().getSystem(SceneGraphSystem.class).getViewer().getCanvas3D();

							// Deltas are fractions of the canvas size; X is negated so a drag to
							// the right moves the camera along its left.
							double deltaX = -mouseDelta.x / (double)canvas3D.getWidth();
							double deltaY = mouseDelta.y / (double)canvas3D.getHeight();

							panExamine(transform, deltaX, deltaY);
							updated = true;
						}
					}
					break;
				}
			}
		}
		return updated;
	}

	/**
	 * Scales the fractions by distance, so with distance 10 a drag across the full canvas width
	 * moves the camera 10 units along its right axis.
	 */
	private void panExamine(Transform transform, double amountX, double amountY) {
		Mat4 cameraT = transform.getWorldTransform();

		Vec3 localXAxis = cameraT.getRight();
		Vec3 localYAxis = cameraT.getUp();

		localXAxis.scale(amountX * distance.get());
		localYAxis.scale(amountY * distance.get());

		Vec3 translation = cameraT.getTranslation();
		translation.add(localXAxis);
		translation.add(localYAxis);
		cameraT.setTranslation(translation);
		transform.setWorldTransform(cameraT);
	}

	/**
	 * An amount of 0 gives a factor of 1.0, which rotateZoomExamine treats as no change and
	 * returns false.
	 */
	private boolean zoomExamine(Transform transform, int amount) {
		return rotateZoomExamine(transform, 0.0, 0.0, Math.pow(1.005, amount));
	}

	/**
	 * The order matters: move forward to the orbit point, rotate there, rescale distance, then
	 * move back, so the orbit point stays fixed while the camera circles it.
	 */
	private boolean rotateZoomExamine(Transform transform, double rotationX, double rotationY, double zoom) {
		if (rotationX != 0.0 || rotationY != 0.0 || zoom != 1.0) {
			Mat4 cameraT = transform.getWorldTransform();
			cameraT.translate(new Vec3(0, 0, -distance.get()));
			rotate(cameraT, rotationX, rotationY);
			distance.set((float) (Math.max(epsilon, distance.get()) * zoom));
			cameraT.translate(new Vec3(0, 0, distance.get()));
			transform.setWorldTransform(cameraT);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * netMove is the camera's offset from the pick in the press-time frame; applying it after the
	 * rotated orientation is placed at the pick keeps the camera at the same distance from the
	 * pick, swung by the rotation.
	 */
	private boolean rotateAroundPressedPick(Transform transform, double rotationX, double rotationY) {
		if (rotationX != 0.0 || rotationY != 0.0) {
			Mat4 delta = new Mat4(pressT3D).setTranslation(pressPick.getIntersectionWorld());
			Mat4 netMove = new Mat4(delta).invert_().mul_(pressT3D);

			Mat4 cameraT = transform.getWorldTransform();
			rotate(cameraT, rotationX, rotationY);

			cameraT.setTranslation(pressPick.getIntersectionWorld());
			cameraT.mul(netMove);
			transform.setWorldTransform(cameraT);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Yaw takes the X rotation and pitch is clamped to ±π/2: a pitch of 1.5 minus a rotationY of
	 * -0.2 gives 1.7, which clamps to about 1.571.
	 */
	private void rotate(Mat4 cameraTransform, double rotationX, double rotationY) {
		if (rotationX != 0.0 || rotationY != 0.0) {
			Vec3 euler = Mat4.getEuler(cameraTransform);
			euler.y -= rotationX;
			euler.x = (float) Math.max(-Math.PI / 2, Math.min(Math.PI / 2, euler.x - rotationY));
			cameraTransform.setEuler(euler);
		}
	}
}
