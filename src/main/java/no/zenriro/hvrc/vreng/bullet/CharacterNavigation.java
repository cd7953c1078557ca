/*
 * Turns keyboard and mouse input into movement and view rotation for a CharacterController, once
 * per update(tpf) call. Held keys give a local move vector of length speed, which is smoothed
 * through a persistent momentum, scaled by tpf, turned by the yaw and written to the controller's
 * walkDirection; the yaw goes to lookDirection. Pitch comes from keys or vertical mouse drag and
 * is written to the optional head object's local Euler x. The last mouse position and the previous
 * space-key state carry over between calls. Nothing happens while no controller is set or the
 * component is disabled.
 */
package no.zenriro.hvrc.vreng.bullet;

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

import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

@I18N(bundle="no/zenriro/hvrc/vreng/navigation/navigation")
public class CharacterNavigation extends SimulationComponent {
    public final Property<Boolean> enabled = addObjectProperty("Enabled", true);
    public final Property<Boolean> mouseEnabled = addObjectProperty("MouseEnabled", true);
    
	@I18N(bundle="no/zenriro/hvrc/vreng/bullet/bullet")
	public final Property<CharacterController> characterController = addObjectProperty("CharacterController", CharacterController.class);
    
	@I18N(bundle="no/zenriro/hvrc/vreng/bullet/bullet")
	public final Property<SimulationObject> head = addObjectProperty("Head", SimulationObject.class);

	public final Property<Float> speed = addObjectProperty("Speed", 1.0f);
	public final Property<Float> momentumFactor = addObjectProperty("MomentumFactor", 0.1f);
	public final Property<Float> momentumCutoffFactor = addObjectProperty("MomentumCutoffFactor", 0.1f);
    public final Property<Float> rotateSpeed = addObjectProperty("RotateSpeed", 90.0f); // degrees per second
    /**
     * Degrees of rotation per pixel of mouse drag.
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
     * Null whenever no mouse button is down, so the first frame of a drag only records a position
     * and rotates nothing.
     */
    private Point lastMousePos = null;
    
    /**
     * Smoothed velocity in local (pre-yaw) space, in units per second, kept between frames.
     */
    private Vec3 momentum = new Vec3();
    
    @EventMethod
    public void update(float tpf) {
        CharacterController c = characterController.get();
        if (c == null || !enabled.get())
            return;
        
        InputState in = getSystem(EventSystem.class).inputState;
        
        Vec3 diff = new Vec3();
        // Forward is local -Z; opposing keys held together cancel to zero.
        diff.z += in.isKeyDown(forwardKey.get().keyCode) ? -1 : 0;
        diff.z += in.isKeyDown(backKey.get().keyCode) ? 1 : 0;
        diff.x += in.isKeyDown(leftKey.get().keyCode) ? -1 : 0;
        diff.x += in.isKeyDown(rightKey.get().keyCode) ? 1 : 0;
        diff.y += in.isKeyDown(upKey.get().keyCode) ? 1 : 0;
        diff.y += in.isKeyDown(downKey.get().keyCode) ? -1 : 0;

        // Scales to speed so diagonals are no faster: W plus D gives (1,0,-1), length about 1.414,
        // rescaled to 1 at default speed; with no keys the vector stays zero and momentum decays.
        if (diff.lengthSquared() > 0)
            diff.setLength(speed.get());

        Vec3 newmom = new Vec3(diff).sub_(momentum);
        // Momentum closes a fraction momentumFactor of the gap to the target each call, or the
        // whole gap once it is shorter than speed*momentumCutoffFactor; with defaults, starting
        // from rest it goes 0.1, 0.19, and so on, and snaps to 1 after about 22 calls, independent
        // of tpf.
        newmom.scale(newmom.length() < speed.get()*momentumCutoffFactor.get() ? 1 : momentumFactor.get());
        momentum.add(newmom);
        
        // The diff vector is reused as this frame's displacement.
        diff.set_(momentum).scale(tpf);
        
        float lookDir = c.lookDirection.get();
        lookDir += in.isKeyDown(lookLeftKey.get().keyCode) ? rotateSpeed.get() * tpf : 0;
        lookDir += in.isKeyDown(lookRightKey.get().keyCode) ? -rotateSpeed.get() * tpf : 0;

        SimulationObject h = head.get();
        // Without a head object, pitch is still computed on a scratch vector but goes nowhere.
        Tuple3f lookUpDown = h == null ? new Vector3f() : h.getTransform().localEuler.get();
        lookUpDown.x += in.isKeyDown(lookUpKey.get().keyCode) ?  rotateSpeed.get() * tpf : 0;
        lookUpDown.x += in.isKeyDown(lookDownKey.get().keyCode) ? -rotateSpeed.get() * tpf : 0;

        Point mousePos = (in.isAnyMouseButtonsDown()) ? new Point(in.getMousePos()) : null;
        
        if (mouseEnabled.get() && mousePos != null && lastMousePos != null) {
            int dx = mousePos.x - lastMousePos.x;
            int dy = mousePos.y - lastMousePos.y;
            
            // Dragging up raises the pitch; dragging right lowers the yaw.
            lookUpDown.x -= dy * mouseSpeed.get();
            lookDir -= dx * mouseSpeed.get();
        }
        lastMousePos = mousePos;

        // Pitch is limited to plus or minus 80 degrees.
        lookUpDown.x = MathUtils.clamp(lookUpDown.x, -80, 80);
        if (h != null)
            h.getTransform().localEuler.set(lookUpDown);
        
        
        
        // walkDirection receives the translation of a matrix built by rotating lookDir degrees
        // about Y and then translating by diff.
        Mat4 t = new Mat4().rotateEulerDeg(0, lookDir, 0);
        t.translate(diff);

        
        // Setting these properties fires CharacterController.propertyChange, which forwards the
        // walk vector to Bullet and the yaw to the transform.
        c.walkDirection.set(t.getTranslation());
        c.lookDirection.set(lookDir);
        
        // TODO: testing jump
        
        boolean jump = in.isKeyDown(KeyEvent.VK_SPACE);
        // Jumps only on the frame space goes down; holding it does not repeat, and the maximum
        // jump height is set to 10 before each jump.
        if (!wasSpacePressed && jump) {
            
            System.out.println("jump " + c.getController().canJump());
            
            c.getController().setMaxJumpHeight(10);
            
            c.getController().jump();
        }
        
        wasSpacePressed = jump;
        
    }
    
    /**
     * Space-key state from the previous update, for edge detection.
     */
    private boolean wasSpacePressed = false;
    
}
