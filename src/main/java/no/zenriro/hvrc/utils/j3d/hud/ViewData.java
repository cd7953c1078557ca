/*
 * Value snapshot of the view and canvas state, compared by ViewTracker on each update. Listeners
 * are informed only when a fresh snapshot is not equal to the previous one, so equals and hashCode
 * decide what counts as a view change. The corners are copied in by the constructor and copied out
 * by the getters, so callers can't alter a snapshot through them.
 */
package no.zenriro.hvrc.utils.j3d.hud;

import java.awt.Point;

import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Tuple3f;

public class ViewData {
	// these are fetched from the view
	public final double fov;
	public final double front;
	public final double back;
	public final int projectionPolicy; // PARALLEL_PROJECTION or PERSPECTIVE_PROJECTION

	public final double screenScale;
	/**
	 * Filled with setLocation, so later changes to the caller's Point don't reach the snapshot.
	 */
	private final Point canvasScreenLocation = new Point();

	// the dimension of the canvas
	public final int width;
	public final int height;
	private final Vec3 ul = new Vec3();
	private final Vec3 lr = new Vec3();

	// placeholder values used before any view data has been read
	public ViewData() {
		// Scalars are -1 and the corners zero; a real canvas reports a width of at least 0, so the
		// first snapshot ViewTracker reads normally differs and triggers listeners.
		fov = -1;
		front = -1;
		back = -1;
		projectionPolicy = -1;
		screenScale = -1;
		width = -1;
		height = -1;
	}

	public ViewData(double fov, double front, double back, int projectionPolicy, double screenScale, Point canvasScreenLocation, int width, int height, Tuple3f ul, Tuple3f lr) {
		this.fov = fov;
		this.front = front;
		this.back = back;
		this.projectionPolicy = projectionPolicy;
		this.screenScale = screenScale;
		this.canvasScreenLocation.setLocation(canvasScreenLocation);
		this.width = width;
		this.height = height;
		this.ul.set(ul);
		this.lr.set(lr);
	}

	
	
	public Vec3 getUpperLeft() {
		return new Vec3(ul);
	}

	public Vec3 getLowerRight() {
		return new Vec3(lr);
	}


	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ViewData viewData = (ViewData) o;

		// Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, matching the
		// doubleToLongBits values used in hashCode.
		if (Double.compare(viewData.back, back) != 0) return false;
		if (Double.compare(viewData.fov, fov) != 0) return false;
		if (Double.compare(viewData.front, front) != 0) return false;
		if (height != viewData.height) return false;
		if (projectionPolicy != viewData.projectionPolicy) return false;
		if (Double.compare(viewData.screenScale, screenScale) != 0) return false;
		if (width != viewData.width) return false;
		if (!canvasScreenLocation.equals(viewData.canvasScreenLocation)) return false;
		if (!lr.equals(viewData.lr)) return false;
		if (!ul.equals(viewData.ul)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// Each double is folded to an int by XOR-ing its high and low 32 bits, then mixed in with
		// the multiply-by-31 pattern.
		temp = Double.doubleToLongBits(fov);
		result = (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(front);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(back);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + projectionPolicy;
		temp = Double.doubleToLongBits(screenScale);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + canvasScreenLocation.hashCode();
		result = 31 * result + width;
		result = 31 * result + height;
		result = 31 * result + ul.hashCode();
		result = 31 * result + lr.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Only the corners and size are printed; fov, clip distances, projection, screen scale and
		// screen location are left out.
		return "ViewData upperLeft("+ul+") lowerRight("+lr+") width(" + width + ") height("+height+")";
	}
}
