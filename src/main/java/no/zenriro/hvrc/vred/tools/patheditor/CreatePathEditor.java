/*
 * Lets the user grow an open path with the mouse. A press on an end sphere starts a new corner at
 * that end, and a press on a segment inserts one between its corners. On an empty path, a press on
 * scene geometry starts a two-corner path. handleMouseEvent dispatches to pressed, dragged and
 * released, which share the snapshot taken at press (dragStartPath), the working copy (path) and
 * insertIndex, which is -1 whenever no drag is active. Each drag rebuilds the working copy from
 * the snapshot and sends it as a preview; release sends it as final.
 */
package no.zenriro.hvrc.vred.tools.patheditor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.tools.patheditor.DragPathEditor.Corner;
import no.zenriro.hvrc.vred.tools.patheditor.DragPathEditor.Path;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

public class CreatePathEditor {
	private boolean isEnabled = false;
	private DragPathEditorUser user;
	private TrainingViewer trainingViewer;

	private SpheresWidget widget;
	private LinesWidget linesWidget;
	private ScaledSphere moveWidget = new ScaledSphere();
	private final Path path = new Path();
	private final Path sphereWidgetsPath = new Path();
	private Path undoPath = new Path();
	private Path dragStartPath = new Path();
	/**
	 * Position in dragStartPath where the dragged corner goes; -1 means no drag is in progress.
	 */
	private int insertIndex = -1;
	/**
	 * Hover point on scene geometry, set only while the path is empty.
	 */
	private Vec3 lastMovePos = null;
	private Vec3 overLinePos = null;

	public CreatePathEditor(DragPathEditorUser user, TrainingViewer trainingViewer) {
		this.user = user;
		this.trainingViewer = trainingViewer;

		widget = new SpheresWidget(trainingViewer);
		widget.setVisible(isEnabled);
		user.addBranchGroup(widget);

		linesWidget = new LinesWidget(trainingViewer);
		linesWidget.setVisible(isEnabled);
		user.addBranchGroup(linesWidget);

		user.addBranchGroup(moveWidget);

		updateWidget();
	}

	public void pathChanged() {
		path.set(user.getPath());
		// Drops any drag in progress without committing it.
		insertIndex = -1;
		user.startTransform();
	}

	/**
	 * Enable the editor
	 * 
	 * @param isEnabled
	 */
	public synchronized void setEnabled(boolean isEnabled) {
		System.out.println(getClass() + " enabled: " + isEnabled);
		if (this.isEnabled != isEnabled) {
			this.isEnabled = isEnabled;
			update();
		}
	}

	/**
	 * @return true if the editor is enabled
	 */
	public synchronized boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Update the path editor
	 */
	public synchronized void update() {
		// Any active drag is committed before redrawing.
		released();
		updateWidget();
	}

	/**
	 * No need to update the path editor, just to re-render it
	 */
	public synchronized void viewChanged() {
		updateWidget();
	}

	public synchronized void updateWidget() {
		path.set(user.getPath());
		// During a drag the end spheres are driven by dragged, so they are only rebuilt from the
		// path when idle.
		if (insertIndex < 0) {
			sphereWidgetsPath.set(createWidgetPath(path));
			widget.setVisible(isEnabled);
			widget.set(sphereWidgetsPath);
		}
		linesWidget.setVisible(isEnabled);
		linesWidget.set(path);

		Mat4 viewT3D = SGUtils.getWorldTransform(trainingViewer.getLegacyViewTG());
		// A scene hover point wins over a segment hover point; the marker hides when neither is
		// set.
		Vec3 pos = lastMovePos == null ? overLinePos : lastMovePos;
		moveWidget.setVisible(isEnabled && pos != null);
		if (pos != null) {
			moveWidget.translateAndScale(pos, viewT3D, trainingViewer.getView());
		}
	}

