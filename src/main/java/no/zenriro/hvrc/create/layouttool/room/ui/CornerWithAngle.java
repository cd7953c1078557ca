/*
 * Links a corner with the wall arriving at it and the wall leaving it, and derives the angle
 * between them in whole degrees. It builds screen-space decorations from that angle: a degree
 * label placed beside the corner and a small arrowhead on the arc. setAngleDeg works the other
 * way, turning the next wall around the corner to a typed angle.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class CornerWithAngle {

	private Corner corner;
	private WallGroup.Wall prevWall;
	private WallGroup.Wall nextWall;

	public CornerWithAngle(Corner corner, WallGroup.Wall prevWall, WallGroup.Wall nextWall) {
		this.corner = corner;
		this.prevWall = prevWall;
		this.nextWall = nextWall;
	}

	public Corner getCorner() {
		return corner;
	}

	public WallGroup.Wall getPrevWall() {
		return prevWall;
	}

	public WallGroup.Wall getNextWall() {
		return nextWall;
	}

	/**
	 * Direction of the next wall, from its first corner to its second.
	 */
	public int getStartAngle() {
		return getAngleDeg(nextWall.getCorner1(), nextWall.getCorner2());
	}

	/**
	 * Compares the reversed previous wall with the next wall. Example: next wall heading 0°,
	 * reversed previous wall at 90° gives 90, which is pushed to -270; a counter-clockwise group
	 * then adds 360 for 90. Clockwise results fall in [-360, 0], counter-clockwise ones in [0,
	 * 360].
	 */
	public int getArcAngle() {
		int angle = getAngleDeg(prevWall.getCorner2(), prevWall.getCorner1());
		int ret = angle - getStartAngle();
		if (ret > 0) {
			ret = ret - 360;
		}

		if (!nextWall.getWallGroup().isClockwise()) {
			ret = 360 + ret;
		}
		return ret;
	}

	/**
	 * deltaY is negated so that a step towards smaller y gives a positive angle; results are
	 * rounded to [-180, 180].
	 */
	private int getAngleDeg(Corner c1, Corner c2) {
		float deltaY = c2.y - c1.y;
		float deltaX = c2.x - c1.x;
		return Math.round((float) Math.toDegrees(Math.atan2(-deltaY, deltaX)));
	}

	public int getAngleDeg() {
		return Math.abs(getArcAngle());
	}

	/**
	 * The label is centred on the corner's screen point, then pushed out by a half-angle offset.
	 * The quadrant of the vector from the previous wall's first corner to the next wall's second
	 * corner, together with winding, picks the offset signs and the fractions of the text size.
	 */
	public TextRectangle createTextRectangle() {
		int angle = Math.abs(getArcAngle());
		String text = Integer.toString(angle) + "°";

		Graphics2D g2d = GraphicsConfiguration.getGraphics();

		Rectangle2D bounds = g2d.getFontMetrics().getStringBounds(text, g2d);

		Point point = new Transformation().toScreen(corner.x, corner.y);

		AffineTransform at = new AffineTransform();
		at.translate(point.x, point.y);

		float x, y;

		x = 0;
		y = 0;

		float deltaY = nextWall.getCorner2().y - prevWall.getCorner1().y;
		float deltaX = nextWall.getCorner2().x - prevWall.getCorner1().x;

		// 100 / 5 makes the offset radius 20 pixels.
		float deltax = (float) Math.cos(angle / 2d / 180 * Math.PI) * 100 / 5;
		float deltay = (float) Math.sin(angle / 2d / 180 * Math.PI) * 100 / 5;

		if (nextWall.getWallGroup().isClockwise()) {
			if (deltaX <= 0 && deltaY <= 0) {
				x = 0 - (float) bounds.getWidth() / 2 + deltax;
				y = (float) bounds.getHeight() / 2 - deltay;
			} else if (deltaX <= 0 && deltaY >= 0) {
				x = 0 - (float) bounds.getWidth() / 2 - deltax;
				y = (float) bounds.getHeight() / 2 - deltay;
			} else if (deltaX >= 0 && deltaY <= 0) {
				x = 0 - (float) bounds.getWidth() / 2 + deltax;
				y = (float) bounds.getHeight() / 4 + deltay;
			} else if (deltaX >= 0 && deltaY >= 0) {
				x = 0 - (float) bounds.getWidth() / 2 - deltax;
				y = (float) bounds.getHeight() / 4 + deltay;
			} else {
				System.err.println("Something went wrong while determining " + "diplayAngle.");
				System.err.println("x: " + deltaX);
				System.err.println("y: " + deltaY);
			}
		} else {
			if (deltaX <= 0 && deltaY <= 0) {
				x = 0 - 2f * (float) bounds.getWidth() + deltax;
				y = 2f * (float) bounds.getHeight() - deltay;
			} else if (deltaX <= 0 && deltaY >= 0) {
				x = (float) bounds.getWidth() / 1f - deltax;
				y = 2f * (float) bounds.getHeight() - deltay;
			} else if (deltaX >= 0 && deltaY <= 0) {
				x = 0 - 2 * (float) bounds.getWidth() + deltax;
				y = 0 - 1.33333f * (float) bounds.getHeight() + deltay;
			} else if (deltaX >= 0 && deltaY >= 0) {
				x = (float) bounds.getWidth() / 1f - deltax;
				y = 0 - 1.33333f * (float) bounds.getHeight() + deltay;
			} else {
				System.err.println("Something went wrong while determining " + "diplayAngle.");
				System.err.println("x: " + deltaX);
				System.err.println("y: " + deltaY);
			}
		}

		at.translate(x, y);
		return new TextRectangle(at, bounds, text);
	}

	public Arrow createArrow() {
		int prevAngle = getStartAngle();
		int arcAngle = getArcAngle();

		/**
		 * The divisor for the distance of the arrow from the corner.
		 */
		float scale = 2.7f;

		Point point = new Transformation().toScreen(corner.x, corner.y);

		// The arrow sits about 37 pixels (100 / 2.7) from the corner, along the direction at the
		// end of the arc, with screen y subtracted.
		int x = point.x + Math.round((float) (Math.cos((arcAngle + prevAngle) / 180f * Math.PI) * 100) / scale);
		int y = point.y - Math.round((float) (Math.sin((arcAngle + prevAngle) / 180f * Math.PI) * 100) / scale);

		AffineTransform at = new AffineTransform();
		at.translate(x, y);
		// Adding 90° turns the arrowhead to lie across the radius, along the arc.
		at.rotate(-((90 + arcAngle + prevAngle) / 180f * Math.PI));

		int scale2 = 6;

		// A triangle with its tip at the origin and a 12-pixel base 6 pixels behind it along x.
		int[] xPoints = new int[] { 0, scale2, scale2, 0 };
		int[] yPoints = new int[] { 0, -scale2, scale2, 0 };

		return new Arrow(at, xPoints, yPoints);
	}

	/**
	 * Sets the angle for the next wall.
	 *
	 * @param deg     the angle in Degrees
	 */
	public void setAngleDeg(float deg) {
		// Brings the input into [0, 360): 725 becomes 5, and -30 becomes -30 + 360 = 330.
		if (deg >= 360) {
			deg = deg % 360;
		} else if (deg < 0) {
			deg = deg % 360 + 360f;
		}

		// Measured from the previous wall, turning the same way as getArcAngle.
		float angle = (float) Math.toDegrees(Math.atan2(corner.y - prevWall.getCorner1().y, prevWall.getCorner1().x - corner.x))
				+ (nextWall.getWallGroup().isClockwise() ? deg : -deg);

		float x = (float) Math.cos(angle / 180f * Math.PI);
		float y = (float) Math.sin(angle / 180f * Math.PI);

		// The next wall keeps its length; only its far corner moves. The cosine component is added
		// to x and the sine is subtracted from y, since world y is negated.
		x *= nextWall.length();
		y *= nextWall.length();

		nextWall.getCorner2().set(this.corner.x + x, this.corner.y - y);
	}

}
