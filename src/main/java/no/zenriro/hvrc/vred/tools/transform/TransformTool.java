/*
 * Moves, rotates, scales or re-pivots the user's selected objects by mouse through an on-screen
 * widget. A button-1 press that hits a widget part sets the mode and snapshots each selected
 * object's transform data, world and parent transforms and pivot. It then builds a pick plane
 * through the hit point. Each drag intersects the mouse with that plane and derives new transform
 * data from the snapshot, so steps never accumulate. A release, or a change to a handled toggle,
 * ends the drag and hands old/new pairs to the user, while updateWidget re-places the widget on
 * the last selected object after each step.
 */
package no.zenriro.hvrc.vred.tools.transform;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Transformable;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.tools.PickPlane;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Toggles are exposed as owner properties; changes to the handled ones arrive through
 * ownerPropertyChange, and every public instance method is synchronized on the tool.
 */
public class TransformTool extends DefaultPropertyOwner {

	// Exported properties
	public final Property<Boolean> local = addObjectProperty("Local", true);
	/**
	 * When false, updateWidget hides the widget, so nothing can be picked.
	 */
	public final Property<Boolean> enabled = addObjectProperty("Enabled", false);
	public final Property<Boolean> move = addObjectProperty("Move", false);
	public final Property<Boolean> rotate = addObjectProperty("Rotate", false);
	public final Property<Boolean> scale = addObjectProperty("Scale", false);
	public final Property<Boolean> changePivot = addObjectProperty("ChangePivot", false);
	public final Property<Boolean> showViewWidget = addObjectProperty("ShowViewWidget", false);
	/**
	 * Target on-screen length of the widget in pixels, turned into a world scale every time
	 * updateWidget runs.
	 */
	public final Property<Integer> arrowPixelSize = addObjectProperty("ArrowPixelSize", 80);

	// Linked properties
	public final Property<Float> pickingTolerance;

	// Internal state
	private PickPlane pickPlane;

	// Start state
	private Vec3 intersectionStartWorld;
	/**
	 * World transform of the pick plane fixed at drag start; getXYPlane reads the rotation plane
	 * and its normal from it.
	 */
	private Transform3D pickPlaneT3D;
	// Widget start/current pos
	private Mat4 widgetStartWorld;
	// Selected objects start /current transform data
	private HashMap<Transformable, TransformData> startTransformData = new HashMap<Transformable, TransformData>();
	/**
	 * The start maps are keyed by the objects selected at drag start; objects selected later have
	 * no entry and are skipped by the update methods.
	 */
	private HashMap<Transformable, Mat4> startWorldTransforms = new HashMap<Transformable, Mat4>();
	private HashMap<Transformable, Mat4> startParentTransforms = new HashMap<Transformable, Mat4>();
	private HashMap<Transformable, Vec3> startPivotsLocal = new HashMap<Transformable, Vec3>();
	/**
	 * Filled only as drag steps run, so an object never updated during the drag has no entry here
	 * and yields a null newTransformData in endTransform.
	 */
	private HashMap<Transformable, TransformData> endTransformData = new HashMap<Transformable, TransformData>();

	// Current mode of the transform tool
	private Mode currentMode = Mode.MOVE_VIEW;
	/**
	 * True from a successful startTransform until endTransform.
	 */
	private boolean isTransforming = false;

	TransformToolWidget widget;
	private TransformToolUser user;

	/**
	 * One per object snapshotted at drag start; newTransformData is null when that object was
	 * never updated during the drag.
	 */
	public static class Change {
		public Transformable transformable;
		public TransformData oldTransformData;
		public TransformData newTransformData;
	}

	public TransformTool(final TransformToolUser user) {
		this.user = user;

		// The widget is built on the view's first canvas and then attached to the user's scene
		// graph.
		pickPlane = user.createPickPlane();
		widget = new TransformToolWidget(user.getView().getCanvas3D(0));

		move.forceSet(false);
		rotate.forceSet(false);
		scale.forceSet(false);
		pickingTolerance = addMethod("Tolerance", widget.pickCanvas, "PickingTolerance");
		user.addBranchGroup(widget);
	}

