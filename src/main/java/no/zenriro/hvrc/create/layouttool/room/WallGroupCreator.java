/*
 * Builds a wall group from left clicks in the scene view. Once enabled for a group or a single
 * wall, each press picks a surface point, projects it onto a plane fixed by the first pick,
 * optionally snaps it to the grid, and stores it. The second accepted point creates the group
 * object, anchored at the first point, and from then on points are kept in the group's local
 * space. Each later point adds a wall that starts where the previous wall ended. Creation ends on
 * a double click, on closing near the first point, after one wall in single-wall mode, or on abort
 * and delete events, while undo and redo events drop or rebuild the in-progress state by looking
 * the group up by name.
 */
package no.zenriro.hvrc.create.layouttool.room;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.LTSceneHandler;
import no.zenriro.hvrc.create.layouttool.layout.input.InputUtil;
import no.zenriro.hvrc.create.layouttool.layout.input.ObjectPicker;
import no.zenriro.hvrc.create.layouttool.layout.input.ParametricObjectFilter;
import no.zenriro.hvrc.create.layouttool.layout.input.ParentingFilter;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapTool;
import no.zenriro.hvrc.create.layouttool.parametric.POHandler;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.parametric.room.WallDefinition;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.create.util.viewer.input.MouseEventTool;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Tuple3f;

public class WallGroupCreator implements MouseEventTool, AbstractView {
	/**
	 * Distance within which a new point, once at least three points are stored, closes the group
	 * onto the first point.
	 */
	public static final float MAX_DISTANCE_TO_FIRST = 0.2f;
	/**
	 * A new point this close to the last stored point is discarded, so repeated clicks on one spot
	 * add no zero-length wall.
	 */
	public static final float DIST_TO_SAME_POINT = 0.05f;
	private static final Logger log = Logger.getLogger(WallGroupCreator.class.getName());
	/**
	 * Cleared for each event, set by mousePressed, and returned from handleMouseEvent to report
	 * whether the tool used the event.
	 */
	boolean mouseEventHandled = false;
	boolean enabled = false;
	/**
	 * When true, the group is finished right after its first wall is created.
	 */
	boolean singleWall = false;
	final ObjectPicker picker;
	final SceneController sceneController;
	final SceneModel sceneModel;
	/**
	 * Clicked points. The first stays in world space until the group exists; after that, all are
	 * local to the group transform, with the first at the origin.
	 */
	final List<Vec3> points = new ArrayList<Vec3>();
	final POHandler poHandler;
	final SnapTool snapTool;
	Selection firstSelection;
	/**
	 * Drawing plane built from the first pick's point and normal and lifted along the normal by
	 * offsetY; every later pick is projected onto it.
	 */
	Plane plane;
	float offsetY = 0.005f;
	TransformObject wallGroupTO;
	/**
	 * Kept through undo so that a later redo can find the group again by this name; empty means no
	 * group was created.
	 */
	String wallGroupTOName = "";
	/**
	 * Group placement at the first point and its inverse. Both are null until the second point
	 * creates the group, and addPoint uses that to decide whether to convert a point to local
	 * space.
	 */
	private Mat4 worldTransform = null;
	private Mat4 worldToLocalTransform = null;

	public WallGroupCreator(ObjectPicker picker, SceneController sceneController, SceneModel sceneModel,
			POHandler poHandler, SnapTool snapTool) {
		this.picker = picker;
		this.sceneController = sceneController;
		this.sceneModel = sceneModel;
		this.poHandler = poHandler;
		this.snapTool = snapTool;
	}

	public void setCreateWallGroup() {
		this.singleWall = false;
		this.enabled = true;
	}

	public void setCreateSingleWall() {
		this.singleWall = true;
		this.enabled = true;
	}

