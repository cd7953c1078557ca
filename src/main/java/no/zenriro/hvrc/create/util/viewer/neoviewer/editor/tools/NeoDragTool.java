/*
 * Lets the user drag a simulation object in the 3D view with the mouse. The object either follows
 * picked surfaces, follows a fallback plane when the ray hits nothing, or spins about its vertical
 * axis in rotate mode. A right-button press or drag turns the selected object to face the picked
 * point, using only a yaw rotation. In handleMouseEvent, a left press runs startTransform, which
 * records the start pose; drags run updateTransform, which writes world transforms directly;
 * release runs endTransform, which hands old and new transform data to the user as an undoable
 * change. A non-null draggedObject marks a drag in progress, and updateWidget keeps the widget on
 * the selected object at a constant pixel size.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.DraggableComponent;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.tools.PickPlane;
import no.zenriro.hvrc.vred.tools.drag.DragTool;
import no.zenriro.hvrc.vred.tools.drag.DragToolUser;
import no.zenriro.hvrc.vred.tools.drag.DragToolWidget;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.BadTransformException;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

public class NeoDragTool extends DefaultPropertyOwner {

	// properties:

	public final Property<Boolean> enabled = addObjectProperty("Enabled", false);
	public final Property<Boolean> widgetEnabled = addObjectProperty("WidgetEnabled", false);
	public final Property<Boolean> dragOnObjectsOnly = addObjectProperty("DragOnObjectsOnly", false);
	/**
	 * Drag normal.<br>
	 * An non-null normal means the the object will be dragged according to the
	 * given normal.<br>
	 * A null normal means that the object will be dragged according to the
	 * pickings, allowing it to be dragged on a target object.
	 */
	public final Property<Vec3> normal = addObjectProperty("Normal", Vec3.class);
	/**
	 * Target on-screen size of the widget; updateWidget converts it into world units at the
	 * widget's current distance from the view.
	 */
	private static final int WIDGET_PIXEL_SIZE = 40;

	/**
	 * Set by startTransform and cleared by endTransform or clear; isTransforming tests only this
	 * field.
	 */
	SimulationObject draggedObject = null;
	/**
	 * Written by updateTransform: the picked surface's object, or the dragged object's parent in
	 * rotate mode. endTransform makes it the parent of the new transform data, and null leaves no
	 * parent.
	 */
	SimulationObject lastTarget = null; // for placement, object or parent
	private Mat4 startWorldT3D; // to compute undo
	/**
	 * World pose from the last successful surface pick, starting as the start pose. Plane dragging
	 * keeps its rotation and scale and anchors the plane at its translation.
	 */
	private Mat4 lastDragT3D;
	/**
	 * Transform data at drag start; it is the undo value and also the base copied for the new
	 * value.
	 */
	private TransformData startWorldTD;

	private DragToolUser user;

	DragToolWidget widget;

	// rotate mode:
	private Point startMousePos; // start mouse start, if in rotate mode
	public final Property<Boolean> rotateMode = addObjectProperty("RotateMode", false);
	/**
	 * Plane from the user, re-posed on every fallback plane drag.
	 */
	private PickPlane pickPlane;

	/**
	 * Component classes that enable look-at; supportsLookAt matches them by exact class, so
	 * subclasses of a listed class do not qualify.
	 */
	private List<Class<? extends SimulationComponent>> lookAtComponents = new ArrayList<Class<? extends SimulationComponent>>();

	/**
	 * Both enabling properties default to false, so the widget starts hidden; it is added to the
	 * scene once here.
	 */
	public NeoDragTool(DragToolUser user2) {
		this.user = user2;
		this.pickPlane = user.createPickPlane();
		this.widget = new DragToolWidget(user.getView().getCanvas3D(0));
		this.widget.setVisible(enabled.get() && widgetEnabled.get());
		user.addBranchGroup(widget);
	}

	@Override
	protected synchronized void ownerPropertyChange(PropertyChangeEvent pce) {
		Object property = pce.getSource();
		// Disabling the tool goes through update, which ends any drag in progress.
		if (property == enabled) {
			update();
		} else if (property == widgetEnabled) {
			updateWidget();
		}
	}

	/**
	 * Replaces the whole list, whereas addLookAtComponents appends; duplicates are kept but only
	 * affect the contains test.
	 */
	public <T extends SimulationComponent> void setLookAtComponents(Class<T>... classes) {
		lookAtComponents.clear();
		lookAtComponents.addAll(Arrays.asList(classes));
	}

	public <T extends SimulationComponent> void addLookAtComponents(Class<T>... classes) {
		lookAtComponents.addAll(Arrays.asList(classes));
	}

	public synchronized void update() {
		// A drag is ended when the tool is disabled or when the current drag selection is no
		// longer the object being dragged.
		if (!enabled.get() || draggedObject != user.getDragSelection()) {
			endTransform();
		}
		updateWidget();
	}

	public synchronized void viewChanged() {
		updateWidget();
	}

	/** Locates the widget on the dragged object. */
	private void updateWidget() {
		// Reads the selection rather than the draggedObject field, so the widget tracks the
		// selected object even when no drag is active.
		SimulationObject draggedObject = user.getDragSelection();
		widget.setVisible(enabled.get() && widgetEnabled.get() && draggedObject != null);
		if (draggedObject != null) {
			Transform draggedTransform = draggedObject.getTransform();
			Mat4 worldT3D = draggedTransform.getWorldTransform();
			Mat4 widgetT3D = worldT3D.translate(draggedTransform.pivot.get()); // world
																				// translation
																				// with
																				// center
																				// as
																				// pivot
			try {
				widget.setTransform(widgetT3D);
			} catch (BadTransformException e) {
				e.printStackTrace();
			}
			// adjust for a constant size,
			// widgetSize = WIDGET_PIXEL_SIZE * pixelWorldSize;
			float worldDistance = Mat4.distance(widget.getTransform(), SGUtils.getWorldTransform(user.getViewNode()));
			float worldSize = WIDGET_PIXEL_SIZE * SGUtils.getPixelWorldSize(user.getView(), worldDistance);
			widget.scaleTG.setTransform(new Mat4().setScale_(worldSize));
		}
	}

	public synchronized boolean handleMouseEvent(MouseEvent me, InputState inputState) {
		boolean consumed = false;
		int modifierEx = me.getModifiersEx();
		// Rotate mode only matters on a press, where startTransform stores a start point if it is
		// set.
		boolean isRotate = rotateMode.get();
		int x = me.getX();
		int y = me.getY();
		switch (me.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			if (me.getButton() == MouseEvent.BUTTON1) {
				consumed = startTransform(x, y, isRotate);
			} else if (me.getButton() == MouseEvent.BUTTON3) {
				consumed = lookAt(x, y);
			}
			break;
		case MouseEvent.MOUSE_RELEASED:
			if (me.getButton() == MouseEvent.BUTTON1) {
				// A release is consumed only when a drag was active; endTransform does nothing
				// otherwise.
				if (isTransforming()) {
					consumed = true;
				}
				endTransform();
			}
			break;
		case MouseEvent.MOUSE_DRAGGED:
			// No button changes state during a drag, so held buttons are read from the extended
			// modifier mask.
			boolean isButton1Down = (modifierEx & InputEvent.BUTTON1_DOWN_MASK) != 0;
			boolean isButton3Down = (modifierEx & InputEvent.BUTTON3_DOWN_MASK) != 0;
			// A left drag only updates a drag begun by a press; a right drag repeats look-at on
			// every move.
			if (isTransforming() && isButton1Down) {
				updateTransform(x, y);
				consumed = true;
			} else if (isButton3Down) {
				consumed = lookAt(x, y);
			}
			break;
		default:
			break;
		}
		return consumed;
	}

	public synchronized boolean startTransform(int x, int y, boolean isRotate) {
		endTransform(); // in case ended with an outside drag
		boolean isConsumed = false;
		SimulationObject draggedObject = user.getDragSelection();
		// A press on the widget drags the current selection even if another object lies under the
		// cursor; otherwise the object under the cursor is picked.
		if (draggedObject != null && widget.pickWidget(x, y)) {
			this.draggedObject = draggedObject;
		} else {
			this.draggedObject = user.pickObject(x, y);
		}
		// Objects without a DraggableComponent, or with draggable false, are refused, and the
		// press is not consumed.
		if (!isSimulationObjectDraggable(this.draggedObject)) {
			this.draggedObject = null;
		}
		if (this.draggedObject != null) {
			isConsumed = true;
			startWorldTD = this.draggedObject.getTransform().transformData.get();
			startWorldT3D = this.draggedObject.getTransform().getWorldTransform();
			// A separate copy, because updateTransform overwrites lastDragT3D with set while
			// startWorldT3D must stay unchanged for the comparison in endTransform.
			lastDragT3D = new Mat4(startWorldT3D);
			user.select(this.draggedObject);
			// Rotate mode is stored as the press position; updateTransform tests it for null
			// instead of rereading rotateMode.
			startMousePos = isRotate ? new Point(x, y) : null;
			// Cleared so that a press without movement keeps no target from an earlier drag.
			lastTarget = null;
		}
		return isConsumed;
	}

	/**
	 * Returns false for null and for objects lacking a DraggableComponent.
	 */
	private boolean isSimulationObjectDraggable(SimulationObject simulationObject) {
		if (simulationObject != null) {
			DraggableComponent draggableComponent = simulationObject.getComponent(DraggableComponent.class);
			if (draggableComponent != null) {
				return draggableComponent.draggable.get();
			}
		}
		return false;
	}

	public synchronized boolean lookAt(int x, int y) {
		boolean consumed = false;
		SimulationObject dragObject = user.getDragSelection();
		if (dragObject != null && supportsLookAt(dragObject)) {
			// The object and its whole subtree are excluded from the pick, so the ray hits what
			// lies behind them.
			Pick pick = user.pickExcept(x, y, dragObject);
			if (pick.foundIntersection()) {
				Vec3 lookAtPoint = new Vec3(pick.getIntersectionWorld());
				Vec3 lookAtObject = dragObject.getTransform().getWorldTranslation();
				float distance = lookAtObject.distance(lookAtPoint);
				// Points closer than 0.05 world units are ignored, since the direction to them is
				// too short to be meaningful; the event is then not consumed.
				if (distance >= 0.05f) {
					consumed = true;
					Mat4 lookAt = new Mat4();
					lookAt.lookAt(new Point3d(lookAtObject), new Point3d(lookAtPoint), new Vector3d(0, 1, 0));

					// The lookAt matrix is built from the object position toward the point with Y
					// up, and then inverted to use it as a world pose.
					lookAt.invert();

					Vec3 lookAtDeg = lookAt.getEulerDeg();
					// Keeps only the yaw and adds 180 degrees, dropping pitch and roll so the
					// object stays upright; for example, Euler (20, 30, 5) becomes (0, 210, 0).
					lookAtDeg = lookAtDeg.scale(0, 1, 0).add(0, 180, 0);
					lookAt.setEulerDeg(lookAtDeg);

					dragObject.getTransform().setWorldTransform(lookAt);
				}
			}
		}
		return consumed;
	}

	/**
	 * Returns true as soon as any component's exact class is in lookAtComponents.
	 */
	boolean supportsLookAt(SimulationObject simulationObject) {
		Iterator iterator = simulationObject.iterator();
		while (iterator.hasNext()) {
			SimulationComponent simulationComponent = (SimulationComponent) iterator.next();
			if (lookAtComponents.contains(simulationComponent.getClass())) {
				return true;
			}
		}
		return false;
	}

	public synchronized void updateTransform(int x, int y) {
		if (isTransforming()) {
			Transform draggedTransform = draggedObject.getTransform();
			if (startMousePos != null) { // rotate mode
				lastTarget = draggedObject.getParent();
				// Angle grows with horizontal travel from the press, with 100 pixels giving one
				// full turn; dx = 25 gives 0.25 × 2π = π/2 radians.
				double dx = x - startMousePos.x;
				double angleY = dx / 100 * Math.PI * 2;
				// Always starts from the start pose, so repeated drag events set an absolute angle
				// rather than adding up; translating to the pivot and back rotates about the
				// pivot.
				Mat4 worldT3D = new Mat4(startWorldT3D);
				worldT3D.translate(draggedTransform.pivot.get());
				worldT3D.rotateEuler(new Vec3(0, angleY, 0));
				worldT3D.translate(new Vec3(draggedTransform.pivot.get()).scale_(-1));
				draggedTransform.setWorldTransform(worldT3D);
			} else {
				Pick pick = user.pickExcept(x, y, draggedObject);
				if (pick.foundIntersection()) {
					lastTarget = pick.getSimulationObject();
					// Places the object at the hit point, oriented using getDragNormal and the
					// start pose. The start scale is reapplied, then the pivot offset is removed
					// so the pivot, not the origin, lands on the surface.
					Mat4 worldT3D = Mat4.fromBottomHeavyPreserveYRot(pick.getIntersectionWorld(), getDragNormal(pick), startWorldT3D);
					worldT3D.setScale(startWorldT3D.getScale3()); // propagate
																	// world
																	// scale
					worldT3D.translate(new Vec3(draggedTransform.pivot.get()).negate_());
					draggedTransform.setWorldTransform(worldT3D);
					// Remembered so that a later plane drag continues from the last surface
					// position.
					lastDragT3D.set(worldT3D);
				} else if (!dragOnObjectsOnly.get()) {
					// drag on plane
					Mat4 dragPlaneMat = TransformTool.getMoveViewT3D(lastDragT3D.getTranslation(), user.getViewNode());
					pickPlane.fromTransform(dragPlaneMat);
					Vec3 intersection = pickPlane.pick(x, y);
					if (intersection != null) {
						Mat4 worldT3D = new Mat4(lastDragT3D);
						worldT3D.setTranslation(intersection);
						worldT3D.translate(new Vec3(draggedTransform.pivot.get()).negate_());
						draggedTransform.setWorldTransform(worldT3D);
					}
				}
			}
			// Keeps the widget on the object while it moves.
			updateWidget(); // while dragging
		}
	}

	/**
	 * A zero-length normal property counts as unset, and the picked surface normal is used
	 * instead. A set normal is normalized before use, so (0, 2, 0) becomes (0, 1, 0).
	 */
	private Vec3 getDragNormal(Pick pick) {
		Vec3 computedNormal = normal.get();
		if (computedNormal != null && computedNormal.lengthSquared() == 0) {
			computedNormal = null;
		}
		if (computedNormal == null) {
			computedNormal = pick.getNormalWorld();
		} else {
			computedNormal.normalize();
		}
		return computedNormal;
	}

	public synchronized void endTransform() {
		if (isTransforming()) {
			// The new data copies the start data, is re-parented to lastTarget and then receives
			// the current world pose, so a drop can re-parent the object onto what it landed on.
			DragTool.Change change = new DragTool.Change();
			change.transformable = draggedObject;
			change.oldTD = startWorldTD;

			Mat4 worldT3D = draggedObject.getTransform().getWorldTransform();
			change.newTD = new TransformData(startWorldTD); // obtain a copy
			change.newTD.parent = lastTarget != null ? (TransformData.TransformParent) lastTarget.getTransform() : null;
			change.newTD.setWorldTransform(worldT3D);
			// Cleared before the change is submitted, so the tool is no longer transforming while
			// the user handles the change.
			draggedObject = null;

			// A world pose equal to the start pose records no change, so a click without movement
			// leaves no undo entry.
			if (!startWorldT3D.equals(worldT3D)) {
				user.setDragChanges(change);
			}
		}
	}

	public synchronized boolean isTransforming() {
		return draggedObject != null;
	}

	/**
	 * Drops all drag state without recording a change, unlike endTransform.
	 */
	public synchronized void clear() {
		draggedObject = null;
		lastTarget = null;
		startWorldT3D = null;
		lastDragT3D = null;
		startWorldTD = null;
	}
}
