package no.zenriro.hvrc.create.util.parametric.primitive;

import java.util.ResourceBundle;

import no.zenriro.hvrc.create.layouttool.layout.userdata.UserData;
import no.zenriro.hvrc.create.util.parametric.CustomizableParametricObject;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.picking.PickTool;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * Describes a box shape
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SE_BAD_FIELD", justification = "Legacy class, not serialized anymore")
@Deprecated
public class Box extends CustomizableParametricObject {
	
	/**
	 * Origo.TOP hangs the box from its origin, with the top face at y = 0 and the rest below.
	 * CENTER splits the height evenly around y = 0.
	 */
	public static enum Origo{CENTER, TOP};
	protected Origo origo = Origo.CENTER;
	/*
	 *  Shape data 
	 */
	protected float xDim;
	protected float yDim;
	protected float zDim;
	
	/*
	 *  Scale factors (Box is created with scalefactor 1)  
	 */
	protected float xScaleDim;
	protected float yScaleDim;
	protected float zScaleDim;
		
	/*
	 *  For scale manipulation  
	 */
	private Vector3d scaleV3d = new Vector3d();
	private Transform3D scaleT3d = new Transform3D();
	
	/*
	 *  Box material properties  
	 */
	protected Appearance app;
	protected Material mat;
	
	/*
	 * Box BranchGroup  
	 */
	protected BranchGroup boxBG;
	
	private IndexedQuadArray boxArray;
	
	/**
	 * Base name of the resource bundle that supplies the localised object name and category.
	 */
	private String path = "no/zenriro/hvrc/create/util/parametric/primitive/primitive";
	
	public Box() {
		super("Box", 0.5f, new Vector3d());
		boxBG = (BranchGroup)this.getParametricNode();
		name = ResourceBundle.getBundle(path).getString("Box");
		this.setObjectName(name);
		this.setSizeCalculationMode(101);
		xDim = 1f;
		yDim = 1f;
		zDim = 1f;
		// Scale dimensions start equal to the dimensions, so a setter called with 1 before any
		// change returns early.
		xScaleDim = xDim;
		yScaleDim = yDim;
		zScaleDim = zDim;
		setCategory(ResourceBundle.getBundle(path).getString("Primitive"));
	}
	
	
		
	
	/**
	 *	Method that builds and returns the box geometry  
	 */
	@Override
	public Node initScene() {

		// The geometry is one unit on every axis, so the scale transform equals the box size. For
		// example, setXDim(3) gives a box 3 wide.
		return  createBox(1f, 1f, 1f);
	}	
	
	protected BranchGroup createBox( float xPart, float yPart, float zPart) {
		BranchGroup boxBG;
		Shape3D boxShape = createBoxShape(xPart, yPart, zPart, Origo.CENTER);
		boxBG = new BranchGroup();		
		boxBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		boxBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		boxBG.setCapability(BranchGroup.ALLOW_DETACH);
		boxBG.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
		boxBG.addChild(boxShape);
		return boxBG;	
	}
	