	public boolean handleMouseEvent(MouseEvent e) {
		if (!this.enabled) {
			return false;
		}
		this.mouseEventHandled = false;

		// A left double click ends creation instead of adding a point; other events with id 501 go
		// to mousePressed.
		if ((SwingUtilities.isLeftMouseButton(e)) && (e.getClickCount() == 2)) {
			finished();
		} else if (isType(e, 501)) {
			mousePressed(e);
		}
		return this.mouseEventHandled;
	}

	public static boolean isType(MouseEvent e, int id) {
		return e.getID() == id;
	}

	public void mousePressed(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e)) {
			// A point is added only when the pick hits an object; the selection is filtered before
			// its point is used.
			Selection selection = this.picker.selectTransformObject(e);
			if (selection != null) {
				ParametricObjectFilter.filterSelectedObject(selection);
				addPoint(selection);
				this.mouseEventHandled = true;
			}
		}
	}

	void addPoint(Selection selection) {
		if (this.points.isEmpty()) {
			// The first point fixes the drawing plane and the selection whose object is ignored by
			// snapping and later becomes the group's parent.
			createPlane(selection);
			this.firstSelection = selection;
		}

		// Projects the pick onto the plane, then snaps it while ignoring the first picked object,
		// or the current one if no first selection is stored.
		Vec3 point = snapPointToGrid(new Vec3(this.plane.projectPoint(new Vec3(selection.pickedPoint))),
				this.plane.normal,
				this.firstSelection != null ? this.firstSelection.selectedObject : selection.selectedObject);

		// This transform is null until the group exists, so the first two points stay in world
		// space at this step.
		if (this.worldToLocalTransform != null) {
			this.worldToLocalTransform.transformAsPoint(point);
		}

		if (!isTooCloseToPreviousPoint(point)) {
			this.points.add(point);
			if (this.points.size() >= 2) {
				List<TransformObject> changedObjects = new ArrayList<TransformObject>();
				boolean createGroup = false;
				// Second point: creating the group turns point 0 into the local origin, so this
				// point, still in world space, is converted and stored again. The new group and
				// its floor and ceiling join the change list.
				if (this.wallGroupTO == null) {
					createGroup = true;
					createWallGroupTO(this.firstSelection);
					this.worldToLocalTransform.transformAsPoint(point);
					this.points.set(this.points.size() - 1, point);
					changedObjects.add(this.wallGroupTO);
					changedObjects.add(this.wallGroupTO.getComponent(WallGroupComponent.class).getFloorTO());
					changedObjects.add(this.wallGroupTO.getComponent(WallGroupComponent.class).getCeilingTO());
				}

				// Closing copies the first point into this one, and since this Vec3 is also the
				// last list entry, that entry changes too. Example: with (0,0,0), (4,0,0) and
				// (4,0,3) stored, a click at (0.1,0,0.1) is 0.14 away, under 0.2, so it becomes
				// (0,0,0).
				boolean isConnected = isConnectedToFirst(point);
				if (isConnected) {
					point.set(this.points.get(0));
				}

				// The wall runs from the end of the latest wall, or from point 0 for the first
				// wall, to this point.
				TransformObject wall = createWall(getPreviousPoint(), point);
				// A closing wall finishes creation. The first wall finishes it only in single-wall
				// mode. Any other wall just adds itself and the group to the change list.
				if (isConnected) {
					this.wallGroupTO.getComponent(WallGroupComponent.class).closedGroup.set(true);
					changedObjects.add(wall);
					changedObjects.add(this.wallGroupTO);
					finished();
				} else if (createGroup) {
					changedObjects.add(wall);
					if (this.singleWall)
						finished();
				} else {
					changedObjects.add(wall);
					changedObjects.add(this.wallGroupTO);
				}

				// All changed objects are submitted in one call, labelled with the localized edit
				// text.
				this.sceneController.setChangedObjects(changedObjects, Boolean.valueOf(true),
						LayoutToolI18N.getString("Edit"));
			}
		}
	}

	void createPlane(Selection selection) {
		this.plane = new Plane(new Vec3(selection.pickedPoint), new Vec3(selection.normal));
		// Shifts the plane along its own normal by offsetY, so 0.005 along the picked normal.
		this.plane.transform(new Mat4().setTranslation_(new Vec3(this.plane.normal).scale_(this.offsetY)));
	}

	private Vec3 snapPointToGrid(Vec3 p, Vec3 normal, TransformObject ignore) {
		if (this.snapTool.isSnapEnabled()) {
			return this.snapTool.snapPoint(p, normal, ignore);
		}
		return p;
	}

	boolean isTooCloseToPreviousPoint(Vec3 point) {
		// False for the first point; otherwise a distance of 0.05 or less to the last stored point
		// rejects the new one.
		return (!this.points.isEmpty())
				&& (point.distance(this.points.get(this.points.size() - 1)) <= DIST_TO_SAME_POINT);
	}

	boolean isConnectedToFirst(Vec3 point) {
		// The count includes the point just added, so closing needs at least two earlier points.
		return (this.points.size() >= 3) && (point.distance(this.points.get(0)) <= MAX_DISTANCE_TO_FIRST);
	}

	void createWallGroupTO(Selection selection) {
		this.wallGroupTOName = UniqueIdFactory.generateUniqueName(LayoutToolI18N.getString("WallGroup"));
		this.wallGroupTO = createWallGroup(this.wallGroupTOName);

		// Builds the group frame at the first point, oriented from the picked normal and
		// InputUtil.WORLD_UP, and keeps its inverse for converting later points.
		this.worldTransform = InputUtil.getTransform(new Vec3(this.points.get(0)),
				new Vec3(selection.normal), InputUtil.WORLD_UP);
		this.worldToLocalTransform = new Mat4(this.worldTransform).invert_();

		// Point 0 now equals the group origin in local space.
		this.points.get(0).set(0.0F, 0.0F, 0.0F);
		this.wallGroupTO.getTransform().transform.set(this.worldTransform);

		// The filtered selection's object, if any, becomes the group's parent.
		ParentingFilter.filter(selection);
		if (selection.selectedObject != null) {
			selection.selectedObject.addChildObj(this.wallGroupTO);
		}
		LTSceneHandler.setWireframe(this.wallGroupTO, this.sceneModel.isWireframe(), this.sceneModel.getPolygonAttributesStore());
	}

	TransformObject createWall(Vec3 start, Vec3 end) {
		TransformObject to = new TransformObject(TransformObject.ObjectType.WALL);
		to.setName(UniqueIdFactory.generateUniqueName(LayoutToolI18N.getString("Wall")));
		WallDefinition wallDefinition = new WallDefinition(new Point3d(start), new Point3d(end));
		wallDefinition.setWallType(POWall.WallType.WALL);
		to.addComponent(ParametricObjectComponent.class).setParametricObject(new POWall());
		WallComponent wallComp = to.addComponent(WallComponent.class);
		wallComp.setWallDefinition(wallDefinition);
		// Walls are numbered by how many walls the group already holds, so the first wall gets 0.
		wallComp.currentIdx.set(getNextWallIndex());

		this.wallGroupTO.addChildObj(to);
		this.wallGroupTO.getComponent(WallGroupComponent.class).updateWallGroup();
		LTSceneHandler.setWireframe(to, this.sceneModel.isWireframe(), this.sceneModel.getPolygonAttributesStore());
		return to;
	}

	/**
	 * Counts the group's children that carry a WallComponent; returns 0 while no group exists.
	 */
	int getNextWallIndex() {
		int i = 0;
		if (this.wallGroupTO != null) {
			for (TransformObject object : this.wallGroupTO.getChildrenList())
				if (object.hasComponent(WallComponent.class))
					i++;
		}
		return i;
	}

	Vec3 getPreviousPoint() {
		Vec3 previous = new Vec3();
		// Continues from the end of the last wall in the group's sorted list; before any wall
		// exists, from point 0, or the origin if no point is stored.
		if (getNextWallIndex() > 0) {
			previous.set(
					this.wallGroupTO.getComponent(WallGroupComponent.class).getSortedList()
							.get(getNextWallIndex() - 1).end.get());
		} else if (this.points.size() >= 1) {
			previous.set(this.points.get(0));
		}
		return previous;
	}

	void finished() {
		// Reset runs before the handler is notified, so the tool is already disabled when
		// creatorFinished runs.
		reset();
		this.poHandler.creatorFinished();
	}

	public void reset() {
		this.enabled = false;
		this.wallGroupTO = null;
		this.wallGroupTOName = "";
		this.points.clear();
		this.firstSelection = null;
		this.worldTransform = null;
		this.worldToLocalTransform = null;
	}

	public boolean isEventCriteriaSupported(MouseEvent evt) {
		// Accepts events with button 1 held, button-1 presses and clicks, and any release.
		return (((evt.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK)
				|| ((evt.getButton() == MouseEvent.BUTTON1) && (evt.getID() == MouseEvent.MOUSE_PRESSED))) || (evt.getID() == MouseEvent.MOUSE_RELEASED)
				|| ((evt.getButton() == MouseEvent.BUTTON1) && (evt.getID() == MouseEvent.MOUSE_CLICKED));
	}

	public void modelPropertyChange(PropertyChangeEvent evt) {
		// All model changes are ignored while the tool is disabled.
		if (this.enabled)
			if (evt.getPropertyName().equals("Undo")) {
				// If undo removed the group, the in-progress state is dropped but the name is kept
				// for redo.
				if (AddToSceneFactory.search(this.wallGroupTOName) == null) {
					this.wallGroupTO = null;
					this.worldTransform = null;
					this.worldToLocalTransform = null;
					this.firstSelection = null;
					this.points.clear();
				}
			} else if (evt.getPropertyName().equals("Redo")) {
				// Runs only when undo dropped the group and the group is found again. It restores
				// the transforms and rebuilds the points from each wall's start in sorted order.
				if ((this.wallGroupTO == null) && (!this.wallGroupTOName.isEmpty())
						&& ((this.wallGroupTO = AddToSceneFactory.search(this.wallGroupTOName)) != null)) {
					this.worldTransform = new Mat4(this.wallGroupTO.getTransform().transform.get());
					this.worldToLocalTransform = new Mat4(this.worldTransform).invert_();
					for (WallComponent wall : this.wallGroupTO.getComponent(WallGroupComponent.class)
							.getSortedList())
						this.points.add(new Vec3((Tuple3f) wall.start.get()));
				}
			} else if (evt.getPropertyName().equals("AbortAction")) {
				finishCreation();
			} else if (AddToSceneFactory.isEvent(evt, new String[] { "PRE_DeleteObject",
					"PRE_Delete", "PRE_Remove" })) {
				finishCreation();
			}
	}

	public boolean isCreating() {
		// At least one click has been stored during the current creation.
		return (this.enabled) && (!this.points.isEmpty());
	}

	public void finishCreation() {
		// With two or more points, finished also notifies the handler; with one point, state is
		// only cleared. reset runs afterwards in every case, even when nothing was being created.
		if (isCreating()) {
			if (this.points.size() >= 2)
				finished();
			else {
				reset();
			}
			log.log(Level.FINE, "Forced finish of WallGroup creation");
		}
		reset();
	}

	/**
	 * Creates an open group with its floor and ceiling flags off, then lets RoomBuilder attach the
	 * floor and ceiling objects that addPoint reads back through getFloorTO and getCeilingTO.
	 */
	public static TransformObject createWallGroup(String name) {
		TransformObject to = new TransformObject(TransformObject.ObjectType.WALL_GROUP);
		to.setName(name);
		WallGroupComponent wallGroup = to.addComponent(WallGroupComponent.class);

		wallGroup.setClosedGroup(false);
		wallGroup.setFloor(false);
		wallGroup.setCeiling(false);

		RoomBuilder.addFloor(to, wallGroup, false);
		RoomBuilder.addCeiling(to, wallGroup, false);
		return to;
	}
}
