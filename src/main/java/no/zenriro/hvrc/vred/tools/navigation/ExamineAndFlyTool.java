package no.zenriro.hvrc.vred.tools.navigation;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.tools.compass.Compass;
import no.zenriro.hvrc.vred.tools.compass.CompassUser;
import no.zenriro.hvrc.vred.tools.viewpoint.ViewpointTool;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Tuple3f;

/**
 * ExamineAndFlyTool
 * 
 * Implements examine and fly mode. 
 * 
 */
public class ExamineAndFlyTool extends DefaultPropertyOwner 
implements CompassUser, ViewpointTool.User
{
	public enum Mode {
		EXAMINE, FLY, PAN, ZOOM, ROTATE, FLY_PAN, INTERSECTION_EXAMINE, INTERSECTION_ZOOM, INTERSECTION_PAN
	};

	public static final String EXAMINE = "EXAMINE";	// constants to be able to share same InputActionEvent
	public static final String PAN = "PAN";
	public static final String ZOOM = "ZOOM";
	public static final String FLY = "FLY";
	public static final String ROTATE = "ROTATE";	
	
	public final Property<Float> distance = addObjectProperty("Distance", 10f); 			// distance from viewer to center of rotation.
	/**
	 * Null unless a shortcut-key press with a zoom combination picked a point; targeted zoom then
	 * rescales this instead of distance.
	 */
	private Float altDistance=null;	// distance to the pivot point picked while ctrl is pressed
	
	public final Property<Boolean> enabled = addObjectProperty("Enabled",false); 		// enable this or not
	public final Property<Boolean> widgetVisible = addObjectProperty("WidgetVisible", true); // display examine widget or not
	public final Property<Mode> mode = addObjectProperty("Mode", Mode.EXAMINE); 		// current examine and fly mode
	public final Property<Tuple3f> target = addMethod("Target"); 						// position of target (center of examination) 
	public final Property<Float> flyMovementPerPixelPerSecond = addObjectProperty("FlyMovementPerPixelPerSecond", 0.035f); // fly movement sensitivity
	public final Property<Float> rotateDegreesPerPixelPerSecond = addObjectProperty("RotateDegreesPerPixelPerSecond", 0.18f); // fly rotation sensitivity
	public final Property<Float> examineDegreesPerPixel = addObjectProperty("ExamineDegreesPerPixel", 0.36f); // examine sensitivity
	public final Property<Float> zoomFactorPerPixel = addObjectProperty("ZoomFactorPerPixel", 1.005f); // zoom sensitivity

	public InputController keyboardController; // adapter for game controller

	// Examine widget
	private static final int 		WIDGET_PIXEL_SIZE = 40;
	private static final boolean 	SCALE_WIDGET = false;
	private ExamineAndFlyWidget widget; 

	public final ExamineAndFlyToolUser user;
	public Compass compass;

	private boolean draggedSincePress = false;	// true if button1 was dragged since the last press
	private Pick pressPick = null;				// pick from last mouse button press
	private Mat4 pressViewT3D = null;			// current view transform from last mouse button press
	
	/**
	 * Lower bound applied to distances before they are scaled.
	 */
	private final float epsilon = 0.00001f;		// used to avoid +/- infinitive when zoom, lookat or close to target

	private InputActionEvent inputActionEvent = null;
	private int altRightKey=-1; // alternative key to pressed key + right mouse button
	private int altMiddleKey=-1; // alternative key to pressed key + middle mouse button

	public ExamineAndFlyTool(ExamineAndFlyToolUser user) {
		this.user = user;
		widget = new ExamineAndFlyWidget();
		widget.setVisible(enabled.get() && widgetVisible.get());
		user.addBranchGroup(widget);
		// Only negative values are blocked; a zoom factor below 1 reverses the zoom direction.
		flyMovementPerPixelPerSecond.clamp(0f, Float.MAX_VALUE);
		rotateDegreesPerPixelPerSecond.clamp(0f, Float.MAX_VALUE);
		examineDegreesPerPixel.clamp(0f, Float.MAX_VALUE);
		zoomFactorPerPixel.clamp(0f, Float.MAX_VALUE);
	}

	/**
	 * Implementation of ViewpointTool.User.
	 */
	@Override
	public void setViewTransform(Mat4 t3dViewNode, double distance) {
		SGUtils.setWorldTransform(getViewNode(), t3dViewNode);
		this.distance.set((float) distance);
	}
	
	/**
	 * Implementation of ViewpointTool.User.
	 */
	@Override
	public Mat4 getViewTransform() {
		return SGUtils.getWorldTransform(getViewNode());
	}
	
	/**
	 * Implementation of ViewpointTool.User.
	 */
	@Override
	public double getDistanceToTarget() {
		return getDistance();
	}
	
	/**
	 * Implementation of ViewpointTool.User.
	 */
	@Override
	public View getView() {
		return user.getView();
	}
	
	/**
	 * Implementation of ViewpointTool.User.
	 */
	@Override
	public ViewTracker getViewTracker() {
		return user.getViewTracker();
	}
	
	/**
	 * Implementation of ViewpointTool.User.
	 */
	@Override
	public TransformGroup getViewNode() {
		return user.getViewTG();
	}
	
	/**
	 * Implementation of CompassUser.
	 */
	@Override
	public Group getWidgetParent() {
		return (Group) widget.getParent();
	}

	/**
	 * Implementation of CompassUser.
	 */
	@Override
	public double getDistance() {
		return distance.get();
	}

	/**
	 * Implementation of PropertyOwner.
	 */
	@Override
	synchronized protected void ownerPropertyChange(PropertyChangeEvent pce) {
		updateWidget();
	}

	/* Update the position of examine widget. */
	public void updateWidget() {
		// The widget shows only in EXAMINE mode while both enabled and widgetVisible are true.
		widget.setVisible(enabled.get() && mode.get()==Mode.EXAMINE && widgetVisible.get());
		Mat4 t3dWidget = SGUtils.getTransform(getViewNode()); // parent view xform with distance
		t3dWidget.translate(new Vec3(0, 0, -distance.get()));
		// Rotation is cleared so the widget stays aligned with global axes while its position
		// follows the target.
		t3dWidget.setRotation(new Quat4f()); // reset rotation to global direction
		widget.setTransform(t3dWidget);
	}

	/**
	 * Set the target (= center of examination), which may be a point anywhere in the scene,
	 * not understanding any geometry or node, just position.
	 * 
	 * If the position is (almost) straight above or below the viewer, or right on it,
	 * nothing is changed.
	 * 
	 * @param position the new target position in world coordinates
	 */
	protected void setTarget(Tuple3f position) {
		Mat4 t3dView = SGUtils.getWorldTransform(getViewNode());
		Vec3 focus = t3dView.getTranslation();
		Vec3 dirWorld = new Vec3(position).sub_(focus);
		Vec3 planarDirWorld = new Vec3(dirWorld).set(1, 0);
		// Skips targets the view cannot aim at reliably. The part left after set(1, 0) must exceed
		// 1/10000 of the full direction, e.g. more than 0.01 for a 100-unit direction. A target
		// right on the viewer fails too.
		if (planarDirWorld.length() > dirWorld.length() * 0.0001) { // precision problem, close to viewer?
			t3dView.lookAtDir(dirWorld);
			// Inverted after lookAtDir and before being stored as the view node transform.
			t3dView.invert();
			distance.set(focus.distance(position));
			getViewNode().setTransform(t3dView);
			updateWidget();
		}
	}

	/** Get target position. */
	@Override
	public Vec3 getTarget() {
		// The target lies distance units along the view's -z axis, the direction a Java 3D view
		// looks.
		return SGUtils.getTransform(getViewNode()).
		translate(new Vec3(0, 0, -distance.get())).getTranslation();
	}

	/**
	 * Handle mouse dragging/wheel movement.
	 * Mouse wheel zooms in examine modes and moves forward/backward in fly modes,
	 * other mouse events are passed on to the examine/zoom/pan or intersection navigation.
	 */
	synchronized public boolean handleMouseEvent(MouseEvent mouseEvent, InputState inputState) {
		boolean consumed = false;
		if (enabled.get()) {
			// handle mouse wheel zoom/fly explicitly
			if (mouseEvent instanceof MouseWheelEvent) {
				MouseWheelEvent mouseWheelEvent = (MouseWheelEvent) mouseEvent;
				// One wheel notch counts as 20 px of drag. In examine modes that scales the
				// distance by 1.005^20 ≈ 1.105; in fly modes it moves 20 × 0.035 = 0.7 units along
				// the view's z axis.
				int idioDelta = mouseWheelEvent.getWheelRotation() * 20; // must be the same to get same zoom magnitude as idioDelta
				if (isFlyRotateOrFlyPan()) { // do zoom
					consumed = moveFly(0, 0, idioDelta * flyMovementPerPixelPerSecond.get());
				} 			
				else {
					consumed = zoomExamine(idioDelta); // call with full delta to get constant examine magnitude over different mouse wheel resolutions
				}
			}
			else {// other mouse events than mouse wheel
				int id = mouseEvent.getID();

				// Press, drag and release are consumed. A button-1 release with no drag since the
				// press is given back below so it can act as a click pick.
				consumed |= ( 	id == MouseEvent.MOUSE_PRESSED || 
						id==MouseEvent.MOUSE_DRAGGED || 
						id==MouseEvent.MOUSE_RELEASED);

				// The flag is reset only by a button-1 press and set only by a drag with button 1
				// held.
				if (id == MouseEvent.MOUSE_PRESSED  && mouseEvent.getButton()==MouseEvent.BUTTON1)
					// no manipulators active in mouse press, let this be passed through
					draggedSincePress=false; // flag used for know if normal mouse button 1 release drag or a click
				else if (id == MouseEvent.MOUSE_DRAGGED && (mouseEvent.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0)
						draggedSincePress=true;
				else if (id == MouseEvent.MOUSE_RELEASED  && (mouseEvent.getButton()==MouseEvent.BUTTON1) && !draggedSincePress) 
				{ // let normal mouse button 1 release be passed through if it is a on-time click (=pick)
					consumed = false;
				}
				
				// mouse event acted upon by ExamineAndFlyTool
				if (isIntersectionExamine() || isIntersectionZoom() || isIntersectionPan()) {
					handleIntersectionNavigation(mouseEvent, inputState, id); 
				} 
				else // ordinary examine/zoom/pan: orbit around the widget
				{
					handleExamineZoomPan(mouseEvent, inputState, id);  
				} 

			}
		}
		// Runs even when disabled, so the widget is hidden once enabled turns false.
		updateWidget();		
		return consumed;
	}// handleMouseEvent()

	// Peer method to handleExamineZoomPan() but changes only for press and dragged methods.
	// Supposed to be called from handleMouseEvent()
	private void handleIntersectionNavigation(MouseEvent e, InputState inputState, int id) {
		int modsEx = e.getModifiersEx();
		int modsDown = (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0 ? InputEvent.CTRL_DOWN_MASK : 0;	// ctrl+ ...
		boolean button2down = (modsEx & InputEvent.BUTTON2_DOWN_MASK) != 0;
		boolean button1down = (modsEx & InputEvent.BUTTON1_DOWN_MASK) != 0;
		boolean button3down = (modsEx & InputEvent.BUTTON3_DOWN_MASK) != 0;
		if (id == MouseEvent.MOUSE_PRESSED) {
			
			if (isIntersectionExamine() || isIntersectionZoom() || isIntersectionPan()) {
				pressPick = user.pickExcept(e.getX(), e.getY(), null);
				// Kept from the press so later drags work from the view as it was then.
				pressViewT3D = SGUtils.getTransform(getViewNode()); // indep of motion
				// Requires pickExcept to return a Pick, never null. With a hit, distance becomes
				// the hit distance. Without one, a pick is built at distance units along the press
				// view's z axis so drags still have a pivot.
				if (pressPick.getIntersectionWorld()!=null) { 
					// Intersection found so use this to update distance
					distance.set(pressViewT3D.getTranslation().distance(pressPick.getIntersectionWorld()));
				} else {
					// Calculate intersection from distance
					Point3f p3 = new Point3f(new Mat4(pressViewT3D).translate(0,0,-distance.get()).getTranslation());
					pressPick = new Pick(null, null, p3, null);
				}
			} 
		}
		else if (id==MouseEvent.MOUSE_DRAGGED) {
			Point delta = inputState.getMouseDelta();
			if (button1down && isIntersectionExamine()) {
				double radiansPerPixel = examineDegreesPerPixel.get() * Math.toRadians(1);
				// Vertical mouse motion drives pitch and horizontal motion drives yaw, e.g. 10 px
				// × 0.36° = 3.6° ≈ 0.063 rad.
				double rotateHorisontal = (double) delta.y * radiansPerPixel;
				double rotateVertical    = (double) delta.x * radiansPerPixel;

				if (pressPick != null && pressPick.getIntersectionWorld() != null) {
					rotateAroundPressedPick(rotateVertical, rotateHorisontal, pressViewT3D, pressPick.getIntersectionWorld());
				}
			} else if ( (button1down && isIntersectionZoom()) || button2down) {
				zoomIntersection(delta.y);
			} else if ( (button1down && isIntersectionPan()) || button3down) {
				Canvas3D canvas3D=getView().getCanvas3D(0);
				// Pan is a fraction of the canvas size times the distance: 100 px on a 1000 px
				// wide canvas at distance 10 moves 1 unit. x is negated, y is not.
				panExamine(-delta.x / (double)canvas3D.getWidth(), delta.y / (double)canvas3D.getHeight(), distance.get());
			} 
			else {
				// unrecognised modifiers
			}
		}
	}
		
	// Zoom towards or away from the intersection picked at the last press
	private boolean zoomIntersection(int idioDelta) {
		if (idioDelta==0) {
			setInputActionEvent(false, ZOOM);
			return false;
		}		
		double zoomFactor = Math.pow(zoomFactorPerPixel.get(), idioDelta);
		// The floor keeps a collapsed distance above zero; at exactly zero every later factor
		// would leave it at zero and zoom could never back out. Example: 1.005^20 ≈ 1.105, so 20
		// px moves the view about 10% further away.
		distance.set((float)(zoomFactor * Math.max(epsilon, distance.get())));
		// calculate new position from distance and angle to view and target intersection
		Vec3 v = pressViewT3D.getTranslation().sub_(pressPick.getIntersectionWorld()).normalize_();
		Vec3 xlated = new Vec3().scaleAdd_(distance.get(),  v, pressPick.getIntersectionWorld());
		
		Mat4 t3d = SGUtils.getTransform(getViewNode());
		t3d.setTranslation(xlated);
		getViewNode().setTransform(t3d);
		setInputActionEvent(true, ZOOM);
		return true;
	}
	
	/* 
	 * Handle examine/zoom/pan. 
	 * Supposed to be called from handleMouseEvent()
	 * @param e the mouse event to handle
	 * @param inputState mouse info, with the button modifiers down and in motion
	 * @param id the type of event
	 */
	private void handleExamineZoomPan(MouseEvent e, InputState inputState, int id) {
		if (!(isExamining() || isZoom() || isPan())) return; // handled elsewhere

		int modsEx = e.getModifiersEx();
		int modsDown = (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0 ? InputEvent.CTRL_DOWN_MASK : 0;	// ctrl+ ...
		boolean button2down = (modsEx & InputEvent.BUTTON2_DOWN_MASK) != 0;
		boolean button1down = (modsEx & InputEvent.BUTTON1_DOWN_MASK) != 0;
		boolean button3down = (modsEx & InputEvent.BUTTON3_DOWN_MASK) != 0;
		// Holding the alternative middle or right key turns a button-1 drag into a button-2 or
		// button-3 drag.
		if (button1down) { // possibly an alt short-key pressed? then l/m button switched
			if (inputState.isKeyDown(altMiddleKey)) {
				button1down=false;
				button2down=true;
			}
			if (inputState.isKeyDown(altRightKey)) {
				button1down=false;
				button3down=true;
			}
		}
		
		if (id == MouseEvent.MOUSE_PRESSED) {
			// Only a press with the menu shortcut key (modsDown is then CTRL_DOWN_MASK) picks a
			// pivot. Any other press clears both, so drags orbit the widget target again.
			if (modsDown == InputEvent.CTRL_DOWN_MASK ) {				
				// ctrl down: pick the point to navigate around
				pressPick = user.pickExcept(e.getX(), e.getY(), null);
				pressViewT3D = SGUtils.getTransform(getViewNode()); // indep of motion
				// find the adjusted pivotpoint when these key are down
				if ((button2down || (button1down && button3down)) && (pressPick != null  && pressViewT3D != null && pressPick.getIntersectionWorld() != null)) {
						altDistance=pressViewT3D.getTranslation().distance(pressPick.getIntersectionWorld());										
				}
				
			} else {
				pressPick = null;
				altDistance=null;
			}
		}
		else if (id==MouseEvent.MOUSE_DRAGGED) {
			Point delta = inputState.getMouseDelta();
			// Buttons 1 and 3 together zoom the same as button 2.
			if (button2down || (button1down && button3down)) {
				zoomExamine(delta.y, 
						modsDown == InputEvent.CTRL_DOWN_MASK && altDistance!=null);
			} else if (button1down && isExamining()) {
				double radiansPerPixel = examineDegreesPerPixel.get() * Math.toRadians(1);
				double dx = (double) delta.y * radiansPerPixel;
				double dy = (double) delta.x * radiansPerPixel;

				if (pressPick != null && pressPick.foundIntersection()) {
					rotateAroundPressedPick(dy, dx, pressViewT3D, pressPick.getIntersectionWorld());
				} else {
					rotateZoomExamine(dy, dx, 1, false);
				}
			} else if (button1down && isZoom()) {
				zoomExamine(delta.y);
			} else if (button1down && isPan() || button3down) {
				float focus = distance.get();
				// With a pick from a shortcut-key press, pan scales by the distance to the picked
				// point instead of the target distance.
				if (pressPick!=null && pressViewT3D!=null && pressPick.getIntersectionWorld()!=null) {
					focus = pressViewT3D.getTranslation().distance(pressPick.getIntersectionWorld());
				}
				Canvas3D canvas3D=getView().getCanvas3D(0);
				panExamine(-delta.x / (double)canvas3D.getWidth(), delta.y / (double)canvas3D.getHeight(), focus);			
			} else {
				// unrecognised modifiers
			}
		}
	} 
	

	// Pan/relocate in the direction of the mouse moves
	// assuming these are relative view left-up axis. 
	// Distance scales the amount of the mouse move.
	private void panExamine(double dx, double dy, double distance) {
		Mat4 t3d = SGUtils.getTransform(getViewNode());
		Vec3 dxPan = t3d.getRight();
		Vec3 dyPan = t3d.getUp();
		dxPan.scale(dx*distance);
		dyPan.scale(dy*distance);
		Vec3 xlated = t3d.getTranslation();
		xlated.add(dxPan);
		xlated.add(dyPan);
		t3d.setTranslation(xlated);
		getViewNode().setTransform(t3d);	
		setInputActionEvent(true, PAN);
	}
	
	/**
	 * Zoom the viewpoint to and from the target.
	 * A larger zoomFactorPerPixel means faster zoom, between 0.9 and 1.1 is usually OK.
	 * 
	 * @param dy move in pixels
	 * @return true if zoom, false if no zoom
	 */
	private boolean zoomExamine(int dy) {
		return zoomExamine(dy,false );
	}

	/**
	 * Zoom the viewpoint to and from the target.
	 * A larger zoomFactorPerPixel means faster zoom, between 0.9 and 1.1 is usually OK.
	 * 
	 * @param dy move in pixels
	 * @param targeted do target-based navigation if true (needs altDistance !=null) 
	 * @return true if zoom, false if no zoom
	 */
	private boolean zoomExamine(int dy, boolean targeted) {
		boolean b = rotateZoomExamine(0, 0, Math.pow(zoomFactorPerPixel.get(), dy), targeted);
		setInputActionEvent(b, ZOOM);
		return b;
	}

	/**
	 * Rotate and zoom in examine or fly mode (since these modes share same space data
	 * and put their position one distance unit behind their target).
	 *
	 * @param rotateHorisontal rotation in radians horisontally
	 * @param rotateVertical rotation in radians vertically
	 * @param zoomDistanceFactor factor by which to zoom (1=none), which corresponds to distance from model
	 * @param targeted do target-based navigation if true (needs altDistance!=null)
	 * @return true if some change, false if unchanged
	 */
	private boolean rotateZoomExamine(double rotateHorisontal, double rotateVertical, double zoomDistanceFactor, boolean targeted) {
		if (rotateHorisontal == 0 && rotateVertical == 0 && zoomDistanceFactor == 1)
			return false;
		if(targeted && altDistance==null) return false;
		Mat4 t3dView = SGUtils.getTransform(getViewNode());
		// Orbit step: move the frame forward to the pivot, rotate there, rescale the distance,
		// then step back along the new viewing axis. The pivot stays fixed while the view swings
		// around it. Targeted zoom uses altDistance and leaves distance, and so the widget,
		// untouched.
		float d = (targeted)?-altDistance.floatValue():-distance.get();
		t3dView.translate(new Vec3(0, 0, d));
		rotate(t3dView, rotateHorisontal, rotateVertical);
		if(!targeted) {
			distance.set((float)(Math.max(epsilon, distance.get()) * zoomDistanceFactor));
		}
		else {
			altDistance=(float)(Math.max(epsilon, altDistance.floatValue()) * zoomDistanceFactor);
		}
		t3dView.translate(new Vec3(0, 0, (float) (targeted?altDistance:distance.get())));
		getViewNode().setTransform(t3dView);
		setInputActionEvent(true, EXAMINE);
		return true;
	}

	/**
	 * Rotate the view around specified point in world space
	 *
	 * @param rotateHorisontal rotation in radians horisontally
	 * @param rotateVertical rotation in radians vertically
	 * @param pressView		View at the time of the press event
	 * @param pickPoint		Point to rotate around
	 * @return true if some change, false if unchanged
	 */
	private boolean rotateAroundPressedPick(double rotateHorisontal, double rotateVertical, Mat4 pressView, Tuple3f pickPoint) {
		if (rotateHorisontal == 0 && rotateVertical == 0) { // no rotation
			return false;
		}
		Mat4 pressPing = new Mat4(pressView).setTranslation(pickPoint); // Position of intersection	
		// pivotd is the press view expressed relative to a frame at the pick point with the press
		// rotation. Applying it after rotating the current view and moving it onto the pick keeps
		// the view orbiting the pick at its press-time offset.
		Mat4 pivotd = new Mat4(pressPing).invert_().mul_(pressView);
		Mat4 view = SGUtils.getTransform(getViewNode());
		rotate(view, rotateHorisontal, rotateVertical);
		view.setTranslation(pickPoint);
		view.mul(pivotd);
		getViewNode().setTransform(view);
		setInputActionEvent(true, EXAMINE);
		return true;
	}
	
	private static void rotate(Mat4 t3dView, double rotateHorisontal, double rotateVertical) {
		if (rotateHorisontal != 0 || rotateVertical != 0) {
			Vec3 rot = Mat4.getEuler(t3dView);
			rot.y -= rotateHorisontal; 
			// Pitch is clamped to ±90° so the view cannot tip over the top or bottom; yaw is left
			// unbounded.
			rot.x = (float)Math.max(-Math.PI/2, Math.min(Math.PI/2, rot.x-rotateVertical));
			t3dView.setEuler(rot);
		}
	}
	
	/** Update the camera from the current mouse and keyboard controller state. */
	public boolean update(float timeStamp, InputState inputState) {
		boolean consumed = false;
		if (!enabled.get()) {
			// examine and fly is not active
			updateWidget();
			return consumed;
		}
		// Fly modes act per frame while a button is held. Deltas are scaled by timeStamp as
		// elapsed seconds, e.g. a 50 px delta in FLY moves 50 × 0.035 = 1.75 units per second.
		if (isFlyRotateOrFlyPan() && inputState.isAnyMouseButtonsDown()) {
			// check if alt key was used as an alternative to middle/right mouse buttons
			boolean altMouseButtonDown = inputState.isKeyDown(altMiddleKey) || inputState.isKeyDown(altRightKey);

			// fly mode
			if (mode.get()==Mode.FLY && inputState.isMouseButtonDown(MouseEvent.BUTTON1) && !altMouseButtonDown) {
				Point flyRotate = inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON1);
				consumed |= updateFly(timeStamp, consumed, flyRotate);
				setInputActionEvent(consumed, FLY);
			}

			// rotate: button1 in ROTATE mode, button2, or button1 with the alternative middle key
			Point rotate = new Point();
			if (mode.get()==Mode.ROTATE && inputState.isMouseButtonDown(MouseEvent.BUTTON1) && !altMouseButtonDown) {
				Point delta = inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON1);
				rotate.translate(delta.x, delta.y);
				setInputActionEvent(consumed, ROTATE);
			}
			if (inputState.isMouseButtonDown(MouseEvent.BUTTON2)) {
				Point delta = inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON2);
				rotate.translate(delta.x, delta.y);
				setInputActionEvent(consumed, ROTATE);
			}
			if (inputState.isKeyDown(altMiddleKey)) {
				Point delta = inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON1);
				rotate.translate(delta.x, delta.y);
				setInputActionEvent(consumed, ROTATE);
			}

			consumed |= updateRotate(timeStamp, consumed, rotate);

			// pan: button1 in FLY_PAN mode, button3, or button1 with the alternative right key
			Point move = new Point();
			if (mode.get()==Mode.FLY_PAN && inputState.isMouseButtonDown(MouseEvent.BUTTON1) && !altMouseButtonDown) {
				Point delta = inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON1);
				move.translate(delta.x, delta.y);
				setInputActionEvent(consumed, PAN);
			}
			if (inputState.isMouseButtonDown(MouseEvent.BUTTON3)) {
				Point delta = inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON3);
				move.translate(delta.x, delta.y);
				setInputActionEvent(consumed, PAN);
			}
			if (inputState.isKeyDown(altRightKey)) {
				Point delta = inputState.getMouseFreezeDragDelta(MouseEvent.BUTTON1);
				move.translate(delta.x, delta.y);
				setInputActionEvent(consumed, PAN);
			}
			consumed |= updatePan(timeStamp, consumed, move);

			updateWidget();
		}

		// Keyboard or controller navigation runs in every enabled mode, independent of mouse
		// state.
		if (updateKeyboardNavigation(timeStamp)) {
			updateWidget();
		}
		return consumed;
	}

	private boolean updatePan(float timeStamp, boolean consumed, Point move) {
		// Screen y grows downward, so it is negated before being used as the view's y offset.
		consumed |= moveFly((double) (move.x * flyMovementPerPixelPerSecond.get()) * timeStamp, 
							-(double) (move.y * flyMovementPerPixelPerSecond.get()) * timeStamp, 
							0f);
		return consumed;
	}

	private boolean updateRotate(float timeStamp, boolean consumed, Point rotate) {
		consumed |= rotateFly((double) rotate.x * Math.toRadians(rotateDegreesPerPixelPerSecond.get()) * timeStamp, 
				 				(double) rotate.y * Math.toRadians(rotateDegreesPerPixelPerSecond.get()) * timeStamp);
		return consumed;
	}

	private boolean updateFly(float timeStamp, boolean consumed, Point flyRotate) {
		double rotateHorisontal = ((double) flyRotate.x * Math.toRadians(rotateDegreesPerPixelPerSecond.get()));
		double moveForward = flyRotate.y * flyMovementPerPixelPerSecond.get();
		// Fly only yaws; vertical drag becomes forward motion instead.
		consumed |= rotateFly(rotateHorisontal * timeStamp, 0f); // rotate horisontal only
		consumed |= moveFly(0, 0, moveForward * timeStamp);
		return consumed;
	}

	private boolean updateKeyboardNavigation(float timeStamp) {
		if (keyboardController!=null) {
			// handle keyboard/controller navigation
			// separate from mouse controls logic since independent of the state of them
			boolean c=false;
			// 45° per second as radians, negated; e.g. timeStamp 0.1 gives about -0.0785 rad per
			// unit of controller input.
			double rotateDegrees = -(double)Math.toRadians(45) * (double)timeStamp; // 45 degrees per second
			if (isExamining()) {
				double rotateVertical = ((double)keyboardController.getVerticalRotation())*rotateDegrees;
				// Zoom input 1 over 0.1 s gives 1.005^-10 ≈ 0.951, shrinking the distance about
				// 5%.
				c = rotateZoomExamine(((double)keyboardController.getHorisontalRotation())*rotateDegrees,
						rotateVertical, 
						Math.pow(zoomFactorPerPixel.get(), 100.0*timeStamp*(-keyboardController.getZoom())), false);
			} else {
				c = rotateFly(((double)keyboardController.getHorisontalRotation())*rotateDegrees,								
						-timeStamp*keyboardController.getZoom());
				// Outside EXAMINE, vertical rotation input moves along z at 200 units per second
				// per unit of input.
				c |= moveFly(0, 0,(-timeStamp*keyboardController.getVerticalRotation())*200.0);
			}
			// Movement input translates sideways and vertically at the same rate in every mode.
			c |= moveFly(-keyboardController.getHorisontalMovement()*200.0*timeStamp, 
					((double)keyboardController.getVerticalMovement())*200.0*timeStamp, 0f);
			return c;
		}
		return false;
	}

	private boolean isExamining() {
		return mode.get()==Mode.EXAMINE;
	}
	
	private boolean isFlyRotateOrFlyPan() {
		return mode.get()==Mode.FLY || mode.get()==Mode.ROTATE || mode.get()==Mode.FLY_PAN;
	}
	private boolean isPan() {
		return mode.get()==Mode.PAN;
	}
	private boolean isZoom() {
		return mode.get()==Mode.ZOOM;
	}
	private boolean isIntersectionExamine() {
		return mode.get()==Mode.INTERSECTION_EXAMINE;
	}
	private boolean isIntersectionZoom() {
		return mode.get()==Mode.INTERSECTION_ZOOM;
	}
	private boolean isIntersectionPan() {
		return mode.get()==Mode.INTERSECTION_PAN;
	}
	
	/**
	 * Fly
	 */
	private boolean rotateFly(double rotateHorisontal, double rotateVertical) {
		if (rotateHorisontal == 0 && rotateVertical == 0)
			return false; // unchanged
		Mat4 t3dView = SGUtils.getTransform(getViewNode());
		Vec3 rot = Mat4.getEuler(t3dView);
		rot.y -= rotateHorisontal; 
		rot.x = (float)Math.max(-Math.PI/2, Math.min(Math.PI/2, rot.x-rotateVertical));
		t3dView.setEuler(rot);
		getViewNode().setTransform(t3dView);
		return true;
	}
	
	/**
	 * Fly
	 */
	private boolean moveFly(double dir_x, double dir_y, double dir_z) {
		if (dir_x == 0 && dir_y == 0 && dir_z == 0)
			return false; // unchanged
		Mat4 t3dView = SGUtils.getTransform(getViewNode());
		// The offset is applied through Mat4.translate, the same call getTarget uses to step along
		// the view's z axis.
		t3dView.translate(new Vec3(dir_x, dir_y, dir_z));		
		getViewNode().setTransform(t3dView);		
		return true;
	}
	
	private void setInputActionEvent( boolean isConsumed, String action) {
		// Only the last action is kept; getLastInputActionEvent hands it out once and clears it.
		inputActionEvent = new InputActionEvent(this.getClass(),isConsumed, action);
	}
	
	public boolean hasInputActionEvent() {
		return inputActionEvent!=null;
	}
	public InputActionEvent getLastInputActionEvent() {
		InputActionEvent iae = inputActionEvent;
		inputActionEvent = null;
		return iae;
	}

	public void setAltRightMouseButtonKey(int key) {
		this.altRightKey = key;		
	}
	
	public void setAltMiddleMouseButtonKey(int key) {
		this.altMiddleKey = key;		
	}

}
