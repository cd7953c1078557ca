package no.zenriro.hvrc.measure.viewcone;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.utils.intersection.Intersection;
import no.zenriro.hvrc.utils.intersection.IntersectionType;
import no.zenriro.hvrc.utils.intersection.TupleUtil;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point4f;
import org.jogamp.vecmath.Vector3f;

/**
 * The <code>ViewCone</code> class represents a view cone. The class can be used
 * for collision detection and doesn't imply graphics. Specification of view
 * cone from the viewpoint:
 * <ul>
 * <li>Angle of the view cone opening.</li>
 * <li>Upper visibility angle.</li>
 * <li>Lower visibility angle.</li>
 * <li>Rotation angle.</li>
 * </ul>
 * 
 */
public class ViewCone implements Serializable {

	/**
	 * Angles are in degrees. viewingAngle is the full left-to-right opening, and update() uses
	 * half of it on each side.
	 */
	private float viewingAngle;
	private float upperAngle;
	private float lowerAngle;
	private float angle;
	/**
	 * Kept by reference, so changes the caller makes to this matrix show up at the next update().
	 */
	private Matrix4f worldTransform;

	/** Array of length 5 containing the plane definitions. */
	private Point4f[] planes;
	/** Array of length 5 containing the points. */
	private Point3f[] points;
	/** Triangle indices of the view cone faces. */
	private int[] triangleIndices;

	/**
	 * Constructor. Initialise a view cone with default angles and an identity
	 * world transform.
	 */
	public ViewCone() {
		// With these defaults update() puts the far corners at x = ±57.7, y = ±57.7, z = 100
		// before rotation, since tan(30°) ≈ 0.577 and the depth is 100.
		viewingAngle = 60.0f;
		upperAngle = 30.0f;
		lowerAngle = 30.0f;
		angle = 0.0f;
		worldTransform = new Matrix4f(1.0F, 0.0F, 0.0F, 0.0F, 
									  0.0F, 1.0F, 0.0F, 0.0F,
									  0.0F, 0.0F, 1.0F, 0.0F,
									  0.0F, 0.0F, 0.0F, 1.0F);
		planes = new Point4f[5];
		points = new Point3f[5];
	}

	/**
	 * Set the view opening angle.
	 * 
	 * @param viewingAngle
	 */
	public void setViewingAngle(float viewingAngle) {
		this.viewingAngle = viewingAngle;
	}

	/**
	 * Get the view opening angle.
	 * 
	 * @return Angle between the left and right side of the view cone opening.
	 */
	public float getViewingAngle() {
		return this.viewingAngle;
	}

	/**
	 * Set the upper angle, which is the maximum angle a including visible
	 * points. The upper angle measures between origo, a point opposite upper
	 * mid and negative up-direction.
	 * 
	 * @param upperAngle
	 */
	public void setUpperAngle(float upperAngle) {
		this.upperAngle = upperAngle;
	}

	/**
	 * Get the upper visibility angle.
	 * 
	 * @return Angle measured between origo, a point opposite upper mid and
	 *         negative up-direction.
	 */
	public float getUpperAngle() {
		return this.upperAngle;
	}

	/**
	 * Set the lower angle, which is the maximum angle a including visible
	 * points. The lower angle measures between origo, a point opposite lower
	 * mid and positive up-direction.
	 * 
	 * @param lowerAngle
	 */
	public void setLowerAngle(float lowerAngle) {
		this.lowerAngle = lowerAngle;
	}

	/**
	 * Get the lower visibility angle.
	 * 
	 * @return Angle measured between a line from origo through a point opposite
	 *         lower mid and positive up-direction.
	 */
	public float getLowerAngle() {
		return this.lowerAngle;
	}

	/**
	 * Convenience method for setting the view cone angles in one go.
	 * 
	 * @param viewingAngle Angle between the left and right side of the view cone
	 *            opening.
	 * @param upperAngle Angle between origo, a point opposite upper mid and
	 *            negative up-direction.
	 * @param lowerAngle Angle between origo, a point opposite lower mid and
	 *            positive up-direction.
	 */
	public void setAngles(float viewingAngle, float upperAngle, float lowerAngle) {
		setViewingAngle(viewingAngle);
		setUpperAngle(upperAngle);
		setLowerAngle(lowerAngle);
	}

