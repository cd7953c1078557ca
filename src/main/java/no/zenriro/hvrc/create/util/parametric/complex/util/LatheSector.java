/*
 * Java 3D primitive for a curved band. A vertical segment of the given height is swept around the
 * local Y axis at distance radius through angle degrees, with caps and side edges. The lathe's
 * shapes become this node's children.
 */
package no.zenriro.hvrc.create.util.parametric.complex.util;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.Primitive;

public class LatheSector extends Primitive {
	
	private Geometry3DLathe geom3D;
	
    private float radius;
    private float height;
    private float angle;
	
	public static final int BOTTOM = Geometry3DLathe.BOTTOM;
	public static final int TOP    = Geometry3DLathe.TOP;
	public static final int LEFT   = Geometry3DLathe.LEFT;
    public static final int RIGHT  = Geometry3DLathe.RIGHT;
    public static final int ARC    = Geometry3DLathe.BODY;
    
    public LatheSector() {
    	// Defaults: radius 1, height 0.1, 90 degrees.
    	this(1f, .1f, 90f);
    }
    
    public LatheSector(float radius, float height, float angle) {
    	this(radius, height, angle, new Appearance());
    }
    
    public LatheSector(float radius, float height, float angle, Appearance app) {
    	super();
    	
    	this.radius = radius;
    	this.height = height;
    	this.angle = angle;
    	
    	// Shapes must exist before setAppearance can assign to them.
    	makePrimitive();
    	setAppearance(app);
    }
    
	private void makePrimitive() {
		
		// 2D Geometry
		Geometry2DLine geom2D = new Geometry2DLine();
		geom2D.setLength(height);
		geom2D.createGeometry();
		
		// 3D lathe
		geom3D = new Geometry3DLathe();
		// The segment sits at x = 0, so each ring radius is |radius - 0|; a negative radius gives
		// the same size.
		geom3D.setRotationLine(Geometry3DLathe.ROTATION_AXIS_Y, radius);
		geom3D.setAngle(angle);
		geom3D.setCaps(true, true);
		geom3D.setEdges(true, true);
		geom3D.setGeometry2D(geom2D);
		geom3D.makeLathe();
		
		// Put Lathe into this primitive
		for (int i=0; i<geom3D.numShapes(); i++) {
			// With both caps on a two-point line no extra fans arise, so five shapes are added,
			// indexed by BODY, LEFT, RIGHT, BOTTOM and TOP; at 360 degrees LEFT and RIGHT get no
			// geometry.
			addChild(geom3D.getShape(i));
		}
	}
	
	
	/**
	 * Get a surface of the Primitive
	 */	
	public Shape3D getShape(int id) {
		return geom3D.getShape(id);
	}
	
	public Appearance getAppearance(int id) {
		return geom3D.getShape(id).getAppearance();
	}
	
    public void setAppearance(Appearance app) {
    	for (int i=0; i<geom3D.numShapes(); i++) {
    		// Every shape gets the same Appearance object, so changing it changes all surfaces.
    		geom3D.getShape(i).setAppearance(app);
    	}
    }
	
	public void setAppearance(Appearance app, int id) {		
		geom3D.getShape(id).setAppearance(app);
	}

	/**
	 * Radius
	 */
	public float getRadius() {
		return radius;
	}
	
	/**
	 * Height, in local Y-axis
	 */
	public float getHeight() {
		return height;
	}
	
	/**
	 * @return Angle in degrees (up to 360)
	 */
	public float getAngle() {
		return angle;
	}
	
}
