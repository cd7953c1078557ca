package no.zenriro.hvrc.utils.j3d.geometry;

import java.awt.geom.Rectangle2D;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.QuadArray;

/**
 * A single quad in the XY plane, facing +Z, with texture coordinates 0..1 over it. The geometry
 * object stays the same when the rectangle changes, so it can be shared with a Shape3D.
 */
public class ResizableQuad {

	public final QuadArray geometry = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2);

	/** A unit quad from (0, 0) to (1, 1). */
	public ResizableQuad() {
		geometry.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
		geometry.setNormals(0, new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1 });
		geometry.setTextureCoordinates(0, 0, new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
		set(new Rectangle2D.Float(0, 0, 1, 1));
	}

	/** Places the corners on the rectangle, counterclockwise from (minX, minY). */
	public void set(Rectangle2D r) {
		float x0 = (float) r.getMinX(), x1 = (float) r.getMaxX();
		float y0 = (float) r.getMinY(), y1 = (float) r.getMaxY();
		geometry.setCoordinates(0, new float[] { x0, y0, 0, x1, y0, 0, x1, y1, 0, x0, y1, 0 });
	}
}
