/*
 * Drag tool that translates a whole wall. A press on a wall captures it along with both corner
 * positions. Each drag moves both corners by the same world offset, so the wall keeps its length
 * and direction, and the release commits through apply. While a wall is captured, every mouse
 * event is claimed, so later tools in the chain never see it.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D.Float;

import no.zenriro.hvrc.create.layouttool.room.ui.WallGroup.Wall;

public class MoveWallTool implements Tool {
	private final User user;
	
	/**
	 * Non-null only from a press on a wall until the release.
	 */
	private Wall wall;
	private Float pressPos1;
	private Float pressPos2;
	private Point pressPoint = null;

	public MoveWallTool(User user) {
		this.user = user;
	}

	@Override
	public boolean process(MouseEvent e) {
		if (wall == null && (e.getID() == MouseEvent.MOUSE_PRESSED)) {
			Selection selection = user.createSelection(e.getPoint());
			if (selection.wall != null) {
				wall = selection.wall;
				pressPoint = e.getPoint();
				pressPos1 = new Float(wall.getCorner1().x, wall.getCorner1().y);
				pressPos2 = new Float(wall.getCorner2().x, wall.getCorner2().y);
				user.setMouseOverSelection(selection);
				user.setSelection(selection);
				return true;
			}
		}
		
		if (wall == null) {
			return false;
		}

		if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
			Point point = e.getPoint();
			point.x -= pressPoint.x;
			point.y -= pressPoint.y;
			
			Float m = user.getTransformation().toLengthWorld(point);
			// Both corners are set from their press-time positions plus the offset from the press
			// point; for example, a 20-pixel drag to the right moves both by the world length of
			// 20 pixels.
			wall.getCorner1().set(pressPos1.x + m.x, pressPos1.y + m.y);
			wall.getCorner2().set(pressPos2.x + m.x, pressPos2.y + m.y);
		}
		
		if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			// Commits the move and clears the capture so the next press can pick a new wall.
			user.apply();
			wall = null;
			pressPoint = null;
		}
		return true;
	}

	public interface User {
		Transformation getTransformation();

		boolean cornerContainsScreen(Corner corner, Point screen);
		
		boolean setMouseOverSelection(Selection selection);
		
		boolean setSelection(Selection selection);
		
		Selection createSelection(Point point);
		
		void apply();

	}

}