	@Override
	protected synchronized void ownerPropertyChange(PropertyChangeEvent event) {
		Object source = event.getSource();

		// Each handled toggle first ends any running drag, so its changes are committed before the
		// widget's handles change.
		if (source == local || source == enabled) {
			endTransform();
			updateWidget();
		} else if (source == move) {
			endTransform();
			widget.moveWidget.setVisible(move.get());
			// The view-plane move handle shows only when both move and showViewWidget are on.
			widget.viewMoveObject.setVisible(move.get() && showViewWidget.get());
			updateWidget();
		} else if (source == rotate) {
			endTransform();
			widget.rotateWidget.setVisible(rotate.get());
			widget.circle.setVisible(rotate.get() && showViewWidget.get());
			updateWidget();

		} else if (source == scale) {
			endTransform();
			widget.scaleWidget.setVisible(scale.get());
			updateWidget();

		} else if (source == changePivot) {
			endTransform();
			// In pivot mode the arrow heads are hidden.
			widget.xarrow.setHeadVisible(!changePivot.get());
			widget.yarrow.setHeadVisible(!changePivot.get());
			widget.zarrow.setHeadVisible(!changePivot.get());
			updateWidget();
		}
	}

	// Call this when something might have changed
	public synchronized void update() {
		// endTransform does nothing when no drag runs, so in effect this only ends a drag once the
		// tool is disabled.
		if (!enabled.get() || !isTransforming) {
			endTransform();
		}
		updateWidget();
	}

	// Call this when the view has changed
	public synchronized void viewChanged() {
		updateWidget();
	}

	public synchronized boolean isTransforming() {
		return isTransforming;
	}

    private void updateWidget() {
		// Get the active/last object
    	Transformable activeObject = null;
    	
		if (enabled.get()) {
			List<? extends Transformable> selection = user.getSelection();
			
			if (selection.size() > 0) {
				// The last selected object is the active one; with an empty selection or the tool
				// disabled the widget is hidden.
				activeObject = selection.get(selection.size() - 1);
			}
		}

		// Update widget position, scale and orientation
		widget.setVisible(activeObject != null);
    	
		if (activeObject != null) {
            TransformData transformData = activeObject.getTransformData();
    		
            // Only the world rotation is kept, so the object's translation and scale don't distort
            // the widget; its size is set separately through scaleTG.
            Mat4 worldT3D = Mat4.fromQuat4d(transformData.getWorldTransform().getQuat4d());

			// Scale widget
			widget.scaleWidget.setTransform(worldT3D);

			// Rotate widget orientation
			Mat4 rotateWidgetTransform = local.get() ? worldT3D : new Mat4();
			// Local mode aligns the handles with the object's axes, otherwise they use world axes
			// (identity).
			widget.rotateWidget.setTransform(rotateWidgetTransform);

			// Move widget orientation
			Mat4 moveWidgetTransform = local.get() ? worldT3D : new Mat4();
			widget.moveWidget.setTransform(moveWidgetTransform);

			// Move widget position
			Vec3 pivotWorldT3D = transformData.getWorldTransformAtPivot().getTranslation();
			// The widget sits at the object's world pivot, not its origin.
			widget.setTransform(Mat4.fromTranslation(pivotWorldT3D));

			// Scale move view object
			Mat4 widgetWorldT = SGUtils.getWorldTransform(user.getViewNode());

			// Set size of widgets based on widget distance to view
			float distToView = widgetWorldT.distance(widget.getTransform());
			// Example: 80 pixels times a pixel world size of 0.01 at this distance gives scale
			// 0.8, keeping the arrows about 80 pixels long whatever the zoom.
			float scale = arrowPixelSize.get() * SGUtils.getPixelWorldSize(user.getView(), distToView);
			widget.scaleTG.setTransform(Mat4.fromScale(scale));

			// View move widget orientation and circle
			Mat4 moveViewOrientationT3D = new Mat4(widgetWorldT);
			// Keeping only the camera's rotation makes the view handle and the circle face the
			// camera.
			moveViewOrientationT3D.setTranslation_(new Vec3());
			widget.viewMoveObject.setTransform(moveViewOrientationT3D);
			widget.circle.setTransform(moveViewOrientationT3D);

			// Pick circle
	    	Vec3 right = new Vec3(pivotWorldT3D).sub_(widgetWorldT.getTranslation());
			widget.updateVisibility(currentMode, isTransforming, right, showViewWidget.get());
		}
    }

