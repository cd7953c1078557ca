/*
 * Builds a bent tube as a Java 3D shape. The tube's centre line is an arc in the X-Y plane at
 * distance pipeRadius from the origin, swept over angle degrees starting at startAngle, and its
 * circular cross-section has radius radius. createGeometry always adds the outer wall. When inner
 * is set, it also adds a second wall of radius minus thickness, with reversed winding and normals,
 * plus two flat ring caps that join the walls at each end. The caps copy their coordinates back
 * out of the two wall arrays, so both walls must be built first. Each setter rebuilds all geometry
 * from the current fields.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import java.util.Arrays;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Pipe elbow: a bent pipe section in the X-Y plane around the origin, spanning
 * <code>angle</code> degrees starting at <code>startAngle</code>. Divisions is
 * the number of segments around the pipe cross-section and the number of rings
 * along a full 360 degree turn. When <code>inner</code> is set, an inner wall
 * and end caps are added as well.
 */
public class PipeElbow extends Shape3D {

	/**
	 * Used twice: as the number of vertices around each ring, and as the ring count for a full 360
	 * degree sweep, so a shorter bend gets proportionally fewer rings.
	 */
	private int divisions = 24;

	/**
	 * Cross-section radius of the outer wall; the inner wall uses this minus thickness.
	 */
	private float radius;
	/**
	 * Distance from the origin to the tube's centre line; each wall normal also points away from
	 * this line.
	 */
	private float pipeRadius;
	private float thickness;
	private float angle;
	private float startAngle = 0f;
	private boolean inner = true;

	/**
	 * Both wall arrays are kept so createEndCap can copy their first and last rings.
	 */
	private GeometryArray outerGeom;
	private GeometryArray innerGeom;

	public PipeElbow(float radius, float pipeRadius, float thickness, float angle) {
		this(radius, pipeRadius, thickness, angle, true);
	}

	public PipeElbow(float radius, float pipeRadius, float thickness, float angle, boolean inner) {
		this.radius = radius;
		this.pipeRadius = pipeRadius;
		this.thickness = thickness;
		this.angle = angle;
		this.inner = inner;
		// Needed so the setters can replace the geometry after the shape is live or compiled.
		setCapability(ALLOW_GEOMETRY_WRITE);
		createGeometry();
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
		updateGeometry();
	}

	public float getPipeRadius() {
		return pipeRadius;
	}

	public void setPipeRadius(float pipeRadius) {
		this.pipeRadius = pipeRadius;
		updateGeometry();
	}

	public float getThickness() {
		return thickness;
	}

	public void setThickness(float thickness) {
		this.thickness = thickness;
		updateGeometry();
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
		updateGeometry();
	}

