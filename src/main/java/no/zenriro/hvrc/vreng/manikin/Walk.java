/*
 * Turns keyboard and mouse-drag input into the manikin's motion each frame: a horizontal walk step
 * for the character controller, a yaw look direction, and a clamped camera pitch that also drives
 * the head tilt animation. handleWalk finds the world's ManikinCreator and caches it, dropping the
 * cache when the application's world changes. handleFrustum reads the same cache, so it does
 * nothing until handleWalk has found a creator.
 */
package no.zenriro.hvrc.vreng.manikin;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.bullet.BulletVec3;
import no.zenriro.hvrc.vreng.bullet.CharacterController;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

public class Walk {

    public final Application application;
    private ManikinCreator manikinCreator;
    public float rotationSpeed = 0.2f;
    public float walkVelocity = .01f;
    public int walkMouseClamp = 200;


    public Walk(Application application) {
        super();
        this.application = application;
    }

    /**
     * Clamp times velocity gives the most forward vectors a drag can add before frame scaling;
     * with the defaults, 200 * 0.01 = 2.
     */
    public float getMaxWalkSpeed() {
        return walkMouseClamp * walkVelocity;
    }


    public void handleWalk(InputState inputState) {

        World world = application.getWorld();
        if (manikinCreator != null && world != manikinCreator.getWorld()) {
            //world has changed
            manikinCreator = null;
        }
        // The world is searched again each frame until a creator appears; with none, or with no
        // controller, the frame changes nothing.
        if (manikinCreator == null) {
            manikinCreator = world.getComponent(ManikinCreator.class);
            if (manikinCreator == null) {
                return;
            }
        }
        CharacterController controller = manikinCreator.controller;
        if (controller == null) {
            return;
        }

        float dt = world.getFrameDurationSec();

        boolean[] keyState = inputState.keyState;
        Transform transform = controller.getTransform();
        Vec3 forward = transform.getForward();
        Vec3 right = transform.getRight();
        Vector3f walkDir = new Vector3f(0, 0, 0);
        // W moves against the transform's forward vector and S along it; D and A likewise use the
        // right vector with opposite signs.
        if (keyState[KeyEvent.VK_W])
            walkDir.sub(forward);
        if (keyState[KeyEvent.VK_S])
            walkDir.add(forward);
        if (keyState[KeyEvent.VK_A])
            walkDir.add(right);
        if (keyState[KeyEvent.VK_D])
            walkDir.sub(right);

        if (inputState.isMouseButtonDown(MouseEvent.BUTTON1)) {
            // A downward left-drag of 300 pixels is clamped to 200 and adds 200 * 0.01 = 2 forward
            // vectors, the same sense as S; an upward drag walks the other way.
            float mouseYDrag = MathUtils.clamp(inputState.getMouseDragDelta(MouseEvent.BUTTON1).y, -walkMouseClamp, walkMouseClamp);
            walkDir.scaleAdd(mouseYDrag * walkVelocity, forward, walkDir);
        }
        if (inputState.isMouseButtonDown(MouseEvent.BUTTON3)) {
            // The right button walks like the left one and also strafes, subtracting the clamped
            // horizontal drag along the right vector.
            int mouseXDrag = MathUtils.clamp(inputState.getMouseDragDelta(MouseEvent.BUTTON3).x, -walkMouseClamp, walkMouseClamp);
            float mouseYDrag = MathUtils.clamp(inputState.getMouseDragDelta(MouseEvent.BUTTON3).y, -walkMouseClamp, walkMouseClamp);
            walkDir.scaleAdd(mouseYDrag * walkVelocity, forward, walkDir);
            walkDir.scaleAdd(-mouseXDrag * walkVelocity, right, walkDir);
        }

        // Scaling by dt turns the rate into this frame's step, e.g. 2 * 0.016 = 0.032; y is zeroed
        // afterwards so the step stays horizontal however the transform is tilted.
        walkDir.scale(dt); //frame duration in sec
        walkDir.y = 0; // reset Y direction
        controller.getController().setWalkDirection(new BulletVec3(walkDir));

        // Each turn key changes yaw by dt * rotationSpeed per frame, e.g. 0.016 * 0.2 = 0.0032;
        // left or middle horizontal drags turn by that amount per pixel, with no clamp.
        float lookDirection = controller.lookDirection.get();
        if (keyState[KeyEvent.VK_LEFT])
            lookDirection += dt * rotationSpeed;
        if (keyState[KeyEvent.VK_RIGHT])
            lookDirection -= dt * rotationSpeed;
        if (inputState.isMouseButtonDown(MouseEvent.BUTTON1))
            lookDirection -= inputState.getMouseDragDelta(MouseEvent.BUTTON1).x * dt * rotationSpeed;
        if (inputState.isMouseButtonDown(MouseEvent.BUTTON2))
            lookDirection -= inputState.getMouseDragDelta(MouseEvent.BUTTON2).x * dt * rotationSpeed;

        controller.lookDirection.set(lookDirection);

        //camera
        if (manikinCreator.cameraObj != null) {
            Transform cameraTransform = manikinCreator.cameraObj.getTransform();
            // Pitch is the x Euler angle in degrees, as the radians conversion below shows; the
            // keys and the middle-button vertical drag change it before the clamp.
            Tuple3f localEuler = cameraTransform.localEuler.get();
            if (keyState[KeyEvent.VK_UP])
                localEuler.x += dt * rotationSpeed;
            if (keyState[KeyEvent.VK_DOWN])
                localEuler.x -= dt * rotationSpeed;
            if (inputState.isMouseButtonDown(MouseEvent.BUTTON2))
                localEuler.x -= inputState.getMouseDragDelta(MouseEvent.BUTTON2).y * dt * rotationSpeed;
            //limit to head tilt range
            localEuler.x = MathUtils.clamp(localEuler.x, -70f, 70f);
            cameraTransform.localEuler.set(localEuler);

            //animation - set head tilt
            if (manikinCreator.manikinAnimation != null)
                manikinCreator.manikinAnimation.headTilt.set((float) Math.toRadians(localEuler.x));
        } else {
            System.err.println("viewObject is null");
        }

    }

    /**
     * Mouse coordinates become fractions of the canvas size, e.g. x 320 on a 640-wide canvas gives
     * 0.5, and the view's field of view is converted from radians to degrees.
     */
    public void handleFrustum(InputState inputState, boolean visible) {
        if (manikinCreator == null) {
            return;
        }
        Canvas3D canvas = application.getWorld().getSystem(SceneGraphSystem.class).getViewer().getCanvas3D();
        Frustum frustum = manikinCreator.frustum;
        if (frustum != null) {
            frustum.getTransform().visible.set(visible);
            frustum.mouseX.set((float) inputState.mouseX / canvas.getWidth());
            frustum.mouseY.set((float) inputState.mouseY / canvas.getHeight());
            frustum.aspectRatio.set((float) canvas.getWidth() / canvas.getHeight());
            frustum.fieldOfView.set((float) Math.toDegrees(canvas.getView().getFieldOfView()));
            frustum.showMouse.set(inputState.isMouseInside || inputState.isAnyMouseButtonsDown());
        }
    }
}
