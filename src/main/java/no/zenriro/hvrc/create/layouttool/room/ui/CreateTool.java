package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Tool for creating wall groups.
 */
public class CreateTool implements Tool {

	public interface User {

		Transformation getTransformation();

		void addWallGroup(WallGroup wallGroup);

		boolean cornerContainsScreen(Corner corner, Point p);

		boolean setMouseOverSelection(Selection selection);

		boolean setSelection(Selection selection);

		void removeWallGroup(WallGroup wallGroup);

		void snap(WallGroup.Wall wall);

		void apply();

		Room getRoom();
	}

	private final User user;
	private WallGroup wallGroup;
	private Corner corner;
	private WallGroup.Wall wall;

	public CreateTool(User user) {
		this.user = user;
	}

	@Override
	public boolean process(MouseEvent e) {
		// A double click starts a group with two corners at the same point. The second one follows
		// the mouse.
		if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2 && wallGroup == null) {
			// start the tool
			wallGroup = new WallGroup(user.getRoom());
			addCorner(e);
			addCorner(e);
			user.addWallGroup(wallGroup);
			// update the selection to be the last corner
			Selection selection = new Selection();
			selection.corner = wallGroup.getLastCorner();
			user.setSelection(selection);
			// tool has been created
			return true;
		} else if (wallGroup == null) {
			// no wall group is being created, the event is not processed
			return false;
		}
		if (e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_DRAGGED) {
			// get the corner data
			Point2D.Float p = user.getTransformation().toWorld(e.getPoint());
			// Moving or dragging repositions the trailing corner, the one most recently added.
			corner.x = p.x;
			corner.y = p.y;
			// calculate for angular snaping
			user.snap(wall);
			highlightIfCloseOnClick(e);
		} else if (e.getID() == MouseEvent.MOUSE_CLICKED) {
			// Closing on the first corner is checked before ending on the last one.
			if (canCloseFirst(e)) {
				finalizeWallGroupAndClose();
			} else if (canCloseLast(e)) {
				finalizeWallGroupNotClose();
			} else {
				addCorner(e);
				highlightIfCloseOnClick(e);
				// update the selection to be the last corner
				Selection selection = new Selection();
				selection.corner = wallGroup.getLastCorner();
				user.setSelection(selection);
			}
		}
		return true;
	}

	/**
	 * @param k {@code KeyEvent}
	 * @return {@code boolean}
	 */
	public boolean process(KeyEvent k) {
		// Acts only on Enter release, and only while a group is being built.
		if (k.getID() == KeyEvent.KEY_RELEASED && k.getKeyCode() == KeyEvent.VK_ENTER) {
			if (wallGroup == null) { // return False and do not consume
				return false;
			}
			finalizeWallGroupNotClose();
			k.consume();
			return true;
		}
		return false;
	}

	/**
	 * The last corner is the floating one under the mouse. If fewer than two corners remain, the
	 * group is discarded instead of applied.
	 */
	public void finalizeWallGroupNotClose() {
		// remove the last corner
		wallGroup.removeLast();

		// remove the wall group if too few corners are left
		if (wallGroup.corners.size() < 2) {
			user.removeWallGroup(wallGroup);
		} else {
			user.apply();
		}
		// Clearing this lets the next double click start a new group.
		wallGroup = null;
	}

	public void finalizeWallGroupAndClose() {
		// remove the last double corner
		wallGroup.removeLastAndClose();
		wallGroup = null;
		user.apply();
	}

	private void addCorner(MouseEvent e) {
		// add new corner where the mouse press
		Point2D.Float p = user.getTransformation().toWorld(e.getPoint());
		corner = new Corner(p.x, p.y);
		wall = wallGroup.addCorner(corner);
		user.snap(wall);
	}

	private void highlightIfCloseOnClick(MouseEvent e) {
		Selection sel = new Selection();
		// selections for the highlighted corner if very close
		if (canCloseFirst(e)) {
			sel.corner = wallGroup.corners.get(0);
		} else if (canCloseLast(e)) {
			// size - 2 is the last placed corner. Size - 1 is the floating one.
			sel.corner = wallGroup.corners.get(wallGroup.corners.size() - 2);
		}
		user.setMouseOverSelection(sel);
	}

	private boolean canCloseFirst(MouseEvent e) {
		// Requires more than three corners: at least three placed plus the floating one.
		return user.cornerContainsScreen(wallGroup.corners.get(0), e.getPoint()) && wallGroup.corners.size() > 3;
	}

	private boolean canCloseLast(MouseEvent e) {
		return wallGroup.corners.size() > 1
				&& user.cornerContainsScreen(wallGroup.corners.get(wallGroup.corners.size() - 2), e.getPoint());
	}
}