	/**
	 * Set the rotation angle.
	 * 
	 * @param angle Degrees of rotation.
	 */
	public void setAngle(float angle) {
		this.angle = angle;
	}

	/**
	 * Get the rotation angle.
	 * 
	 * @return Degrees of rotation.
	 */
	public float getAngle() {
		return this.angle;
	}

	public void setWorldTransform(Matrix4f worldTransform) {
		this.worldTransform = worldTransform;
	}

	public Matrix4f getWorldTransform() {
		return this.worldTransform;
	}

	/**
	 * Specify if a point is inside the defined view cone.
	 * 
	 * @param coords X, y and z coordinates of the world point.
	 * @return True if the point is inside the view cone, false otherwise.
	 */
	public boolean isInside(float[] coords) {
		// Rejects null or wrong-length input without running update().
		if (coords == null || coords.length != 3)
			return false;
		// Update all settings.
		update();
		// Perform the test.
		Point3f point = new Point3f(coords[0], coords[1], coords[2]);
		// update() runs first so the test uses the current angles and transform.
		return Intersection.pointInsidePlanes(point, planes);
	}

	/**
	 * Specify if triangle mesh intersects this view cone.
	 * 
	 * @param triangleType Triangle sequence type.
	 * @param vertices A list of point objects corresponding to each
	 *            triangle vertex.
	 * @param coordinateIndices The point coordinate indices defining the
	 *            triangles, which is the indices into the vertex array.
	 * @return The intersection type, or IntersectionType.NONE if the vertices
	 *         are null or the bounding boxes don't intersect.
	 */
	public IntersectionType intersects(IntersectionType triangleType,
			List<Point3f> vertices, int[] coordinateIndices) {
		if (vertices == null)
			return IntersectionType.NONE;

		// Update all settings.
		update();

		// Extract bounding box points.
		Point3f[] boundingBox1 = TupleUtil.getBoundingBox(points);
		Point3f[] boundingBox2 = TupleUtil.getBoundingBox(vertices
				.toArray(new Point3f[vertices.size()]));
		// Perform the test.
		IntersectionType intersection = IntersectionType.NONE;
		// The cheap axis-aligned box test skips the per-triangle test when the boxes are apart.
		if (Intersection.boundingBoxesIntersects(boundingBox1[0], boundingBox1[1], boundingBox2[0], boundingBox2[1])) {
			intersection = Intersection.shapeIntersectsPlanes(triangleType,
					Arrays.asList(points), triangleIndices, vertices,
					coordinateIndices, planes);
		}
		return intersection;
	}

	/**
	 * Get the plane definitions of this view cone.
	 * 
	 * @return Array of the five plane definitions.
	 */
	public Point4f[] getPlanes() {
		update();
		// Only the array is copied and the Point4f entries are shared, but update() replaces them
		// with new objects rather than changing them.
		Point4f[] plts = new Point4f[planes.length];
		System.arraycopy(planes, 0, plts, 0, planes.length);
		return plts;
	}

	/**
	 * Get the points of this view cone.
	 * 
	 * @return Point array of the five points of this view cone.
	 */
	public Point3f[] getPoints() {
		update();
		Point3f[] pts = new Point3f[points.length];
		System.arraycopy(points, 0, pts, 0, points.length);
		return pts;
	}

