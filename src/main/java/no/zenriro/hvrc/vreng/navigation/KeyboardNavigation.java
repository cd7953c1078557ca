/*
 * Moves a camera object each frame in a first-person walk style, working on its local transform.
 * Keys give a movement direction and a yaw and pitch change in degrees; a mouse drag adds further
 * look, and pitch is then clamped to ±80 degrees. A momentum vector kept between frames is eased
 * toward the wanted movement, scaled by dt, and applied along the camera's horizontal forward and
 * right directions and the world up axis. lastMousePos carries the drag position from one frame to
 * the next.
 */
package no.zenriro.hvrc.vreng.navigation;

import java.awt.Point;
import java.awt.event.KeyEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.KeyCode;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.event.EventSystem;


@I18N
public class KeyboardNavigation extends SimulationComponent {
	public final Property<Boolean> enabled = addObjectProperty("Enabled", true);
	public final Property<Boolean> mouseEnabled = addObjectProperty("MouseEnabled", true);
	public final Property<SimulationObject> camera = addObjectProperty("Camera", SimulationObject.class);
	public final Property<Float> speed = addObjectProperty("Speed", 1.0f);
	public final Property<Float> momentumFactor = addObjectProperty("MomentumFactor", 0.1f);
	public final Property<Float> momentumCutoffFactor = addObjectProperty("MomentumCutoffFactor", 0.1f);
	/**
	 * Degrees per second for the look keys.
	 */
	public final Property<Float> rotateSpeed = addObjectProperty("RotateSpeed", 90.f);
	/**
	 * Degrees of turn per pixel of mouse drag.
	 */
	public final Property<Float> mouseSpeed = addObjectProperty("MouseSpeed", 0.2f);
	
	public final Property<KeyCode> forwardKey = addObjectProperty("ForwardKey", KeyCode.get(KeyEvent.VK_W));
	public final Property<KeyCode> backKey = addObjectProperty("BackKey", KeyCode.get(KeyEvent.VK_S));
	public final Property<KeyCode> leftKey = addObjectProperty("LeftKey", KeyCode.get(KeyEvent.VK_A));
	public final Property<KeyCode> rightKey = addObjectProperty("RightKey", KeyCode.get(KeyEvent.VK_D));
	public final Property<KeyCode> upKey = addObjectProperty("UpKey", KeyCode.get(KeyEvent.VK_PAGE_UP));
	public final Property<KeyCode> downKey = addObjectProperty("DownKey", KeyCode.get(KeyEvent.VK_PAGE_DOWN));

	public final Property<KeyCode> lookLeftKey = addObjectProperty("LookLeftKey", KeyCode.get(KeyEvent.VK_LEFT));
	public final Property<KeyCode> lookRightKey = addObjectProperty("LookRightKey", KeyCode.get(KeyEvent.VK_RIGHT));
	public final Property<KeyCode> lookUpKey = addObjectProperty("LookUpKey", KeyCode.get(KeyEvent.VK_UP));
	public final Property<KeyCode> lookDownKey = addObjectProperty("LookDownKey", KeyCode.get(KeyEvent.VK_DOWN));
	
	/**
	 * Null whenever no mouse button is held, so the first frame of a drag only records a position
	 * and the view does not jump.
	 */
	private Point lastMousePos = null;
	
	/**
	 * Velocity in camera-relative terms (z for back, x for right, y for up) carried across frames.
	 */
	private Vec3 momentum = new Vec3();

	@EventMethod
	public void update(float dt) {
		SimulationObject cameraObject = this.camera.get();
		if (cameraObject == null | !enabled.get()) return;
		
		InputState inputState = getSystem(EventSystem.class).inputState;
		Vec3 movement = new Vec3();
		movement.z += inputState.isKeyDown(forwardKey.get().keyCode) ? -1 : 0;
		movement.z += inputState.isKeyDown(backKey.get().keyCode) ? 1 : 0;
		movement.x += inputState.isKeyDown(leftKey.get().keyCode) ? -1 : 0;
		movement.x += inputState.isKeyDown(rightKey.get().keyCode) ? 1 : 0;
		movement.y += inputState.isKeyDown(upKey.get().keyCode) ? 1 : 0;
		movement.y += inputState.isKeyDown(downKey.get().keyCode) ? -1 : 0;
		
		// Pressing two keys at once does not move faster: W plus D gives (1, 0, -1), which is
		// rescaled to length speed; a zero vector is left alone since it has no direction.
		if (movement.lengthSquared() > 0) {
			movement.setLength(speed.get());
		}
		
		Mat4 t3d = new Mat4(cameraObject.getTransform().localTransform.get());
		Vec3 euler = t3d.getEulerDeg();
		euler.y += inputState.isKeyDown(lookLeftKey.get().keyCode) ? rotateSpeed.get() * dt : 0;
		euler.y += inputState.isKeyDown(lookRightKey.get().keyCode) ? -rotateSpeed.get() * dt : 0;
		euler.x += inputState.isKeyDown(lookUpKey.get().keyCode) ? rotateSpeed.get() * dt : 0;
		euler.x += inputState.isKeyDown(lookDownKey.get().keyCode) ? -rotateSpeed.get() * dt : 0;
		
		Point mousePos = inputState.isAnyMouseButtonsDown() ? new Point(inputState.getMousePos()) : null;
		
		if (mouseEnabled.get() && mousePos != null && lastMousePos != null) {
			int mdx = mousePos.x - lastMousePos.x;
			int mdy = mousePos.y - lastMousePos.y;
			
			euler.x -= mouseSpeed.get() * mdy;
			euler.y -= mouseSpeed.get() * mdx;
		}
		
		lastMousePos = mousePos;
		// Keeping pitch within ±80 degrees also means the flattened forward vector below never
		// shrinks to zero.
		euler.x = MathUtils.clamp(euler.x, -80, 80);
		
		t3d.setEulerDeg(euler);
		
		// Ease the momentum towards the wanted movement, snapping when close enough
		Vec3 momDir = new Vec3(movement).sub_(momentum);
		// With speed 1 and cutoff 0.1 a gap under 0.1 snaps at once; otherwise momentum closes 10%
		// of the gap each frame, so starting from rest it goes 0.1, 0.19, 0.271 and so on.
		momDir.scale(momDir.length() < speed.get() * momentumCutoffFactor.get() ? 1 : momentumFactor.get());
		momentum.add(momDir);
		// movement now holds this frame's displacement instead of the wanted direction.
		movement.set_(momentum).scale(dt);
		
		Vec3 dmv = new Vec3(t3d.getForward());
		// Forward loses its vertical part before normalizing, so looking up or down does not
		// change the walking speed; -z is used because the forward key adds -1.
		dmv.set(1, 0).normalize_().scale_(-movement.z);

		// Vertical moves follow the world up axis, whatever the camera pitch.
		Vec3 vmv = new Vec3(0, 1, 0).scale_(movement.y);
		Vec3 rmv = new Vec3(t3d.getRight()).set(1, 0).normalize_().scale_(movement.x);
		
		t3d.setTranslation((new Vec3(t3d.getTranslation()).add_(dmv).add_(rmv).add_(vmv)));
		
		cameraObject.getTransform().localTransform.set(t3d);
	}

}
