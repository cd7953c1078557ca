/*
 * Lets the user draw a new window hole on a room wall by pressing and dragging the mouse. A press
 * casts a ray against every wall line of the room, adds a 1×1 window at the nearest hit, and
 * remembers that corner. Each drag resizes the window to the rectangle spanned by that corner and
 * the cursor. Release commits the change through the User callback. Two sphere widgets show the
 * hover point on the wall and the current drag corner. A room must be set before mouse events
 * arrive, because picking reads its line strip and wall height.
 */
package no.zenriro.hvrc.vreng.room;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.tools.MathPickPlane;
import no.zenriro.hvrc.vred.tools.PickRayCreator.Ray;
import no.zenriro.hvrc.vred.tools.patheditor.ScaledSphere;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.room.Hole.Type;
import no.zenriro.hvrc.vreng.room.LineStrip.Line;

public class CreateHoleEditor {
	private boolean isEnabled = false;
	private final User user;
	private TrainingViewer trainingViewer;
	private final MathPickPlane pickPlane;
	/**
	 * A square area of 2000 by 2000 centred on the origin, passed to the pick plane as its local
	 * bounds.
	 */
	private static final Rectangle2D.Float LOCAL_BOUNDS = new Rectangle2D.Float(-1000, -1000, 2000, 2000);
	private Room room;
	/**
	 * Shown at the wall point under the cursor while hovering; dragWidget marks the current drag
	 * corner instead.
	 */
	private ScaledSphere moveWidget = new ScaledSphere();
	private ScaledSphere dragWidget = new ScaledSphere();

	private PickResult movePickResult = null;
	private Vec3 dragPos = null;
	private Hole draggedHole = null;

	private float startLocalx = 0;
	private float startLocaly = 0;
	/**
	 * Snapshot of the line's holes taken before the new hole is added. Non-null only while a drag
	 * is in progress, and endTransform uses that to decide whether to commit.
	 */
	private List<Hole> oldHoles;

	public interface User {
		Mat4 getWorldTransform(Line line);

		void startDrag();

		void setDragChanges(Line line, List<Hole> oldHoles, List<Hole> newHoles, boolean editFinished);
	}

	public CreateHoleEditor(User user, TrainingViewer trainingViewer) {
		this.user = user;
		this.trainingViewer = trainingViewer;
		pickPlane = new MathPickPlane(trainingViewer.getView(), LOCAL_BOUNDS);

		moveWidget.setVisible(false);
		trainingViewer.addGeometry(moveWidget);

		dragWidget.setVisible(false);
		trainingViewer.addGeometry(dragWidget);
		// Both spheres start hidden, so this only applies the current visibility rules.
		updateWidget();
	}

	public void set(Room room) {
		this.room = room;
		updateWidget();
	}

	public synchronized void setEnabled(boolean enabled) {
		if (isEnabled != enabled) {
			isEnabled = enabled;
			update();
		}
	}

	public synchronized void update() {
		// Ending the transform here means that enabling or disabling the editor in the middle of a
		// drag commits the hole as it stands.
		endTransform();
		updateWidget();
	}

	public synchronized void viewChanged() {
		updateWidget();
	}

	/**
	 * Places each sphere at its point and orients it by the picked wall normal. Each sphere is
	 * shown only while the editor is enabled and its position is known.
	 */
	public void updateWidget() {
		moveWidget.setVisible(isEnabled && movePickResult != null && movePickResult.world != null);
		if (moveWidget.isVisible()) {
			Mat4 worldTransform = SGUtils.getWorldTransform(trainingViewer.getLegacyViewTG());
			moveWidget.translateAndScale(movePickResult.world, worldTransform, trainingViewer.getView(), movePickResult.worldNormal);
		}

		dragWidget.setVisible(isEnabled && dragPos != null && movePickResult != null && movePickResult.worldNormal != null);
		if (dragWidget.isVisible()) {
			dragWidget.translateAndScale(dragPos,
					SGUtils.getWorldTransform(trainingViewer.getLegacyViewTG()),
					trainingViewer.getView(),
					movePickResult.worldNormal);
		}
	}

	/**
	 * Returns whether the event was used for editing. Pressing button 1 starts a hole, moving
	 * updates the hover marker, dragging with button 1 held resizes the hole, and releasing button
	 * 1 commits it.
	 */
	public synchronized boolean handleMouseEvent(MouseEvent evt) {
		boolean editEvent = false;
		int modifiers = evt.getModifiersEx();
		int x = evt.getX();
		int y = evt.getY();
		switch (evt.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				if (evt.getButton() == MouseEvent.BUTTON1) {
					editEvent |= startTransform(x, y);
				}
				break;
			case MouseEvent.MOUSE_MOVED:
				editEvent |= move(x, y);
				break;
			case MouseEvent.MOUSE_RELEASED:
				if (evt.getButton() == MouseEvent.BUTTON1) {
					editEvent |= isTransforming();
					endTransform();
				}
				break;
			case MouseEvent.MOUSE_DRAGGED:
				boolean button1Down = (modifiers
						& InputEvent.BUTTON1_DOWN_MASK) != 0;
				if (isTransforming() && button1Down) {
					updateTransform(x, y);
					editEvent = true;
				}
				break;
		}
		return editEvent;
	}

