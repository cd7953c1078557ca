/*
 * Drag tool for a single corner. A press on a corner captures it and records its position and the
 * press point. Each drag sets the corner to that recorded position plus the pointer's offset
 * converted to world length, and the release commits through apply and clears the capture. While a
 * corner is captured, every mouse event is claimed, so tools later in the editor's chain never see
 * it.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D.Float;

import no.zenriro.hvrc.create.layouttool.room.ui.WallGroup.Wall;

public class MoveCornerTool implements Tool {
	private final User user;
	
	/**
	 * Non-null only from a press on a corner until the release; it gates the drag and release
	 * branches.
	 */
	private Corner corner;
	private Float pressPos;
	private Point pressPoint = null;
	private Float previousCornerPos = null;

	public MoveCornerTool(User user) {
		this.user = user;
	}

	@Override
	public boolean process(MouseEvent e) {
		if (corner == null && (e.getID() == MouseEvent.MOUSE_PRESSED)) {
			Selection selection = user.createSelection(e.getPoint());
			if (selection.corner != null) {
				corner = selection.corner;
				pressPoint = e.getPoint();
				pressPos = new Float(corner.x, corner.y);
				previousCornerPos = new Float(corner.x, corner.y);
				System.out.println("previousCornerPos.x init: " + previousCornerPos.x);
				System.out.println("previousCornerPos.y init: " + previousCornerPos.y);
				user.setMouseOverSelection(selection);
				user.setSelection(selection);
				return true;
			}
		} 
		
		if (corner == null) {
			return false;
		}

		if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
			Point point = e.getPoint();
			// The offset is measured from the press point and added to the press-time position, so
			// each drag event recomputes the position from scratch. Example: a press at (100,100)
			// and a drag to (130,90) give a (30,-10) pixel offset, which is then converted to
			// world length.
			point.x -= pressPoint.x;
			point.y -= pressPoint.y;
			
			Float m = user.getTransformation().toLengthWorld(point);
			corner.x = pressPos.x + m.x;
			corner.y = pressPos.y + m.y;
			
			// previousCornerPos is recorded before snapping, so adjustHole then shifts the next
			// wall's hole by however far the snap moved the corner.
			adjustWallLength();
			
			user.snap(corner);

			Wall wall = user.getRoom().getWallGroup(corner).getCornerNextWall(corner);
			
			adjustHole(wall);
		}
		
		if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			// Commits the edit and drops the capture; pressPos and previousCornerPos are
			// overwritten on the next press.
			user.apply();
			corner = null;
			pressPoint = null;
		}
		return true;
	}
	
	private void adjustHole(Wall wall) {
		wall.holeX.set(wall.holeX.get() - (corner.x - previousCornerPos.x));
		wall.holeY.set(wall.holeY.get() - (corner.y - previousCornerPos.y));
		
	}

	private void adjustWallLength() {
		previousCornerPos.x = corner.x;
		previousCornerPos.y = corner.y;
	}


	public interface User {
		Transformation getTransformation();

		boolean cornerContainsScreen(Corner corner, Point screen);
		
		boolean setMouseOverSelection(Selection selection);
		
		boolean setSelection(Selection selection);
		
		Selection createSelection(Point point);
		
		void snap(Corner corner);

		void apply();

		Room getRoom();

	}

}
