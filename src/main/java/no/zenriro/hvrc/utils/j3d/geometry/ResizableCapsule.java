/*
 * Builds a capsule from one ResizableCylinder and two ResizableSpheres grouped under a single
 * BranchGroup. The set methods store the radius, start, direction and length. update then derives
 * the end positions from these values and reshapes all three parts, placing the spheres at the
 * cylinder's two ends.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;

/**
 *
 * Geometry representing a capsule (spherocylinder).
 * 
 */
public class ResizableCapsule {
	
	// -------------------------------------------------------------------------------
	
	private Vec3 start = new Vec3();
	/**
	 * Unit direction from start toward the end; defaults to +Y.
	 */
	private final Vec3 direction = new Vec3(0, 1, 0);
	private float radius = 0.5f;
	private float height = 1.f;
	
	// settings for cylinder and spheres
	private int xdivision = 15;
	private int ydivision = 1;
	private int sphereDivisions = 3; 
	
	// shapes and the scene graph
	private ResizableCylinder cylinder = new ResizableCylinder();
	private ResizableSphere sphere1 = new ResizableSphere();
	private ResizableSphere sphere2 = new ResizableSphere();
	private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(cylinder.getRootBG(), sphere1.getRootBG(), sphere2.getRootBG());
	
	// ---------------------------------------------------------------------------------

	/**
	 * Create an empty geometry. 
	 */
	public ResizableCapsule() {
		update();
	}
	
	/**
	 * Update the geometry.
	 * @param radius
	 * @param start
	 * @param end
	 */
	public void set(float radius, Vec3 start, Vec3 end) {
		this.radius = radius;
		this.height = end.distance(start);
		this.start.set(start);
		// A zero length keeps the previous direction instead of normalizing a zero vector.
		if(height>0) direction.sub_(end, start).normalize_();
		update();
	}

	public void set(float radius, Vec3 start, Vec3 end, float height) {
		set(radius, start, end, height, xdivision, ydivision, sphereDivisions);
	}
	
	public void set(float radius, Vec3 start, Vec3 end, float height, int xdivision, int ydivision, int sphereDivisions) {
		this.radius = radius;
		this.height = height;
		this.start.set(start);
		// Here end is normalized by itself, so it acts as a direction, with the length given by
		// height.
		this.direction.set_(end).normalize_();
		this.xdivision = xdivision;
		this.ydivision = ydivision;
		this.sphereDivisions = sphereDivisions;
		update();
	}
	
	public void setAppearance(Appearance app) {
		cylinder.setAppearance(app);
		sphere1.setAppearance(app);
		sphere2.setAppearance(app);
	}
	public Appearance getAppearance() { return(cylinder.getAppearance()); }
	
	public BranchGroup getRootBG() { return(rootBG); }
	
	private void update() {
		// The end point is start plus direction times height; for example, start at the origin,
		// direction +Y and height 2 give (0,2,0).
		Vec3 end = new Vec3(direction).scale_(height).add_(start);
		Vec3 sphere1Pos = new Vec3().scaleAdd_(-radius, direction, start);
		Vec3 sphere2Pos = new Vec3().scaleAdd_(-radius, direction, end);
		// The cylinder and spheres share the same two positions and radius, so the parts meet at
		// each end.
		cylinder.set(radius, sphere1Pos, sphere2Pos, xdivision, ydivision);
		sphere1.set(sphere1Pos, radius, sphereDivisions);
		sphere2.set(sphere2Pos, radius, sphereDivisions);
	}

}
