/*
 * Shows a cone of a chosen radius and height, placed at p1 and pointing along direction, by
 * scaling and orienting a unit Cone through one TransformGroup. The Cone is rebuilt only when the
 * division counts change; any other change just updates the transform.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;

/**
 *
 * Geometry representing a cone.
 * 
 */
public class ResizableCone {
	
	// -------------------------------------------------------------------------------
	
	private Vec3 p1 = new Vec3();
	private final Vec3 direction = new Vec3(0, 1, 0);
	private float radius = 0.5f;
	private float height = 1.f;
	
	/**
	 * -1 never matches a clamped count, so the first update always builds a new Cone.
	 */
	private int xdivision = -1;
	private int ydivision = -1;
	
	/**
	 * Placeholder that the constructor's first update replaces.
	 */
	private Cone cone = new Cone((float)1, (float)1, 3, null);
	private final TransformGroup tg = SGUtils.createTransformGroup(new Mat4(), cone);
	private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(tg);
	
	// ---------------------------------------------------------------------------------

	/**
	 * Create a cone.
	 */
	public ResizableCone() {
		update(15,1);
	}
	
	public void set(float radius, Vec3 p1, Vec3 p2) {
		this.radius = radius;
		this.height = p2.distance(p1);
		this.p1.set(p1);
		// A zero length leaves direction unchanged rather than normalizing a zero vector.
		if(height>0) direction.sub_(p2, p1).normalize_();
		update(xdivision, ydivision);
	}

	public void set(float radius, Vec3 p1, Vec3 p2, float height) {
		set(radius, p1, p2, height, xdivision, ydivision);
	}
	
	public void set(float radius, Vec3 p1, Vec3 p2, float height, int xDivision, int yDivision) {
		this.radius = radius;
		this.height = height;
		this.p1.set(p1);
		// p2 is normalized by itself here, so it is treated as a direction.
		this.direction.set_(p2).normalize_();
		update(xDivision, yDivision);
	}
	
	
	public void setAppearance(Appearance app) { cone.setAppearance(app); }
	public Appearance getAppearance() { return(cone.getAppearance()); }
	public BranchGroup getRootBG() { return(rootBG); }
	
	private void update(int xDivision, int yDivision) {
		xDivision = Math.max(1, xDivision);
		yDivision = Math.max(1, yDivision);
		if(xdivision!=xDivision || ydivision!=yDivision) {
			xdivision = xDivision;
			ydivision = yDivision;
			// The appearance carries over to the rebuilt Cone, and each part gets
			// ALLOW_APPEARANCE_WRITE so setAppearance keeps working afterwards.
			Appearance app = cone.getAppearance();
			cone = new Cone((float)1, (float)1, 3, xDivision, yDivision, app);
			for(int i=0;i<cone.numChildren();i++) {
				cone.getShape(i).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			}
			tg.removeAllChildren();
			tg.addChild(SGUtils.wrapInBrancGroup(cone));
			
		}
		// Scales the unit cone to radius and height, shifts it by half the height, gives it a
		// quarter turn, orients it along direction, and moves it to p1.
		tg.setTransform(new Mat4()
					.translate(p1)
					.mul_(new Mat4().lookAtDir(direction).invert_())
					.rotateEuler((float)Math.PI/2f, 0, 0)
					.translate(0, -height/2f, 0)
					.scale(radius, height, radius )
				);
	}

}
