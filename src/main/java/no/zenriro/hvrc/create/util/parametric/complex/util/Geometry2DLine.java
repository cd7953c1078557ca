/*
 * Two-point outline: a segment on the local Y axis, centred on the origin, from (0,-0.5,0) to
 * (0,0.5,0) by default.
 */
package no.zenriro.hvrc.create.util.parametric.complex.util;

import org.jogamp.vecmath.Point3f;

public class Geometry2DLine extends Geometry2D {
	
	public Geometry2DLine() {
		vertices = new Point3f[2];
		verticesMeta = new int[2];
        for (int ii=0; ii < vertices.length; ii++) {
            vertices[ii] = new Point3f();
        }
        setPointA(new Point3f(0f, -.5f, 0f));
        setPointB(new Point3f(0f, .5f, 0f));
	}
	
	public void update() {
		// Nothing to do here
	}
	
	public void setLength(float length) {
		// Keeps the segment centred: length 2 gives (0,-1,0) to (0,1,0).
		setPointA(new Point3f(0f,-length*.5f, 0f));
		setPointB(new Point3f(0f, length*.5f, 0f));
	}
	
	public Point3f getPointA() {
		return vertices[0];
	}
	
	/**
	 * Start point
	 */
	public void setPointA(Point3f element) {
		// Copies the values into the existing point, so references from getPointA stay live; null
		// is ignored.
		if (element != null) vertices[0].set(element);
	}

	public Point3f getPointB() {
		return vertices[1];
	}
	
	/**
	 * End point
	 */
	public void setPointB(Point3f element) {
		if (element != null) vertices[1].set(element);
	}
	
}