	protected Shape3D createBoxShape(float xPart, float yPart, float zPart, Origo origo) {

		// Kept so that getVRML emits the same anchoring as the geometry built here.
		this.origo = origo;
		
		// boxArray holds the eight corners. The quads that are rendered come from the GeometryInfo
		// built below.
		boxArray = new IndexedQuadArray(8, GeometryArray.COORDINATES | GeometryArray.NORMALS, 32);
		boxArray.setCapability(IndexedQuadArray.ALLOW_INTERSECT);

		boxArray.setCapability(IndexedQuadArray.ALLOW_COORDINATE_WRITE);
		boxArray.setCapability(IndexedQuadArray.ALLOW_COORDINATE_INDEX_WRITE);
		boxArray.setCapability(IndexedQuadArray.ALLOW_REF_DATA_WRITE);
		
		float xp = Math.abs(xPart)/2f;
		float yp = Math.abs(yPart)/2f;
		float zp = Math.abs(zPart)/2f;
		// For yPart 2, TOP puts corners 0-3 at y = -2 and corners 4-7 at y = 0. CENTER puts them
		// at -1 and 1.
		if (origo == Origo.TOP) {
			setBoxCoordinates(xp, -yPart, 0f, zp);
		}else {
			setBoxCoordinates(xp, -yp, yp, zp);
		}
		
		 GeometryInfo info = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
	     Point3d[] point3ds = new Point3d[8];

	     for (int i = 0; i < 8; i++) {
	       Point3d point3d = new Point3d();
	       boxArray.getCoordinate(i, point3d);
	       point3ds[i] = new Point3d(point3d);
	     }
	     
	     // Six quads of four indices each: the four sides, then the face at yp2, then the face at
	     // yp.
	     int[] indices =
	      {0, 1, 5, 4, 1, 2, 6, 5, 2, 3, 7, 6, 3, 0, 4, 7, 4, 5, 6, 7,
	0, 1, 2, 3};
	     info.setCoordinates(point3ds);
	     info.setCoordinateIndices(indices);

	     NormalGenerator ng = new NormalGenerator();
	     // The box edges are right angles, sharper than the default crease angle, so each face
	     // keeps flat normals.
	     ng.generateNormals(info);

	     GeometryArray ga = info.getGeometryArray();
	     ga.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
	     ga.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
		 Shape3D boxShape = new Shape3D(ga, 
				 createAppearance());
		 boxShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		 boxShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		 boxShape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		 PickTool.setCapabilities(boxShape, 4100); 
		return boxShape;

	}
	
	/**
	 *	Material and other useful box appearance data  
	 *
	 *	@return Appearance Box material data 
	 */
		
	protected Appearance createAppearance() {

		mat = new Material();
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
		app = new Appearance();
		app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		
		app.setMaterial(mat);
		
		PolygonAttributes pa = new PolygonAttributes();
		// Back faces are drawn too, so each quad shows whichever way its corners wind.
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		app.setPolygonAttributes(pa);

		return app;
	}	// end of createAppearance()
	
	/**
	 *	Sets a Box positive x-axis size
	 *
	 * 	@param xDim Box positive x-axis size
	 */ 
	@Override
	public void setXDim(float xDim) {

		// Comparing against the scale dimension skips rescaling and the bounds update when the
		// size is unchanged.
		if (xDim == this.xScaleDim) {
			return;
		}
	 	this.xScaleDim = xDim;
		this.xDim = xDim;
		boxChanged();
	}

	@Override
	public void setTransparency(float tp) {
		
	}
	
	@Override
	public float getTransparency() {
		return 0;
	}

	
	/**
	 *	Sets a Box positive y-axis size
	 *
	 * 	@param yDim Box positive y-axis size
	 */ 
	@Override
	public void setYDim(float yDim) {
		if ( yDim == this.yScaleDim ) {
			return;
		}
		this.yScaleDim = yDim;
		this.yDim = yDim;
		// Runs before boxChanged, so the y translation of the scale transform is already zero when
		// the bounds are recomputed.
		adjustHeight(yScaleDim);	
		boxChanged();
	}
	
	/**
	 * Does a translation so that the Box is anchored in the Box buttom
	 * instead of in the Box centre as is default.
	 */
	protected void adjustHeight(float height) {
	
		Transform3D t3d = new Transform3D();
		Vector3d v3d = new Vector3d();
		this.getCompensationTG().getTransform(t3d);
		t3d.get(v3d);
		// Lifts the centred geometry by half its height so its base rests at y = 0. A height of 2
		// gives a compensation of 1.
		this.compensation = height/2f;
		v3d.y = compensation;
		t3d.setTranslation(v3d);
		this.getCompensationTG().setTransform(t3d);
		
		Vector3d st3d = new Vector3d();
		Transform3D scaleTg = new Transform3D();
		this.getScaleTG().getTransform(scaleTg);
		scaleTg.get(st3d);
		// The lift lives only in the compensation transform. The scale transform keeps no y
		// offset, so the two offsets never add up.
		st3d.y = 0f;
		scaleTg.setTranslation(st3d);
		this.getScaleTG().setTransform(scaleTg);		
	}	