    // Input
	// Return true if event was consumed
	public synchronized boolean handleMouseEvent(MouseEvent e) {
		boolean isConsumed = false;
		// The menu shortcut mask is Ctrl on most platforms and Command on macOS, checked against
		// the older getModifiers flags.
		int m = e.getModifiers();
		int ex = e.getModifiersEx();
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		boolean isControlDown = (m & mask) != 0;

		int x = e.getX();
		int y = e.getY();

		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			if (e.getButton() == MouseEvent.BUTTON1) {
				// A press is consumed only when it hits a widget part and starts a drag.
				isConsumed = startTransform(x, y, isControlDown);
			}
			break;

		case MouseEvent.MOUSE_RELEASED:
			if (e.getButton() == MouseEvent.BUTTON1) {
				// A release is consumed only when it ends a running drag; hover colours are
				// refreshed afterwards because the drag froze them.
				if (isTransforming) {
					isConsumed = true;
				}
				endTransform();
				updateMouseOverColor(x, y, isControlDown);
			}

			break;

		case MouseEvent.MOUSE_DRAGGED:
			// Drag steps run only while button 1 is still held.
			boolean isMB1Down = (ex & InputEvent.BUTTON1_DOWN_MASK) != 0;
			if (isTransforming && isMB1Down) {
				updateTransform(x, y);
				isConsumed = true;
			}
			break;

		case MouseEvent.MOUSE_MOVED:
			isConsumed = widget.updateMouseOverColor(x, y, isControlDown);
			break;

		default:
		}

