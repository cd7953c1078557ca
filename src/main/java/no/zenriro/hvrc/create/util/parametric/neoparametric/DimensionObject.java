package no.zenriro.hvrc.create.util.parametric.neoparametric;

import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * A parametric object that has a dimension along one or more axes.
 */
public interface DimensionObject {

	/**
	 * Set the dimension of the object along X, Y and/or Z (Y is up)
	 * @param dim the dimension
	 */
	void setDimension(Vec3 dim);
	
	/**
	 * Returns the dimension in the same axis convention as setDimension.
	 */
	Vec3 getDimension();

	/**
	 * The axes along which the dimension of this object may be modified.
	 */
	Axis getAllowedAxis();
	
	/**
	 * The axes, alone or combined, along which a dimension may be changed.
	 */
	enum Axis {
		X, XY, XZ, XYZ, Y, YZ, Z
	}
	
}
