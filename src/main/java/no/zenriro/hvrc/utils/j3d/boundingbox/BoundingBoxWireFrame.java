package no.zenriro.hvrc.utils.j3d.boundingbox;

import no.zenriro.hvrc.utils.j3d.geometry.WireframeBox;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

/**
 * Shows a wireframe of a bounding box node. This extends the 
 * WireframeBox class with a method that updates the shape from a bounding box.
 */
public class BoundingBoxWireFrame extends WireframeBox {
	
	public BoundingBoxWireFrame(final BoundingBox bb, final Color3f c) {
		// The corners are not known yet, so update sets them right away.
		super(null, c);
		update(bb);
	}
		
	public BoundingBoxWireFrame(final BoundingBox bb, final Color3f c, float width) {
		super(null, c, width);
		update(bb);
	}
	
	public final void update(BoundingBox bb) {
		Point3d u = new Point3d();
		Point3d l = new Point3d();
		// With a null box, u and l stay at the origin and all eight corners collapse onto one
		// point.
		if (bb != null) {
			bb.getUpper(u);
			bb.getLower(l);
		}
		
		// Corners of the box.
		Point3d [] p = new Point3d [8];
		// Corners 0 to 3 lie on the lower y face and 4 to 7 on the upper y face, in the same x/z
		// order, so p[i] and p[i+4] are joined vertically.
		p[0] = new Point3d(l.x, l.y, u.z);
		p[1] = new Point3d(u.x, l.y, u.z);
		p[2] = new Point3d(u.x, l.y, l.z);
		p[3] = new Point3d(l.x, l.y, l.z);
		p[4] = new Point3d(l.x, u.y, u.z);
		p[5] = new Point3d(u.x, u.y, u.z);
		p[6] = new Point3d(u.x, u.y, l.z);
		p[7] = new Point3d(l.x, u.y, l.z);
		
		super.update(p);
	}
}
