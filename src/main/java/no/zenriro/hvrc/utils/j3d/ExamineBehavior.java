/*
 * Turns mouse input on a canvas into camera moves by rewriting the full transform of the view
 * TransformGroup. Java3D calls initialize once the behavior is live to arm a wakeup on mouse,
 * motion and wheel events. processStimulus passes each event to processMouseEvent and must re-arm
 * that wakeup every time. Drags and wheel steps become zoom, rotate or pan, and each of these
 * reads the current view transform, changes it and writes it back. The distance field is the orbit
 * radius: rotation pivots about the point that far along the camera's -z axis, and pan and zoom
 * scale with it.
 */
package no.zenriro.hvrc.utils.j3d;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnAWTEvent;
import org.jogamp.java3d.utils.geometry.ColorCube;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * Mouse controller for Java3D.
 * Mouse controls:
 *  Left Dragging                     - rotate
 *  Right Dragging                    - pan
 *  Middle (or Left+Right) Dragging   - scale in or out
 *  ScrollWheel                       - scale in or out
 */
public class ExamineBehavior extends Behavior {
	/**
	 * Radians per dragged pixel: a 100 pixel drag turns the view by about 0.63 radians.
	 */
	private static final double PIXEL_TO_RADIANS = 0.006283185307179587;

	private Canvas canvas;
	private TransformGroup viewTG;
	private WakeupCondition wakeupCondition;

	private Point lastMousePos;

	/**
	 * Distance from center.
	 */
	public double distance = 5;

	private long lastEnableTime = 0;

	/**
	 * Ignore mouse-events that happened before the behavior was last enabled. Default is <code>true</code>.
	 */
	public boolean ignoreMouseEventsWhenDisabled = true;

	/**
	 * When zooming in and out we can ignore zooming in beyond this distance.
	 */
	public double minimumDistanceWhenZooming = 0;
	public double maximumDistanceWhenZooming = Double.MAX_VALUE;

	/**
	 * @param canvas   necessary for knowing size on screen
	 * @param viewerTG the transformgroup to work on. We SET the full transform for doing the rotation
	 */
	public ExamineBehavior(Canvas canvas, TransformGroup viewerTG) {
		this.canvas = canvas;
		this.viewTG = viewerTG;
		setEnable(true); // enabled by default
		setSchedulingBounds(SGUtils.infiniteSphere);
	}

	/**
	 * Convenience function for setting the camera's view and direction.
	 */
	public void lookAt(Point3d eyePos, Point3d lookAtPos) {
		Transform3D lookTransform = new Transform3D();
		lookTransform.lookAt(eyePos, lookAtPos, new Vector3d(0, 1, 0));
		// Transform3D.lookAt yields the world-to-eye matrix, and inverting it gives the
		// eye-to-world placement the view TransformGroup needs. Example: an eye at (0,5,15) and a
		// target at the origin give a distance of √250 ≈ 15.8, so later rotation orbits the
		// target.
		lookTransform.invert();
		viewTG.setTransform(lookTransform);
		distance = eyePos.distance(lookAtPos);
	}

	@Override
	public void setEnable(boolean enable) {
		super.setEnable(enable);
		if (enable) {
			lastEnableTime = System.currentTimeMillis();
		}
	}