	/**
	 *	Returns the Box positive x-axis size
	 *
	 * 	@return Box positive x-axis size
	 */ 
	@Override
	public float getXDim() {

		// The scale holds the full size because the geometry is one unit in size.
		return ((float)this.getScale().x);
	}
	

	/**
	 *	Returns the Box positive y-axis size
	 *
	 * 	@return Box positive y-axis size
	 */ 
	@Override
	public float getYDim() {

		return ((float)this.getScale().y);
	}

	/**
	 *	Returns the Box positive z-axis size
	 *
	 * 	@return Box positive z-axis size
	 */ 
	@Override
	public float getZDim() {

		return ((float)this.getScale().z);
	}
	

	/**
	 *	Sets a Box positive z-axis size
	 *
	 * 	@param zDim Box positive z-axis size
	 */ 
	@Override
	public void setZDim(float zDim) {
		if (zDim == this.zScaleDim) {
			return;
		}
	 	this.zScaleDim = zDim;
		this.zDim = zDim;
		boxChanged();
	}	
	
	@Override
	public void setColour(Color3f colour) {

		// Creates the material on first use and attaches it to the appearance.
		if (mat == null) {
			mat = new Material();
			mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
			app.setMaterial(mat);
		}
		
		// A copy, so later changes to the caller's colour object do not reach the material.
		colour3f = new Color3f(colour);
		
		
		mat.setDiffuseColor(colour3f);
		// A black specular colour leaves the surface without highlights.
		mat.setSpecularColor(new Color3f()); 
		
		
	}		// end of setColour()


	@Override
	public Color3f getColour() {

		return this.colour3f;	
		
	}	// end of getColour()
	
	/**
	 *  Checks for changes in ParametricBox bounds and
	 *  sets ParametricBox bounds accordingly an scales
	 *  ParametricBox.
	 */	 
	private void boundingBoxChanged () {

			// Runs only when the object carries UserData with a parametric box. Otherwise nothing
			// changes.
			if (getUserData() instanceof UserData && ud.getParametricBox() != null) {
			
				Vector3d objPos = new Vector3d();
				Transform3D objT3d = new Transform3D();
				Point3d oldlower;
				Point3d oldupper;
				ud.getTG().getTransform(objT3d);
				objT3d.get(objPos);
			
				BoundingBox oldbx = ud.getBoundingBoxValue();
			
				Transform3D st3d = new Transform3D();
				Vector3d stS3d = new Vector3d();
				Vector3d stV3d = new Vector3d();
				this.getScaleTG().getTransform(st3d);
				st3d.getScale(stS3d);
				st3d.get(stV3d);
				oldlower = new Point3d();
				oldupper = new Point3d();
				oldbx.getLower(oldlower);
				oldbx.getUpper(oldupper);
				Point3d lower = new Point3d(oldlower);
				Point3d upper = new Point3d(oldupper);
			
				// The bounds extend half the scale on each side of the scale translation, with x
				// and z widened by margin. For example, scale (2, 1, 4) with zero translation
				// gives x at plus or minus margin, y at plus or minus 0.5, and z at plus or minus
				// 2 times margin.
				lower.x = -stS3d.x/2.0*margin;
				lower.y = -stS3d.y/2.0;
				lower.z = -stS3d.z/2.0*margin;
				lower.add(stV3d);
			
				upper.x = stS3d.x/2.0*margin;
				upper.y = stS3d.y/2.0;
				upper.z = stS3d.z/2.0*margin;
				upper.add(stV3d);
			
				// Writes into the existing BoundingBox and stores it back before the parametric
				// box is resized to match.
				oldbx.setUpper(upper);
				oldbx.setLower(lower);
				ud.setBoundingBoxValue(oldbx);
				ud.getParametricBox().resizeBox();
			}
	}// end of boundingBoxChanged()