	/**
	 * Update the planes definitions incorporating any changes to the view cone.
	 */
	private void update() {
		// Set the point of view.
		points[0] = new Point3f(0, 0, 0);

		// Updating the view end positions.
		float vangle = this.viewingAngle / 2.0f;
		// The side planes pass through the apex, so this depth changes only the far corners in
		// points and the bounding box used by intersects().
		float frontz = 100.0f;
		// The opening is split in half per side: 60° gives tan(30°) ≈ 0.577, so dx ≈ 57.7 at depth
		// 100. Upper and lower angles are not halved.
		float vangle_val = (float) Math.tan(Math.toRadians(vangle));
		float top_val = (float) Math.tan(Math.toRadians(upperAngle));
		float bottom_val = (float) Math.tan(Math.toRadians(lowerAngle));
		float dx = frontz * vangle_val;
		float t = frontz * top_val;
		float b = frontz * bottom_val;

		// The viewing positions in the normal X-Y plane.
		points[1] = new Point3f(-dx, -b, frontz);
		points[2] = new Point3f(+dx, -b, frontz);
		points[3] = new Point3f(+dx, +t, frontz);
		points[4] = new Point3f(-dx, +t, frontz);

		// Index 0 is the apex and 1 to 4 are the far corners: bottom-left, bottom-right,
		// top-right, top-left. Four side triangles meet at the apex, and two triangles cover the
		// far quad.
		triangleIndices = new int[] { 0, 4, 3, // Top.
				0, 2, 1, // Bottom.
				0, 3, 2, // Right.
				0, 1, 4, // Left.
				2, 3, 4, // Far end.
				2, 4, 1 // Far end.
		};

		// Rotating the up-vector and points around the rotation angle.
		Vector3f upv = new Vector3f();
		// Set the up-vector 'upv'.
		upv.set(0.0f, 0.0f, -1.0f);
		// Rotate the up-vector.
		Matrix3f trf = new Matrix3f();
		// Rotation is about the local x-axis only. m00 is set to 1, and the entries not set here
		// stay zero from new Matrix3f().
		float angle_rad = (float) Math.toRadians(angle);
		trf.m00 = 1;
		trf.m11 = (float) Math.cos(angle_rad);
		trf.m12 = (float) -Math.sin(angle_rad);
		trf.m21 = (float) Math.sin(angle_rad);
		trf.m22 = (float) Math.cos(angle_rad);
		// Rotate the points around the rotation angle.
		for (int i = 0; i < points.length; i++) {
			// Points are rebuilt from scratch on each update(), so the rotation and world
			// transform are applied once and never pile up across calls. The rotation comes first,
			// then the world transform.
			TupleUtil.transform(points[i], trf);
			TupleUtil.transform(points[i], worldTransform);
		}
		// Transform the plane definitions.
		TupleUtil.transform(upv, trf);
		// Only the upper-left 3x3 part is applied to the up-vector, so the translation in
		// worldTransform does not move a direction.
		TupleUtil.transform(upv, new Matrix3f(worldTransform.m00,
				worldTransform.m01, worldTransform.m02, worldTransform.m10,
				worldTransform.m11, worldTransform.m12, worldTransform.m20,
				worldTransform.m21, worldTransform.m22));

		Vector3f v1 = new Vector3f();
		Vector3f v2 = new Vector3f();
		Vector3f n;

		// Updating the plane definitions for each plane containing point
		// p0.
		// Plane with the up-vector as normal.
		float d0u = -(upv.x * points[0].x + upv.y * points[0].y + upv.z
				* points[0].z);
		// Each plane is (normal, d) with d = -(normal · apex), so every plane passes through the
		// apex points[0].
		planes[0] = new Point4f(upv.x, upv.y, upv.z, d0u);

		// Left side (points 1 and 4).
		v1.sub(points[1], points[0]);
		v2.sub(points[4], points[0]);
		// The order in the cross product fixes the normal's direction. Swapping v1 and v2 flips
		// it, and with it which side counts as inside.
		n = TupleUtil.cross(v1, v2);
		float d0b = -(n.x * points[0].x + n.y * points[0].y + n.z * points[0].z);
		planes[1] = new Point4f(n.x, n.y, n.z, d0b);

		// Right side (points 3 and 2).
		v1.sub(points[3], points[0]);
		v2.sub(points[2], points[0]);
		n = TupleUtil.cross(v1, v2);
		float d0l = -(n.x * points[0].x + n.y * points[0].y + n.z * points[0].z);
		planes[2] = new Point4f(n.x, n.y, n.z, d0l);

		// Top side (points 4 and 3).
		v1.sub(points[4], points[0]);
		v2.sub(points[3], points[0]);
		n = TupleUtil.cross(v1, v2);
		float d0t = -(n.x * points[0].x + n.y * points[0].y + n.z * points[0].z);
		planes[3] = new Point4f(n.x, n.y, n.z, d0t);

		// Bottom side (points 2 and 1).
		v1.sub(points[2], points[0]);
		v2.sub(points[1], points[0]);
		n = TupleUtil.cross(v1, v2);
		float d0r = -(n.x * points[0].x + n.y * points[0].y + n.z * points[0].z);
		planes[4] = new Point4f(n.x, n.y, n.z, d0r);
	}

}