	/**
	 * Returns an open path holding the first corner and, when there are two or more, the last one,
	 * so a one-corner path gives one sphere and a closed path gives none.
	 */
	private static Path createWidgetPath(Path path) {
		Path wp = new Path();
		wp.isClosed = false;
		wp.corners.clear();
		if (!path.isClosed) {
			if (path.corners.size() > 0) {
				wp.corners.add(path.corners.get(0));
			}
			if (path.corners.size() > 1) {
				wp.corners.add(path.corners.get(path.corners.size() - 1));
			}
		}
		return wp;
	}

	/**
	 * @param e
	 * 
	 * @return true if the event is used
	 */
	public synchronized boolean handleMouseEvent(MouseEvent e) {
		boolean used = false;
		int modifiersEx = e.getModifiersEx();
		int x = e.getX();
		int y = e.getY();

		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			// Only the first button starts or ends an edit, and drags count only while it is held.
			if (e.getButton() == MouseEvent.BUTTON1)
				used = pressed(x, y);
			break;
		case MouseEvent.MOUSE_RELEASED:
			if (e.getButton() == MouseEvent.BUTTON1)
				used = released();
			break;
		case MouseEvent.MOUSE_MOVED:
			used = move(x, y);
			break;
		case MouseEvent.MOUSE_DRAGGED:
			if ((modifiersEx & InputEvent.BUTTON1_DOWN_MASK) != 0)
				used = dragged(x, y);
			break;
		}
		return used;
	}

	/**
	 * @return true if the event is used
	 */
	public synchronized boolean move(int x, int y) {
		boolean used = false;
		// Hover points are cleared on every move, so the marker disappears once the cursor leaves
		// both the scene and the path.
		lastMovePos = null;
		overLinePos = null;
		if (user.getPath().corners.isEmpty()) {
			Pick pick = user.pickExceptSelected(x, y);
			if (pick.foundIntersection())
				lastMovePos = user.snap(new Vec3(pick.getIntersectionWorld()));
			used = pick.foundIntersection();
		}
		else {
			Pick pick = widget.pickSphere(x, y);
			int index = widget.indexOfSphere(pick.getNode());
			// Spheres take priority: the line pick is tried only when no sphere is hit.
			widget.highlightSphere(index);
			if (!pick.foundIntersection()) {
				pick = linesWidget.pickLine(x, y);
				if (pick.foundIntersection()) {
					overLinePos = new Vec3(pick.getIntersectionWorld());
					used = true;
				}
			}
			else {
				used = true;
			}
		}
		updateWidget();
		return used;
	}

	/**
	 * @return true if the event is used
	 */
	public synchronized boolean pressed(int x, int y) {
		lastMovePos = null;
		overLinePos = null;
		// Both copies are taken before any change; the emptiness check below reads undoPath.
		undoPath = new Path(user.getPath());
		dragStartPath = new Path(user.getPath());
		Pick pick = widget.pickSphere(x, y);
		if (undoPath.corners.isEmpty()) {
			Pick pu = user.pickExceptSelected(x, y);
			if (pu.foundIntersection()) {
				// On an empty path the picked point becomes the first corner, and recreatePath
				// adds the same point again at index 1, giving two coincident corners whose second
				// one follows the drag.
				dragStartPath.corners.add(user.createCorner(user.snap(new Vec3(pu.getIntersectionWorld()))));
				insertIndex = 1;
				recreatePath(dragStartPath, insertIndex, user.snap(new Vec3(pu.getIntersectionWorld())));
			}
		}
		else if (pick.foundIntersection()) {
			int index = widget.indexOfSphere(pick.getNode());
			// Sphere 1 is the last corner, so the new corner is appended; with one sphere, that
			// sphere is both ends and appending is chosen too; sphere 0 prepends at index 0.
			// Example: a 4-corner path picked at sphere 1 gives insertIndex 4.
			if (index == 1 || sphereWidgetsPath.corners.size() == 1)
				insertIndex = dragStartPath.corners.size();
			else
				insertIndex = 0;
			recreatePath(dragStartPath, insertIndex, user.snap(new Vec3(pick.getIntersectionWorld())));
		}
		else {
			pick = linesWidget.pickLine(x, y);
			if (pick.foundIntersection()) {
				// Segment i joins corners i and i+1, so inserting at i+1 places the new corner
				// between them.
				insertIndex = linesWidget.indexOfLine(pick.getNode()) + 1;
				recreatePath(dragStartPath, insertIndex, new Vec3(pick.getIntersectionWorld()));
			}
		}
		if (insertIndex >= 0)
			user.startTransform();
		user.setDragChanges(new Path(path), false);

		return insertIndex >= 0;
	}

	/**
	 * @return true if the event is used
	 */
	public synchronized boolean dragged(int x, int y) {
		if (insertIndex >= 0) {
			// Hovering over the opposite end sphere puts the drag onto it, which makes
			// recreatePath close the path instead of adding a corner.
			Vec3 overFromPos = isClosing(x, y);
			if (overFromPos != null) {
				recreatePath(dragStartPath, insertIndex, overFromPos);
			}
			else {
				Pick pick = user.pickExceptSelected(x, y);
				if (pick.foundIntersection())
					recreatePath(dragStartPath, insertIndex, user.snap(new Vec3(pick.getIntersectionWorld())));
			}
			user.setDragChanges(new Path(path), false);
			if (overFromPos == null) {
				sphereWidgetsPath.set(createWidgetPath(path));
			}
			else {
				// A closed path yields no end spheres, so the existing spheres are moved onto the
				// closing point instead.
				for (Corner c : sphereWidgetsPath.corners)
					c.setPosition(overFromPos);
			}
			widget.set(sphereWidgetsPath);
			linesWidget.set(path);
		}
		return insertIndex >= 0;
	}

	/**
	 * @param x mouse position x
	 * @param y mouse position y
	 * 
	 * @return The position of the opposite end sphere if the drag closes the path, or null otherwise
	 */
	private Vec3 isClosing(int x, int y) {
		if (dragStartPath.isClosed || dragStartPath.corners.size() < 2) {
			// Not closing if the path is already closed
			// Only closing paths with at least 2 corners
		}
		else if (insertIndex == dragStartPath.corners.size()) {
			// Appending at the end: the last sphere is excluded so the sphere under the cursor is
			// not picked, and only sphere 0, the path start, can close.
			Pick sp = widget.pickSphereExcept(x, y, sphereWidgetsPath.corners.size() - 1);
			int index = widget.indexOfSphere(sp.getNode());
			if (index == 0)
				return sphereWidgetsPath.corners.get(0).getPosition();
		}
		else if (insertIndex == 0) {
			// Prepending: sphere 0 is excluded the same way, and only sphere 1, the path end, can
			// close.
			Pick sp = widget.pickSphereExcept(x, y, 0);
			int index = widget.indexOfSphere(sp.getNode());
			if (index == 1)
				return sphereWidgetsPath.corners.get(1).getPosition();
		}

		return null;
	}

	/**
	 * @return true if the event is used
	 */
	public synchronized boolean released() {
		if (insertIndex >= 0) {
			// Sends the working copy with released true; resetting insertIndex makes later drag
			// events do nothing.
			user.setDragChanges(new Path(path), true);
			insertIndex = -1;
			return true;
		}
		else
			return false;
	}

	private void recreatePath(Path path, int index, Vec3 pos) {
		Vec3 snapped = user.snap(new Vec3(pos));
		System.out.println("snap " + pos + " " + snapped);
		// Restarts from the press snapshot each time, so repeated drag events replace the dragged
		// corner instead of adding more.
		this.path.set(path);
		// A position equal to the far end corner closes the path instead of duplicating that
		// corner, which needs two or more corners. Example: a 3-corner snapshot, index 3 and pos
		// equal to corner 0 sets isClosed and keeps 3 corners.
		if (index == this.path.corners.size() && this.path.corners.size() >= 2
				&& pos.equals(this.path.corners.get(0).getPosition()))
			this.path.isClosed = true;
		else if (index == 0 && this.path.corners.size() >= 2
				&& pos.equals(this.path.corners.get(this.path.corners.size() - 1).getPosition()))
			this.path.isClosed = true;
		else
			this.path.corners.add(index, user.createCorner(user.snap(new Vec3(pos))));
	}

}