	/**
	 *  Reads the dimensions back from the scale transform and
	 *  updates the bounding box.
	 */	 
	@Override
	public void parametricObjectUpdated(Point3d lower, Point3d upper) {
		// Syncs the dimensions with the scale transform after it changes elsewhere, so the
		// equality checks in the setters compare against the current size.
		this.getScaleTG().getTransform(scaleT3d);
		scaleT3d.getScale(scaleV3d);
		this.xDim = (float)scaleV3d.x;
		this.yDim = (float)scaleV3d.y;
		this.zDim = (float)scaleV3d.z;
		xScaleDim = xDim;
		yScaleDim = yDim;
		zScaleDim = zDim;
		boundingBoxChanged();
	}
	/**
	 *  Reads the dimensions back from the scale transform and
	 *  updates the bounding box.
	 */	 
	@Override
	public void parametricObjectUpdated() {
		this.getScaleTG().getTransform(scaleT3d);
		scaleT3d.getScale(scaleV3d);
		this.xDim = (float)scaleV3d.x;
		this.yDim = (float)scaleV3d.y;
		this.zDim = (float)scaleV3d.z;
		xScaleDim = xDim;
		yScaleDim = yDim;
		zScaleDim = zDim;
		boundingBoxChanged();
	}

	/**
	 *  This method handles changes in xDim, yDim and zDim and adjusts
	 *  The parametric box and the box geometry.
	 */	 
	private void boxChanged () {
		// Reads the current transform first, so only its scale is replaced and its translation is
		// kept.
		this.getScaleTG().getTransform(scaleT3d);

		scaleV3d.set(xScaleDim, yScaleDim, zScaleDim);
		scaleT3d.setScale(scaleV3d);
		this.getScaleTG().setTransform(scaleT3d);
		// Rereads the dimensions from the new scale and updates the bounds.
		parametricObjectUpdated();
	}


	@Override
	public String getVRML() {
		// A VRML Box size is the full edge length, which matches the dimensions because the
		// geometry is one unit in size.
		String v =  "Shape {  " +
				this.getAppearanceVRML() + 

				"\ngeometry Box {\n" +
				"size " + this.xDim + " " + this.yDim + " " + this.zDim +
				"\n}\n" +
				
				"}\n"; // End of Shape
		// Shifts down by half the height so the VRML matches geometry built with Origo.TOP.
		if (origo == Origo.TOP) {
			v = "Transform {\n" +
			"translation 0 "+ (-yDim/2.0f)+" 0\n" +
			"children [\n" + 
			v  +
			"]\n"+
			"}\n";
		}
		return v;
	}

	/**
	 * Corners 0-3 lie at height yp and corners 4-7 at yp2. In x and z they span plus or minus xp
	 * and zp.
	 */
	private void setBoxCoordinates(float xp, float yp, float yp2, float zp) {
		double[] p0 = { -xp,  yp, zp};
		double[] p1 = {  xp,  yp, zp};
		double[] p2 = {  xp,  yp, -zp};
		double[] p3 = { -xp,  yp, -zp};
		double[] p4 = { -xp, yp2 , zp};
		double[] p5 = {  xp, yp2 , zp};
		double[] p6 = {  xp, yp2 , -zp};
		double[] p7 = { -xp, yp2 , -zp};
	     
		 boxArray.setCoordinates(0, p0);
	     boxArray.setCoordinates(1, p1);
	     boxArray.setCoordinates(2, p2);
	     boxArray.setCoordinates(3, p3);
	     boxArray.setCoordinates(4, p4);
	     boxArray.setCoordinates(5, p5);
	     boxArray.setCoordinates(6, p6);
	     boxArray.setCoordinates(7, p7);
	    	     
	}
}// end of Box.java
