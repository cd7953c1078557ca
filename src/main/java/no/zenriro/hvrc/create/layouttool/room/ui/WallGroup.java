/*
 * Keeps an ordered chain of corners for one room outline, with one wall between each pair of
 * neighbouring corners, so wall k runs from corner k to corner k+1. Closing the group adds a last
 * wall from the final corner back to corner 0. A Wall keeps no corner references of its own: it
 * finds its ends by its index in the walls list, so every insert or removal must keep both lists
 * in step. Hole settings live on each wall as properties, and corner removal, wall splitting and
 * any wall property change notify the room's listeners.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;

public class WallGroup {

	public final List<Corner> corners = new ArrayList<Corner>();
	public final List<Wall> walls = new ArrayList<Wall>();
	/**
	 * When true, the walls list holds one extra wall that joins the last corner to the first.
	 */
	private boolean closed = false;
	/**
	 * Shared by every wall of the group through Wall.getThickness.
	 */
	public float thickness = 0.07f;
	public final Room room;

	public WallGroup(Room room) {
		this.room = room;
	}

	/**
	 * Returns the wall that ends at the new corner, or null for the first corner, which has no
	 * wall yet.
	 */
	public Wall addCorner(Corner corner) {
		corners.add(corner);
		if (corners.size() > 1) {
			Wall wall = new Wall();
			walls.add(wall);
			return wall;

		} else {
			return null;
		}
	}

	/**
	 * Adds or drops the closing wall only when the flag actually changes, so repeated calls do not
	 * stack walls.
	 */
	public void setClosed(boolean closed) {
		if (this.closed != closed) {
			this.closed = closed;
			if (closed) {
				// Create a new wall
				walls.add(new Wall());

			} else {
				walls.remove((walls.size() - 1));
			}
		}
	}

	public void removeLastAndClose() {
		removeLast();
		setClosed(true);
	}

	public Corner getLastCorner() {
		return corners.isEmpty() ? null : corners.get(corners.size() - 1);
	}

	public void removeLast() {
		removeCorner(corners.size() - 1);
	}

	/**
	 * Removes the corner and the wall before it. For example, with corners A,B,C and walls AB,BC,
	 * removing B drops wall 0, and the remaining wall now joins A and C.
	 */
	public void removeCorner(int i) {
		if (i >= 0 && i < corners.size()) {
			corners.remove(i);

			// Remove the wall preceding this corner (the following one for the first corner)
			if (!walls.isEmpty()) {
				walls.remove(i > 0 ? i - 1 : 0);
			}
		}
		// Listeners are notified even when the index is out of range, such as the -1 that indexOf
		// gives for a corner outside this group.
		room.notifyListeners();
	}

	public void removeLastCornerAndWall() {
		removeCorner(corners.size() - 1);
	}

	public void removeCorner(Corner c) {
		removeCorner(corners.indexOf(c));
	}

	private Wall createWall() {
		return new Wall();
	}

	public boolean contains(Corner corner) {
		return corners.contains(corner);
	}

	/**
	 * Adds up the signed turn at every corner. For the square (0,0),(1,0),(1,1),(0,1), each turn
	 * is atan2(1,0)=+π/2, the sum is 2π, and the result is true.
	 */
	public boolean isClockwise() {
		double sum = 0.0;
		for (int i = 0; i < corners.size(); i++) {
			Point2D.Float p0 = corners.get(i).getPointf();
			Point2D.Float p1 = corners.get((i + 1) % corners.size()).getPointf();
			Point2D.Float p2 = corners.get((i + 2) % corners.size()).getPointf();
			float d = (float) p0.distance(p1);
			// Skips coincident consecutive corners, which would otherwise divide by zero.
			if (d != 0) {
				float dx = (p1.x - p0.x) / d;
				float dy = (p1.y - p0.y) / d;
				float ux = -dy;
				float uy = dx;
				float dx1 = dot(dx, dy, p2.x - p1.x, p2.y - p1.y);
				float dy1 = dot(ux, uy, p2.x - p1.x, p2.y - p1.y);
				sum += Math.atan2(dy1, dx1);
			}
		}
		return sum > 0;
	}

	public static float dot(float x1, float y1, float x2, float y2) {
		return x1 * x2 + y1 * y2;
	}

	/**
	 * The copied walls are new Wall objects with default property values, so hole and hidden
	 * settings are not carried over.
	 */
	public WallGroup cloneWallGroup(Room room) {
		WallGroup wg = new WallGroup(room);
		wg.closed = closed;
		for (Corner c : corners) {
			wg.corners.add(c.cloneCorner());
		}
		for (Wall w : walls) {
			Wall wc = wg.createWall();
			wg.walls.add(wc);
		}
		return wg;
	}

	public List<CornerWithAngle> getAllCornersWithAngle() {
		List<CornerWithAngle> cornerWithAngles = new ArrayList<CornerWithAngle>();
		if (walls.size() > 1) {
			if (closed) {
				for (int i = 0; i < corners.size(); i++) {
					cornerWithAngles.add(new CornerWithAngle(corners.get(i), getCornerPrevWall(corners.get(i)), getCornerNextWall(corners.get(i))));
				}

			} else {
				// In an open group the first and last corners are left out, because each has only
				// one wall.
				for (int i = 1; i < corners.size() - 1; i++) {
					// Drops corners whose following wall has zero length.
					if (walls.get(i).length() > 0) {
						cornerWithAngles.add(new CornerWithAngle(corners.get(i), getCornerPrevWall(corners.get(i)), getCornerNextWall(corners.get(i))));
					}
				}

			}
		}
		return cornerWithAngles;
	}

	/**
	 * Gets previous wall for a given corner
	 * 
	 * @param corner
	 *            a given corner
	 * @return the previous wall for a given corner
	 */
	public Wall getCornerPrevWall(Corner corner) {
		int i = corners.indexOf(corner);

		if (!closed && i == 0) {
			return null;
		}
		// Corner 0 of a closed group wraps around to the closing wall. The corner must belong to
		// this group.
		return walls.get((i == 0) ? walls.size() - 1 : i - 1);
	}

	/**
	 * Gets the next wall for a given corner
	 * 
	 * @param corner
	 *            a given corner
	 * @return the next wall for a given corner
	 */
	public Wall getCornerNextWall(Corner corner) {
		int i = corners.indexOf(corner);
		// For the last corner of an open group, the index equals walls.size(), so there is no next
		// wall.
		if (i < walls.size()) {
			return walls.get(i);
		} else {
			return null;
		}
	}

	public static enum Type {
		DOOR, WINDOW, NONE
	}

	public class Wall extends DefaultPropertyOwner {

		public final Property<Boolean> hidden = addObjectProperty("Hidden", false);
		public final Property<Type> holeType = addObjectProperty("holeType", Type.NONE);
		public final Property<Float> holeX = addObjectProperty("holeX", 0f);
		public final Property<Float> holeY = addObjectProperty("holeY", 0f);
		public final Property<Float> holeWidth = addObjectProperty("holeWidth", 0f);
		public final Property<Float> holeHeight = addObjectProperty("holeHeight", 0f);

		/**
		 * Any change to a wall property, including the hole fields, counts as a room change.
		 */
		@Override
		protected void ownerPropertyChange(PropertyChangeEvent ev) {
			room.notifyListeners();
		}

		public Corner getCorner1() {
			int index = walls.indexOf(this);
			return corners.get(index);
		}

		public Corner getCorner2() {
			int index = walls.indexOf(this);
			// The modulo lets the closing wall of a closed group end at corner 0.
			return corners.get((index + 1) % corners.size());
		}

		public LineDistance distance(Point2D.Float p0) {
			Corner c1 = getCorner1();
			Corner c2 = getCorner2();
			LineDistance ld = new LineDistance(p0.x, p0.y, c1.x, c1.y, c2.x, c2.y);

			return ld;
		}

		/**
		 * Split the wall at fraction
		 * 
		 * @param fraction
		 *            splitting point
		 */
		public void split(float fraction) {

			// With fraction 0.5 and ends (0,0),(4,0), the new corner lands at (2,0). Inserting the
			// wall and the corner both at index+1 makes this wall end at the new corner and the
			// new wall run on to the old second end.
			Corner c1 = getCorner1();
			Corner c2 = getCorner2();
			System.out.println("c1: " + c1.x + ", " + c1.y);
			System.out.println("c2: " + c2.x + ", " + c2.y);


			// Create a new corner at the splitting point
			Corner cn = new Corner(c1.x + fraction * (c2.x - c1.x), c1.y + fraction * (c2.y - c1.y));


			// Split wall
			int index = walls.indexOf(this);
			Wall wn = createWall();

			// Add the new wall to the wall list
			walls.add(index + 1, wn);
			// Add the new corner to the corner list
			corners.add(index + 1, cn);

			// If the hole lies beyond the new corner, move it to wn
			System.out.println("this.getCorner2(): " + getCorner2().x + ", " + getCorner2().y);
			// holeX is measured from corner 1. For a wall 4 long with holeX 3, after a 0.5 split
			// this wall is 2 long, so the hole moves to the new wall at holeX 3-2=1.
			if (length() < holeX.get()) {
				moveHole(this, wn);
			}

			room.notifyListeners();
		}

		public void moveHole(Wall w1, Wall w2) {
			copyHole(w1, w2);
			w1.removeHole();
		}

		public void copyHole(Wall w1, Wall w2) {
			w2.holeType.set(w1.holeType.get());
			// Converts the offset so it is measured from the start of w2, assuming w2 begins where
			// w1 ends.
			w2.holeX.set(w1.holeX.get() - w1.length());
			w2.holeY.set(w1.holeY.get());
			w2.holeWidth.set(w1.holeWidth.get());
			w2.holeHeight.set(w1.holeHeight.get());
		}

		public void removeHole() {
			holeType.set(Type.NONE);
			holeX.set(0f);
			holeY.set(0f);
			holeHeight.set(0f);
			holeWidth.set(0f);
		}

		public void configureHole(Object holeP) {

			// Compares by identity with the enum constants, so any other value, such as a Float
			// for holeX, leaves the hole unchanged.
			if (holeP == Type.WINDOW) {
				configureHoleWindow();
			} else if (holeP == Type.DOOR) {
				configureHoleDoor();
			} else if (holeP == Type.NONE) {
				removeHole();
			}

		}

		public void configureHoleWindow() {
			holeHeight.set(0.8f);
			holeWidth.set(0.8f);
		}

		public void configureHoleDoor() {
			holeHeight.set(0.6f);
			holeWidth.set(0.6f);
		}

		public float getAngleDeg() {
			Corner c1 = getCorner1();
			Corner c2 = getCorner2();
			// atan2 gives degrees in the range -180 to 180, measured from the positive x axis.
			return (float) Math.toDegrees(Math.atan2(c2.y - c1.y, c2.x - c1.x));
		}

		public float getThickness() {
			return thickness;
		}

		public WallGroup getWallGroup() {
			return WallGroup.this;
		}

		public float length() {
			return (float) (getCorner1().getPointf().distance(getCorner2().getPointf()));
		}

		/**
		 * Returns the point d units from corner 1 toward corner 2, in the same units as the corner
		 * coordinates.
		 */
		public Point2D.Float getPoint(float d) {
			Point2D.Float c1 = getCorner1().getPointf();
			Point2D.Float c2 = getCorner2().getPointf();
			float total = (float) c1.distance(c2);
			Point2D.Float diff = new Point2D.Float(c2.x - c1.x, c2.y - c1.y);
			return new Point2D.Float(c1.x + d * diff.x / total, c1.y + d * diff.y / total);

		}

		/**
		 * Remove this wall
		 */
		public void remove() {
			if (!closed) {
				int index = walls.indexOf(this);
				// In an open group, removing the end corner at either end also removes this end
				// wall.
				if (index == 0) {
					removeCorner(getCorner1());
				} else if (index == walls.size() - 1) {
					removeCorner(getCorner2());
				} else {
					removeCorner(getCorner1());
					removeCorner(getCorner2());
				}
			} else {
				removeCorner(getCorner1());
				removeCorner(getCorner2());
			}
		}

		public TextRectangle createTextRectangle() {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			// A fixed '.' separator keeps labels independent of locale: 3.14159 is shown as "3.1".
			dfs.setDecimalSeparator('.');
			String s = new DecimalFormat("0.0", dfs).format(length());
			Graphics2D g2d = GraphicsConfiguration.getGraphics();

			FontMetrics fm = g2d.getFontMetrics();

			Rectangle2D bounds = fm.getStringBounds(s, g2d);

			Transformation t = new Transformation();
			// Only the x of this point is used as the distance along the wall to the label, and
			// its y is used as the offset across the wall.
			Point tertiaryTextPoint = t.toScreen(length() / 2, -getThickness() * 2);

			Point origin = t.toScreen(getCorner1().x, getCorner1().y);

			AffineTransform at = new AffineTransform();
			at.translate(origin.x, origin.y);
			at.rotate(getAngleDeg() * Math.PI / 180f);
			at.translate(tertiaryTextPoint.x, 0);
			if (!getWallGroup().isClockwise()) {
				// Turns the label half a circle when the outline winds the other way, so it stays
				// on the same side of the wall relative to the outline.
				at.rotate(Math.PI);
			}

			Point centerScreen = new Point();
			Point dimScreen = new Point();
			AffineTransform at2 = at;
			at2.transform(new Point(0, 0), centerScreen);
			at2.transform(new Point(0, 100), dimScreen);

			at.translate(-(float) bounds.getWidth() / 2, tertiaryTextPoint.y);
			// Maps a downward vector through the transform, and if it comes out pointing up, the
			// text would be upside down, so it is turned about its own centre.
			boolean flip = (dimScreen.y - centerScreen.y < 0);
			if (flip) {
				at.rotate(Math.PI, bounds.getCenterX(), bounds.getCenterY());
			}

			TextRectangle tr = new TextRectangle(at, bounds, s);
			return tr;
		}

		public void setLength(float length) {
			// Keeps corner 1 and the direction and moves corner 2. At angle 0 with length 3,
			// corner 2 ends up at corner 1 plus (3,0).
			float newx2 = (float) Math.cos(getAngleDeg() / 180f * Math.PI) * length;
			float newy2 = (float) Math.sin(getAngleDeg() / 180f * Math.PI) * length;
			getCorner2().set(getCorner1().x + newx2, getCorner1().y + newy2);

		}

		public boolean isHidden() {
			return hidden.get();
		}

		public void toggleHidden() {
			hidden.set(!hidden.get());
		}
	}

}