		return isConsumed;
	}

	public synchronized void updateMouseOverColor(int x, int y, boolean isControlDown) {
		// Hover highlighting stays fixed while a drag runs.
		if (!isTransforming) {
			widget.updateMouseOverColor(x, y, isControlDown);
		}
	}

	public synchronized boolean startTransform(int x, int y, boolean isControlDown) {
		// Any earlier drag is committed first, before the snapshot maps are cleared.
		endTransform();

		if (widget.pickWidget(x, y, isControlDown)) {
			// The picked widget part decides the mode for the whole drag.
			currentMode = widget.pickedMode;

			// Widget
			widgetStartWorld = SGUtils.getWorldTransform(widget.getTransformGroup());
			// Start world point is always independent of moved object scale
			intersectionStartWorld = widget.pickedPickIntersection;

			// Selection
			startTransformData.clear();
			startWorldTransforms.clear();
			startParentTransforms.clear();
			startPivotsLocal.clear();

            // Every selected object is snapshotted; each drag step derives from these values, not
            // from the current ones.
            for (Transformable transformable : user.getSelection()) {
            	TransformData transformData = transformable.getTransformData();
                startTransformData.put(transformable, transformData);
                startWorldTransforms.put(transformable, transformData.getWorldTransform());
                startParentTransforms.put(transformable, transformData.getParentWorldTransform());
                startPivotsLocal.put(transformable, transformData.getPivot());
            }
            
            endTransformData.clear();

            // Setup pick plane
            // Needed even with pivot effects, use start world pos
            pickPlaneT3D = getPickingPlaneTransform();
            pickPlane.fromTransform(pickPlaneT3D);

            // Set before updateWidget so the widget is drawn in its dragging state.
            isTransforming = true;

			// Update widget color, size etc
			updateWidget();

			return true;
		}

		return false;
	}

	public synchronized void updateTransform(int x, int y) {
        if (isTransforming) {
            Vec3 clickPointWorld = pickPlane.pick(x, y);

            // A null pick means the mouse ray missed the plane, and that step is skipped.
            if (clickPointWorld != null) {
                if (currentMode.isRotate()) {
                    updateRotation(clickPointWorld);
                } else if (currentMode.isScale()) {
                    updateScale(clickPointWorld);
                } else {
                    updateMove(clickPointWorld);
                }
            }
        }
    }

    private void updateRotation(Tuple3f clickPointWorld) {
    	// The angle is measured in the pick plane from the start hit to the current point around
    	// the widget centre.
    	Plane pickXYPlane = getXYPlane(pickPlaneT3D);
    	float angleRad = getAngle(clickPointWorld, pickXYPlane);

    	// Update widget rotation if needed
        if (local.get() && currentMode != Mode.ROTATE_VIEW) {
        	AxisAngle4f rotAxisAngle = new AxisAngle4f(pickXYPlane.n, angleRad);
        	Mat4 transform = new Mat4(widgetStartWorld);
        	transform.rotate(rotAxisAngle);
            SGUtils.setWorldTransform(widget.getTransformGroup(), transform);
        }

        // Update selected objects
        for (Transformable transformable : user.getSelection()) {
        	TransformData originalTransformData = startTransformData.get(transformable);
        	// Objects selected after the drag started have no snapshot and are left alone.
        	if (originalTransformData == null) {
        		continue;
        	}
        	// Rotation about normal and angle
            Vector3d axisNormal = getRotateNormalLocal(startWorldTransforms.get(transformable), pickXYPlane);
            AxisAngle4d rotAxisAngle = new AxisAngle4d(axisNormal, angleRad);

            // Rotate about local origo
            Mat4 objectMat = originalTransformData.getLocalTransform();
            Mat4 mat = new Mat4(objectMat);
            mat.rotate(rotAxisAngle);

            // Object matrix to transform data
            TransformData curTransformData = new TransformData(originalTransformData);
            curTransformData.setEulerDeg(mat.getEulerDeg());

            transformable.setTransformData(curTransformData);
            endTransformData.put(transformable, curTransformData);
        }
    }

    private float getAngle(Tuple3f clickPointWorld, Plane pickXYPlane) {
    	// The widget centre, start hit and current point are projected onto the plane, and
    	// angle2PI measures the turn between the two centre-relative vectors about its normal.
    	Vec3 center = pickXYPlane.project(widget.getTransform().getTranslation());

    	Vec3 pickIntersectionP = pickXYPlane.project(intersectionStartWorld).sub_(center);
    	Vec3 centerTransformP = pickXYPlane.project(clickPointWorld).sub_(center);
    	float angle = Vec3.angle2PI(pickIntersectionP, centerTransformP, pickXYPlane.n);

    	return angle;
	}

	private Vector3d getRotateNormalLocal(Mat4 objectWorldT, Plane pickXYPlane) {
		// Default axis is -X for ROTATE_X; ROTATE_Y uses +Y, ROTATE_Z uses -Z, and ROTATE_VIEW
		// takes the plane normal, which is in world space.
		Vector3d normal = new Vector3d(-1, 0, 0);
		
		if (currentMode == Mode.ROTATE_Y) {
			normal.set(0, 1, 0);
		} else if (currentMode == Mode.ROTATE_Z) {
			normal.set(0, 0, -1);
		} else if (currentMode == Mode.ROTATE_VIEW) {
			normal.set(pickXYPlane.n);
		}

		// World space axis (not local, or Mode.ROTATE_VIEW): convert to object coordinates
		if (!local.get() || currentMode == Mode.ROTATE_VIEW) {
			// Get world to object rot matrix
			Mat4 worldToObjectT3D = new Mat4(objectWorldT);
			worldToObjectT3D.invert_();
			worldToObjectT3D.transform(normal);
		}
    
		return normal;
	}

	private void updateScale(Tuple3f clickPointWorld) {
		// Update widget scaling
        Vec3 scaleDifLocal = getConstrainedScaleDifLocal(clickPointWorld);

        // Update widget scale
        widget.setScaleLengths(scaleDifLocal);

        // Update selected objects
        for (Transformable transformable : user.getSelection()) {
        	TransformData originalTransformData = startTransformData.get(transformable);
        	if (originalTransformData != null) {
                // The returned factors multiply the start scale component by component, and the
                // widget's handle lengths show the same factors.
                TransformData newTransformData = new TransformData(originalTransformData);
                newTransformData.scale.scale(scaleDifLocal);
                transformable.setTransformData(newTransformData);
                endTransformData.put(transformable, newTransformData);
            }
        }
    }

	private Vec3 getConstrainedScaleDifLocal(Tuple3f clickPointWorld) {
		// Distance from startpoint (world coords)
    	Vec3 dif = new Vec3(clickPointWorld).sub_(intersectionStartWorld);

		// Get local coordinates
    	Mat4 scaleT3D = new Mat4(widget.scaleWidget.getTransform());
		scaleT3D.invert_();
    	scaleT3D.transform(dif);

		// Enforce mode constraints
		if (currentMode == Mode.SCALE_X) {
			dif.set(dif.x, 0, 0);
		} else if (currentMode == Mode.SCALE_Y) {
			dif.set(0, dif.y, 0);
		} else if (currentMode == Mode.SCALE_Z) {
			dif.set(0, 0, dif.z);
		} else if (currentMode == Mode.SCALE_YZ) {
			// A plane handle is driven along the axis it leaves out: for SCALE_YZ the X offset
			// sets both Y and Z, matching the axis getPickingPlaneTransform builds the plane
			// around.
			dif.set(0, dif.x, dif.x);
		} else if (currentMode == Mode.SCALE_XZ) {
			dif.set(dif.y, 0, dif.y);
		} else if (currentMode == Mode.SCALE_XY) {
			dif.set(dif.z, dif.z, 0);
		} else if (currentMode == Mode.SCALE_UNIFORM) {
			// Use view dir
			Mat4 invViewMat = SGUtils.getWorldTransform(user.getViewNode()).invert_();
			dif.sub(clickPointWorld, intersectionStartWorld);
			invViewMat.transform(dif);
			dif.set(dif.x, dif.x, dif.x);
		}

		//Scale transform is used for widgets, therefore dif must be adjusted "back" to (0,0,0)
		dif.scale(1.0 / SGUtils.getTransform(widget.scaleTG).getScale());
		// Adding one makes a zero offset the identity factor.
		dif.add(1, 1, 1);

		return dif;
	}

	private void updateMove(Tuple3f clickPointWorld) {
		// Update widget movement
    	Vec3 moveDifWorld = getConstrainedMoveDifWorld(clickPointWorld);
        // The widget is moved by the world offset from where it stood at drag start.
        Mat4 widgetStartWorldTmp = Mat4.fromTranslation(moveDifWorld);
        widgetStartWorldTmp.mul(widgetStartWorld);
        SGUtils.setWorldTransform(widget.getTransformGroup(), widgetStartWorldTmp);

        // Calculate transform in local coords for each selected object
        for (Transformable transformable : user.getSelection()) {
        	Transform3D worldStartMatrix = startWorldTransforms.get(transformable);
        	Transform3D localParentMatrix = startParentTransforms.get(transformable);
        	Vec3 startPivotLocal = startPivotsLocal.get(transformable);
        	TransformData originalTransformData = startTransformData.get(transformable);
        	
            if (worldStartMatrix != null) {
                // In pivot mode the offset is turned into object-local space by the inverse start
                // world transform and added to the start pivot; the object's current data is
                // edited in place.
                if (changePivot.get()) {
                    // Move pivot to new world pos
                    // Move diff back to local object coords
                    Vec3 pivotDifLocal = new Vec3(moveDifWorld);
                    Mat4 invStartWorldMatrix = new Mat4(worldStartMatrix);
                    invStartWorldMatrix.invert_();
                    invStartWorldMatrix.transform(pivotDifLocal);
                    // Translate transform data pivot and leave rest as is
                    TransformData translatedTransformData = transformable.getTransformData();
                    translatedTransformData.setPivot(new Vec3(startPivotLocal).add_(pivotDifLocal));
                    // Set transform
                    translatedTransformData.setLocalTransform(originalTransformData.getLocalTransform());
                    transformable.setTransformData(translatedTransformData);
                    endTransformData.put(transformable, translatedTransformData);
                } else {
                    // Move world difference into parent coordinates
                	Transform3D invParent = new Transform3D(localParentMatrix);
                	invParent.invert();
                	
                	Vector3f worldDifLocalVecF = new Vector3f(moveDifWorld);
                	invParent.transform(worldDifLocalVecF);
                	
                	// Translation offset in local coordinates
                	TransformData translatedTransformData = new TransformData(originalTransformData);
                	translatedTransformData.translation.add_(worldDifLocalVecF);

                    transformable.setTransformData(translatedTransformData);
                    endTransformData.put(transformable, translatedTransformData);
                }
            }
        }
    }

	private Vec3 getConstrainedMoveDifWorld(Tuple3f clickPointWorld) {
        // Distance from startpoint (world coords)
        Vec3 mDif = new Vec3(clickPointWorld).sub_(intersectionStartWorld);

        // Get local coordinates
    	Mat4 worldT3D = widget.moveWidget.getTransform();

        // Adjust to local if needed
        if (local.get()) {
        	// In local mode the offset is clamped on the widget's axes and rotated back to world
        	// afterwards; in world mode it is clamped on world axes directly.
        	Mat4 invT3D = new Mat4(worldT3D);
        	invT3D.invert_();
        	invT3D.transform(mDif);
        }

        // Enforce mode constraints
		if (currentMode == Mode.MOVE_X) {
			mDif.set(mDif.x, 0, 0);
		} else if (currentMode == Mode.MOVE_Y) {
			mDif.set(0, mDif.y, 0);
		} else if (currentMode == Mode.MOVE_Z) {
			mDif.set(0, 0, mDif.z);
		}

		// Transform back to world if needed
		if (local.get()) {
			worldT3D.transform(mDif);
		}

		return mDif;
	}

	public synchronized void endTransform() {
		if (isTransforming) {
            // The start maps are not cleared here; the next startTransform clears them.
            List<Change> changes = new ArrayList<Change>();

            for (Transformable transformable : startTransformData.keySet()) {
                Change change = new Change();
            	change.transformable = transformable;
                change.oldTransformData = startTransformData.get(transformable);
                change.newTransformData = endTransformData.get(transformable);
                changes.add(change);
            }

            // The flag is cleared before the user is notified, so a call back into the tool during
            // setChanges sees no running drag.
            isTransforming = false;

			user.setChanges(changes);
			updateWidget();
		}
	}


    enum Mode {
		MOVE_X, MOVE_Y, MOVE_Z, MOVE_XY, MOVE_XZ, MOVE_YZ, MOVE_VIEW,
		ROTATE_X, ROTATE_Y, ROTATE_Z, ROTATE_VIEW, SCALE_X, SCALE_Y, SCALE_Z,
		SCALE_XY, SCALE_XZ, SCALE_YZ, SCALE_UNIFORM,
		;

		boolean isRotate() {
			return this == ROTATE_X || this == ROTATE_Y || this == ROTATE_Z || this == ROTATE_VIEW;
		}

		boolean isScale() {
			// Includes the three plane scale modes.
			return this == SCALE_X || this == SCALE_Y || this == SCALE_Z || this
					== SCALE_UNIFORM || isScalePerpendicular();
		}

		boolean isScalePerpendicular() {
			return this == SCALE_XY || this == SCALE_XZ || this == SCALE_YZ;
		}

		boolean isMovePerpendicular() {
			return this == MOVE_XZ || this == MOVE_XY || this == MOVE_YZ;
		}
    }

	////////////////// Graphics

	public static Mat4 calculatePlaneTransform(Vector3d origin, Vector3d up,
			Vector3d right) {
		// x follows up and y follows right; z = y × x and y is then rebuilt as x × z, giving an
		// orthonormal set placed as the rows z, y, x with origin as the translation.
		Vector3d z = new Vector3d();
		Vector3d y = new Vector3d(right);
		Vector3d x = new Vector3d(up);
		y.normalize();
		x.normalize();
		z.cross(y, x);
		y.cross(x, z);

		Matrix3d R = new Matrix3d();
		R.setRow(0, z);
		R.setRow(1, y);
		R.setRow(2, x);
		Mat4 T = new Mat4();
		T.setRotation(R);
		T.setTranslation(origin);
		return T;
	}

	public static Mat4 getMoveViewT3D(Tuple3f pivotWorld, Node view) {
		// Set plane matrix to view direction
		Vector3d viewCenter = new Vector3d(pivotWorld);
		Vector3d viewFront = new Vector3d(0, 0, 1);
		Vector3d viewUp = new Vector3d(0, 1, 0);
		
		// The view's +Z and +Y are mapped by the inverse of the view node's world transform and
		// passed in as the plane's up and right, around the pivot.
		Mat4 viewMatrix = SGUtils.getWorldTransform(view).invert_();
		viewMatrix.transform(viewFront);
		viewMatrix.transform(viewUp);

		return calculatePlaneTransform(viewCenter, viewFront, viewUp);
	}

	/**
	 * Returns a world transform whose XY plane is the pick plane for the current mode, placed
	 * through the start hit point.
	 */
	private Mat4 getPickingPlaneTransform() {
		Node viewTransform = user.getViewNode();
		Mat4 result = new Mat4();

		switch (currentMode) {
		case MOVE_VIEW:
		case ROTATE_VIEW:
		case SCALE_UNIFORM:
			result.set(getMoveViewT3D(intersectionStartWorld, viewTransform));
			break;

		// Move in the XZ plane
		case MOVE_XZ:
			// Rotating the XY plane a quarter turn about X gives the XZ plane.
			result.rotX(Math.PI / 2.0);
			break;
		// Move in the YZ plane
		case MOVE_YZ:
			result.rotY(Math.PI / 2.0);
			break;

		// Rotation around x, pick in the YZ plane
		case ROTATE_X:
			result.rotY(Math.PI / 2.0);
			break;
		// Rotation around y, pick in the XZ plane
		case ROTATE_Y:
			result.rotX(Math.PI / 2.0);
			break;

		case MOVE_X:
		case MOVE_Y:
		case MOVE_Z:
		case SCALE_X:
		case SCALE_Y:
		case SCALE_Z:
		case SCALE_XY:
		case SCALE_XZ:
		case SCALE_YZ: {
			// Get position of camera center in world coordinates
			Mat4 viewWorldT3D = SGUtils.getWorldTransform(viewTransform);
			Vec3 viewCenterWorld = viewWorldT3D.getTranslation();

			// Get direction of translation/scale axis in local coordinates
			Vec3 transformNormalLocal = new Vec3(1, 0, 0);
			if (currentMode == Mode.MOVE_Y) {
				transformNormalLocal.set(0, 1, 0);
			} else if (currentMode == Mode.MOVE_Z) {
				transformNormalLocal.set(0, 0, 1);
			} else if (currentMode == Mode.SCALE_Y || currentMode == Mode.SCALE_XZ) {
				transformNormalLocal.set(0, 1, 0);
			} else if (currentMode == Mode.SCALE_Z || currentMode == Mode.SCALE_XY) {
				transformNormalLocal.set(0, 0, 1);
			}

			// Scale axes always follow the object's orientation; move axes do so only in local
			// mode.
			if (currentMode.isScale()) {
				widget.scaleWidget.getWorldTransform().transform(transformNormalLocal);
			} else if (local.get()) {
				widget.moveWidget.getWorldTransform().transform(transformNormalLocal);
			}
			transformNormalLocal.normalize();

			// Direction towards the camera, and the vector normal to it and the axis
			Vec3 normal1 = new Vec3(viewCenterWorld).sub_(intersectionStartWorld).normalize_();
			Vec3 normal2 = new Vec3().cross_(normal1, transformNormalLocal).normalize_();
			normal1.cross_(transformNormalLocal, normal2).normalize();

			Matrix3f R = new Matrix3f();
			R.setRow(0, transformNormalLocal);
			R.setRow(1, normal2);
			R.setRow(2, normal1);
			// The rows are orthonormal, so inverting transposes them into columns: local X is the
			// axis, Y is normal2 and Z faces the camera.
			R.invert();

			// Make affine transform for calculating intersections with view plane
			result.setRotation(R);
			break;
			}
			default :
			// MOVE_XY and ROTATE_Z use the unrotated XY plane
		}

		// Ensure movements are done along perpendicular planes
		if (currentMode.isMovePerpendicular() && local.get()) {
			Mat4 invWidgetWorldT3D = widget.moveWidget.getWorldTransform();
			// Remove translation component
			invWidgetWorldT3D.setTranslation_(new Vec3());
			result = invWidgetWorldT3D.mul_(result);
		}

		// Ensure rotations are carried out using pick plane
		if (currentMode.isRotate() && local.get() && currentMode != Mode.ROTATE_VIEW) {
			// Local axis rotations are turned by the rotate widget's orientation so the ring and
			// the pick plane line up.
			result = widget.rotateWidget.getTransform().mul_(result);
		}

		// Use start intersection matrix position
		result.setTranslation(intersectionStartWorld);

		return result;
	}

    private Plane getXYPlane(Transform3D m) {
    	// The plane's point and -Z normal are carried from plane space into world by m.
    	Plane p = new Plane();
    	p.p.set(0,0,0);
    	p.n.set(0,0,-1.0f);
		m.transform(p.p);
		m.transform(p.n);
    	return p;
    }
}