	private boolean move(int x, int y) {
		movePickResult = pickClosest(x, y);
		updateWidget();
		return true;
	}

	/**
	 * Tests the ray against each wall line and keeps the hit nearest the ray origin, by squared
	 * distance. For example, hits 2 and 5 units away give metrics 4 and 25, so the first wall
	 * wins. When nothing is hit, it returns a result whose world is null rather than null itself,
	 * so callers check world.
	 */
	private PickResult pickClosest(int x, int y) {
		float closestMetric = Float.MAX_VALUE;
		Line closestLine = null;
		Vec3 tmpLocal = new Vec3();
		Vec3 closestWorld = null;
		Vec3 worldNormal = null;

		Ray ray = pickPlane.rayCreator.getRay(x, y);
		for (Line line : room.lineStrip.get().lines) {
			Vec3 local = pickWall(ray, line);
			if (local != null) {
				Vec3 world = pickPlane.toWorld(new Vec3(local));
				float metric = world.distanceSquared(ray.origin);
				if (closestLine == null || metric < closestMetric) {
					closestLine = line;
					closestMetric = metric;
					// pickWall reconfigures the shared pick plane for every line, so the local
					// point and the normal are copied out now, before the next iteration changes
					// them.
					tmpLocal.set(local);
					closestWorld = world;
					worldNormal = pickPlane.getNormal();
				}
			}
		}
		if (closestWorld != null) {
			return new PickResult(closestLine, tmpLocal.x, tmpLocal.y, closestWorld, worldNormal);
		}
		return new PickResult(null, 0, 0, null, null);
	}

	/**
	 * Turns the line's world transform into a wall plane and accepts the hit only inside the wall.
	 * For example, with a wall height of 250, a hit at y 260 or at a negative x returns null.
	 */
	private Vec3 pickWall(Ray ray, Line line) {
		pickPlane.fromTransform(user.getWorldTransform(line).rotateEulerDeg(90, 0, 0));
		Vec3 pickLocal = pickPlane.pickLocal(ray);

		if (pickLocal != null && pickLocal.y >= 0 && pickLocal.y < room.wallHeight.get() && pickLocal.x >= 0 && pickLocal.x < line.length()) {
			return pickLocal;
		}
		return null;
	}

	// Drag events are always treated as part of a transform
	private boolean isTransforming() {
		return true;
	}

	/**
	 * The holes are read before addHole, so oldHoles describes the wall without the new window.
	 * The press point becomes the fixed corner of the rectangle.
	 */
	private boolean startTransform(int x, int y) {
		PickResult pickResult = pickClosest(x, y);
		if (pickResult.world != null) {
			user.startDrag();
			oldHoles = pickResult.line.getHoles();
			draggedHole = pickResult.line.addHole(Type.WINDOW, pickResult.localx, pickResult.localy, 1, 1);
			startLocalx = pickResult.localx;
			startLocaly = pickResult.localy;
		}
		return pickResult.world != null;
	}

	/**
	 * Picks against the dragged hole's wall plane without the wall-bounds check, so the rectangle
	 * can extend past the wall. Min/max normalises the corners. For example, a start at (100,50)
	 * and a cursor at (80,120) give x 80, y 50, width 20 and height 70.
	 */
	private void updateTransform(int x, int y) {
		dragPos = null;
		if (draggedHole != null) {
			Ray ray = pickPlane.rayCreator.getRay(x, y);
			pickPlane.fromTransform(user.getWorldTransform(draggedHole.line).rotateEulerDeg(90, 0, 0));
			Vec3 pickLocal = pickPlane.pickLocal(ray);
			if (pickLocal != null) {
				dragPos = pickPlane.toWorld(new Vec3(pickLocal));

				draggedHole.x.set(Math.min(startLocalx, pickLocal.x));
				draggedHole.y.set(Math.min(startLocaly, pickLocal.y));
				draggedHole.width.set(Math.max(startLocalx, pickLocal.x) - draggedHole.x.get());
				draggedHole.height.set(Math.max(startLocaly, pickLocal.y) - draggedHole.y.get());

				user.setDragChanges(draggedHole.line, oldHoles, draggedHole.line.getHoles(), false);
			}
		}
		updateWidget();
	}

	/**
	 * Commits with editFinished true only when a press actually created a hole, then clears all
	 * drag and hover state.
	 */
	private void endTransform() {
		if (oldHoles != null) {
			user.setDragChanges(draggedHole.line, oldHoles, draggedHole.line.getHoles(), true);
		}

		oldHoles = null;
		draggedHole = null;
		dragPos = null;
		movePickResult = null;
		updateWidget();
	}

	class PickResult {
		private final Line line;
		private final float localx;
		private final float localy;
		private Vec3 world;
		private Vec3 worldNormal;

		PickResult(Line line, float localx, float localy, Vec3 world, Vec3 worldNormal) {
			this.line = line;
			this.localx = localx;
			this.localy = localy;
			this.world = world;
			this.worldNormal = worldNormal;
		}
	}
}