	@Override
	public void initialize() {
		wakeupCondition = new WakeupOnAWTEvent(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		wakeupOn(wakeupCondition);
	}

	@Override
	public void processStimulus(Iterator<WakeupCriterion> iteratorAll) {
		while (iteratorAll.hasNext()) {
			WakeupCriterion criteria = iteratorAll.next();
			if (criteria instanceof WakeupOnAWTEvent) {
				AWTEvent event[] = ((WakeupOnAWTEvent) criteria).getAWTEvent();
				for (AWTEvent awtEvent : event) {
					processMouseEvent((MouseEvent) awtEvent);
				}
			}
		}
		// Without re-arming, the behavior would never wake again.
		wakeupOn(wakeupCondition);
	}

	public void processMouseEvent(MouseEvent event) {
		if (ignoreMouseEventsWhenDisabled) {
			if (event.getWhen() < lastEnableTime) {
				return;
			}
		}


		if (event instanceof MouseWheelEvent) {
			MouseWheelEvent mouseWheelEvent = (MouseWheelEvent) event;
			int wheelRotation = mouseWheelEvent.getWheelRotation(); // + means towards screen
			// One notch multiplies distance by 1.005^20 ≈ 1.105.
			zoom(wheelRotation * 20); // same as dragging up/down 20 pixels
			return;
		}

		switch (event.getID()) {

		case MouseEvent.MOUSE_PRESSED: {
			lastMousePos = event.getPoint();
		}
		break;

		case MouseEvent.MOUSE_DRAGGED: {
			// A drag with no recorded press, for example when the press was dropped as stale, only
			// seeds the position, so the first delta is not measured from an old point.
			if (lastMousePos == null) {
				lastMousePos = event.getPoint();
				break;
			}
			double deltaX = event.getX() - lastMousePos.x;
			double deltaY = event.getY() - lastMousePos.y;
			lastMousePos = event.getPoint();

			int modifiers = event.getModifiersEx();
			// These three flags hold the states of buttons 1, 2 and 3; the combined 1+3 check
			// below must come before the single-button branches or it would never be reached.
			boolean ctrl = (modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0;
			boolean shift = (modifiers & MouseEvent.BUTTON2_DOWN_MASK) != 0;
			boolean alt = (modifiers & MouseEvent.BUTTON3_DOWN_MASK) != 0;

			if (shift || (ctrl && alt)) {
				zoom(deltaY);
			} else if (ctrl) {
				rotate(deltaX * PIXEL_TO_RADIANS, deltaY * PIXEL_TO_RADIANS);
			} else if (alt) {
				// Deltas are fractions of the canvas size times distance, so a drag across the
				// full width moves the camera by distance units. x is negated and screen-down maps
				// to camera +y, so the scene follows the cursor.
				pan(-deltaX / canvas.getWidth(), deltaY / canvas.getHeight());
			}
		}
		break;

		}
	}

	private void pan(double deltaX, double deltaY) {
		translateViewTG(deltaX * distance, deltaY * distance, 0);
	}

	private void zoom(double deltaY) {
		double oldDist = this.distance;
		// Zoom is multiplicative: a distance of 5 with deltaY 20 becomes about 5.53, and the
		// camera moves back 0.53 along its own +z, which keeps the pivot point fixed.
		distance *= Math.pow(1.005, deltaY);
		distance = MathUtils.clamp(distance, minimumDistanceWhenZooming, maximumDistanceWhenZooming);
		translateViewTG(0, 0, distance - oldDist);
	}

	private void translateViewTG(double dx, double dy, double dz) {
		Transform3D viewTransform = new Transform3D();
		viewTG.getTransform(viewTransform);
		Vector3d trans = new Vector3d();
		viewTransform.get(trans);
		Vector3d delta = new Vector3d(dx, dy, dz);
		// Transforming a Vector3d applies only rotation and scale, turning the camera-local offset
		// into world axes before it is added to the translation.
		viewTransform.transform(delta);
		trans.add(delta);
		viewTransform.setTranslation(trans);
		viewTG.setTransform(viewTransform);
	}

	private void rotate(double deltaX, double deltaY) {
		Transform3D viewTransform = new Transform3D();
		viewTG.getTransform(viewTransform);
		Vector3d lookDir = new Vector3d(0, 0, -1);
		viewTransform.transform(lookDir);
		// Pitch and yaw are read back from the current look direction, so any roll in the old
		// transform is lost when the transform is rebuilt with roll 0.
		double pitch = Math.asin(lookDir.y);
		lookDir.negate();
		double yaw = Math.atan2(lookDir.x, lookDir.z);
		yaw -= deltaX;
		pitch -= deltaY;

		final double pitchLimit = 1.4959965017094252;
		// The limit is smaller than π/2, so the camera never looks straight up or down.
		pitch = Math.max(-pitchLimit, Math.min(pitchLimit, pitch));

		Transform3D t = new Transform3D();
		t.setEuler(new Vector3d(pitch, yaw, 0));

		// This is the world-space point distance ahead of the camera, computed before the
		// transform is reset.
		Point3d pivot = new Point3d(0, 0, -distance);
		viewTransform.transform(pivot);

		Transform3D old = new Transform3D();
		old.setTranslation(new Vector3d(0, 0, distance));
		viewTransform.setIdentity();
		viewTransform.setTranslation(new Vector3d(pivot));
		viewTransform.mul(t);
		// The result is translate(pivot)·rotate(pitch,yaw)·translate(0,0,distance): the camera
		// sits distance behind the pivot on its rotated +z axis and faces it.
		viewTransform.mul(old);
		viewTG.setTransform(viewTransform);

	}

	public static void main(String[] args) {
		Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		SimpleUniverse universe = new SimpleUniverse(canvas);

		TransformGroup viewTG = universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);

		ExamineBehavior controller = new ExamineBehavior(canvas, viewTG);
		controller.lookAt(new Point3d(0, 5, 15), new Point3d());

		// The behaviour sits outside the viewTG (just like the ViewPlatform)
		BranchGroup bg = new BranchGroup();
		bg.addChild(controller);
		bg.addChild(new ColorCube());
		universe.addBranchGraph(bg);

		JFrame frame = new JFrame("ExamineBehavior");
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setSize(640, 480);
		frame.add("Center", canvas);
		frame.setVisible(true);
	}
}