	public float getStartAngle() {
		return startAngle;
	}

	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle;
		updateGeometry();
	}

	public int getDivisions() {
		return divisions;
	}

	public void setDivisions(int divisions) {
		this.divisions = divisions;
		updateGeometry();
	}

	public boolean isInner() {
		return inner;
	}

	public void setInner(boolean inner) {
		this.inner = inner;
		updateGeometry();
	}

	/**
	 * Rebuilds everything from the current fields, so each setter call costs a full regeneration.
	 */
	private void updateGeometry() {
		if (numGeometries() > 0)
			removeAllGeometries();
		createGeometry();
	}

	private void createGeometry() {
		// Outer wall
		outerGeom = createPipeWallGeometry(radius, pipeRadius, false);
		addGeometry(outerGeom);
		if (inner) {
			// Built before the caps, because createEndCap returns null unless both wall arrays
			// exist.
			innerGeom = createPipeWallGeometry(radius - thickness, pipeRadius, true);
			addGeometry(innerGeom);

			GeometryArray startRing = createEndCap(true);
			addGeometry(startRing);

			GeometryArray stopRing = createEndCap(false);
			addGeometry(stopRing);
		}
	}

	/**
	 * Sweeps a circle of radius wallRadius around a centre line at distance centerRadius from the
	 * origin; reversed flips both the normals and the strip winding so the wall faces toward the
	 * tube axis.
	 */
	private GeometryArray createPipeWallGeometry(float wallRadius, float centerRadius, boolean reversed) {
		// Number of rings along the bend, proportional to the covered part of a full turn
		double lRatio = Math.toRadians(angle) / (Math.PI * 2d);
		// Example: divisions 24 and angle 90 give lRatio 0.25 and 1 + 6 = 7 rings, hence 6 strips
		// of 50 indices each.
		int pRings = 1 + (int) Math.ceil(divisions * lRatio);

		float[] vertices = new float[pRings * divisions * 3];
		float[] normals = new float[vertices.length];

		int numStrips = pRings - 1;
		// Each strip zigzags between two rings and repeats the first pair to close the loop,
		// giving divisions*2+2 indices.
		int vertexCount = divisions * 2 + 2;
		int[] sliceCount = new int[numStrips];
		Arrays.fill(sliceCount, vertexCount);

		int[] indices = new int[vertexCount * numStrips];
		IndexedTriangleStripArray quadArr = new IndexedTriangleStripArray(vertices.length / 3, GeometryArray.COORDINATES | GeometryArray.NORMALS, indices.length, sliceCount);

		int vcount = 0;
		for (int j = 0; j < pRings; j++) {
			// Ring angle in radians around the Z axis, running from startAngle to
			// startAngle+angle, with the last ring landing exactly on the end.
			double cosJ = Math.toRadians(startAngle) + Math.toRadians(angle * ((double) j / (pRings - 1)));

			for (int i = 0; i < divisions; i++) {
				// Angle around the cross-section; i = 0 lies on the outward side of the bend in
				// the X-Y plane.
				double cosI = 2.0d * Math.PI * ((double) i / divisions);
				double dx = Math.cos(cosI);

				vertices[vcount] = (float) ((centerRadius + dx * wallRadius) * Math.cos(cosJ));
				vertices[vcount + 1] = (float) ((centerRadius + dx * wallRadius) * Math.sin(cosJ));
				vertices[vcount + 2] = (float) (Math.sin(cosI) * wallRadius);

				// Temporarily holds this ring's centre-line point, so that the vertex minus it
				// gives the radial direction of the wall.
				normals[vcount] = (float) Math.cos(cosJ) * pipeRadius;
				normals[vcount + 1] = (float) Math.sin(cosJ) * pipeRadius;
				normals[vcount + 2] = 0f;

				// normal
				normals[vcount] = vertices[vcount] - normals[vcount];
				normals[vcount + 1] = vertices[vcount + 1] - normals[vcount + 1];
				normals[vcount + 2] = vertices[vcount + 2] - normals[vcount + 2];

				// Dividing by this length turns the radial vector into a unit normal pointing away
				// from the tube axis.
				float length = (float) Math.sqrt(normals[vcount] * normals[vcount] + normals[vcount + 1] * normals[vcount + 1] + normals[vcount + 2] * normals[vcount + 2]);
				normals[vcount] /= length;
				normals[vcount + 1] /= length;
				normals[vcount + 2] /= length;

				if (reversed) {
					normals[vcount] = -normals[vcount];
					normals[vcount + 1] = -normals[vcount + 1];
					normals[vcount + 2] = -normals[vcount + 2];
				}

				vcount += 3;
			}
		}

		// One triangle strip between each pair of consecutive rings
		int count = 0;

		for (int j = 0; j < pRings - 1; j++) {
			for (int i = 0; i < divisions; i++) {
				// Swapping each pair reverses the triangle winding, matching the inverted normals
				// of the inner wall.
				if (reversed) {
					indices[count + 1] = i + j * divisions;
					indices[count] = i + (j + 1) * divisions;
				} else {
					indices[count] = i + j * divisions;
					indices[count + 1] = i + (j + 1) * divisions;
				}
				count += 2;
			}
			// Closes the ring by repeating vertex 0 of both rings.
			if (reversed) {
				indices[count + 1] = 0 + j * divisions;
				indices[count] = (j + 1) * divisions;
			} else {
				indices[count] = 0 + j * divisions;
				indices[count + 1] = (j + 1) * divisions;
			}
			count += 2;
		}

		quadArr.setCoordinates(0, vertices);
		quadArr.setCoordinateIndices(0, indices);
		quadArr.setNormals(0, normals);
		// Normals share the coordinate indices, giving one normal per vertex.
		quadArr.setNormalIndices(0, indices);

		return quadArr;
	}

	/**
	 * Builds a flat annulus joining the outer and inner walls at the start ring (first) or the end
	 * ring; the index order differs per end so each cap faces away from the tube.
	 */
	private GeometryArray createEndCap(boolean first) {
		if (outerGeom == null || innerGeom == null)
			return null;

		int vertexCount = divisions * 2;
		int[] sliceCount = {vertexCount + 2};

		float[] vertices = new float[vertexCount * 3];
		float[] normals = new float[vertices.length];

		IndexedTriangleStripArray quadArr = new IndexedTriangleStripArray(vertices.length / 3, GeometryArray.COORDINATES | GeometryArray.NORMALS, sliceCount[0], sliceCount);

		float[] outer = new float[divisions * 3];
		float[] inner = new float[divisions * 3];

		// The cap joins the same ring of the outer and the inner wall
		int off = 0;

		// the end cap uses the last ring of both walls
		if (!first)
			off = outerGeom.getVertexCount() - divisions;

		outerGeom.getCoordinates(off, outer);
		innerGeom.getCoordinates(off, inner);

		// Outer ring vertices fill slots 0 to divisions-1, and inner ring vertices fill divisions
		// to 2*divisions-1.
		for (int i = 0; i < outer.length; i++) {
			vertices[i] = outer[i];
			vertices[i + outer.length] = inner[i];
		}

		int[] indices = new int[sliceCount[0]];
		int index = 0;

		// The strip alternates an outer vertex with the matching inner one; the start cap puts the
		// inner vertex first and the end cap the outer one, which reverses the winding.
		for (int i = 0; i < divisions * 2; i += 2) {
			if (!first) {
				indices[i + 1] = index + divisions;
				indices[i] = index++;
			} else {
				indices[i] = index + divisions;
				indices[i + 1] = index++;
			}
		}
		// Repeats the first pair to close the annulus, keeping the same inner/outer order as the
		// loop.
		if (first) {
			indices[indices.length - 2] = divisions;
			indices[indices.length - 1] = 0;
		} else {
			indices[indices.length - 1] = divisions;
			indices[indices.length - 2] = 0;
		}

		// Flat cap normal taken from the first triangle of the strip
		Point3f v0 = new Point3f(vertices[(indices[0] * 3)], vertices[(indices[0] * 3) + 1], vertices[(indices[0] * 3) + 2]);
		Point3f v1 = new Point3f(vertices[(indices[1] * 3)], vertices[(indices[1] * 3) + 1], vertices[(indices[1] * 3) + 2]);
		Point3f v2 = new Point3f(vertices[(indices[2] * 3)], vertices[(indices[2] * 3) + 1], vertices[(indices[2] * 3) + 2]);

		Vector3f a = new Vector3f();
		a.sub(v1, v0);
		Vector3f b = new Vector3f();
		b.sub(v2, v0);
		Vector3f n = new Vector3f();
		n.cross(a, b);

		n.normalize();

		for (int i = 0; i < normals.length; i += 3) {
			normals[i] = n.x;
			normals[i + 1] = n.y;
			normals[i + 2] = n.z;
		}

		quadArr.setCoordinates(0, vertices);
		quadArr.setCoordinateIndices(0, indices);
		quadArr.setNormals(0, normals);
		quadArr.setNormalIndices(0, indices);

		return quadArr;
	}


	/**
	 * Constructs one elbow and discards it; nothing is shown.
	 */
	public static void main(String[] args) {
		new PipeElbow(1f, 0.5f, 0.1f, 90);
	}
}
