/*
 * Draws a polyline as a flat ribbon of quads in a Java 3D scene graph. Points, plane normal, width
 * and colour live in properties, and any change rebuilds the mesh under one fixed root branch
 * group, raised slightly along y. createMesh turns each pair of consecutive points into one quad,
 * using calculateNewEndPoints to put corners half the width to either side of the segment within
 * the plane of the normal. When there are three or more points, each segment except the last has
 * its end corners shifted.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.create.layouttool.layout.input.creator.LineCreator;
import no.zenriro.hvrc.property.Array;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class POLine extends DefaultPropertyOwner implements ParametricObject, SetPoints, SetLineParams, SetColor {
	
	/**
	 * Height the ribbon is raised by in createLine.
	 */
	public static final float OFFSET_Y = 0.001f;
	
	public final Property<Array> points;
	public final Property<Vec3> normal;
	public final Property<Float> width;
	public final Property<Color3f> color;
	
	private final Appearance appearance;
	
	private BranchGroup root;
	
	public POLine(){
		this.points = this.addObjectProperty("points", new Array(new Vec3[0], Vec3.class));
		this.normal = this.addObjectProperty("normal", new Vec3(0,1,0));
		this.width = this.addObjectProperty("width", 0.01f);
		this.color = this.addObjectProperty("color", new Color3f(0,0,0));

		this.appearance = ImageBoxGeometry.createAppearance();
		// Write capabilities let the colour change after the shape is live.
		this.appearance.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		Material mat = this.appearance.getMaterial();
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
		mat.setDiffuseColor(this.color.get());
		mat.setSpecularColor(this.color.get());
		mat.setShininess(0.2f);
		mat.setLightingEnable(true); 
		
		this.root = SGUtils.wrapInBrancGroup(this.createLine());
	}

	@SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "Legacy design pattern acknowledged in TODO(jdoe): shared static field used for property persistence across instances. Requires JavaBean system redesign.")
	public void ownerPropertyChange(PropertyChangeEvent evt) {
	    if (evt.getSource() == this.color) {
			this.appearance.getMaterial().setDiffuseColor(this.color.get());
		} else if (evt.getSource() == this.width) {
			// This is a static field of another class, so it holds the width last set on any
			// POLine.
			LineCreator.LINE_WIDTH = this.width.get();
		}
	    this.update();
	}
	
	/**
	 * index must lie inside the current array, or an ArrayIndexOutOfBoundsException is thrown; the
	 * array is changed in place and then stored in a fresh Array wrapper.
	 */
	public void setNewPoint(Vec3 point, int index){
		//FB TODO - not sure this works
		this.points.get().array[index] = point;
		this.points.set(new Array(this.points.get().array));
	}
	
	public void setPoints(Vec3[] points, Vector3f normale){
		this.setPoints(points);
		this.normal.set(new Vec3(normale));
	}
	
	@Override
	public Vec3[] getPoints(){
		// A null array reads as no points, which createMesh turns into a single default quad.
		if(this.points.get() == null){
			return new Vec3[0]; 
		}
		// Each element is cast to Vec3, so a non-Vec3 element throws ClassCastException; the new
		// array holds the same Vec3 objects.
		Object[] objArray = this.points.get().array;
		Vec3[] vec3Array = new Vec3[objArray.length];
		for(int i=0;i<objArray.length;i++){
			vec3Array[i] = (Vec3)objArray[i];
		}
		return vec3Array;
	}
	
	@Override
	public void setPoints(Vec3[] points){
		this.points.set(new Array(points));
	}
	
	public void setPoints(Point3d[] points){
		Vec3[] vec3d = new Vec3[points.length];
		for(int i=0;i<points.length;i++){
			vec3d[i] = new Vec3(points[i]);
		}
		this.setPoints(vec3d);
	}
	
	@Override
	public void setWidth(float value){
		this.width.set(value);
	}
	public float getWidth(){
		return this.width.get();
	}
	
	@Override
	public void setColor(Color3f value){
		this.setColour(value);
	}
	
	@Override
	public void setColour(Color3f value){
		this.color.set(value);
	}
	public Color3f getColor(){
		return this.color.get();
	}
	
	@Override
	public Vec3 getNormal(){
		return this.normal.get();
	}

	@Override
	public void setNormal(Vec3 value) {
		this.normal.set(value);
	}
	
	private void update() {
	    this.root.removeAllChildren();
	    this.root.addChild(this.createLine());
        }

	@Override
	public BranchGroup getObject() {
		return this.root;
	}
	
	private BranchGroup createLine(){
		return SGUtils.wrapInBrancGroup(
			SGUtils.createTransformGroup(new Vec3(0, POLine.OFFSET_Y, 0), SGUtils.wrapInBrancGroup(new Shape3D(POLine.createMesh(this.getPoints(), this.normal.get(), this.width.get()), this.appearance)))
		);
	}
	
	private static GeometryArray createMesh(Vec3[] coords, Vec3 normal, float lineWidth){
		
		// Fewer than two points make no segment; a four-vertex quad with default coordinates is
		// returned so the shape still has geometry.
		if(coords.length <= 1){
			return new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.NORMALS);
		}
		
		// One quad per segment: n points give 4*(n-1) vertices.
		QuadArray quads = new QuadArray(4*(coords.length - 1), GeometryArray.COORDINATES | GeometryArray.NORMALS);
		quads.setCapability(QuadArray.ALLOW_COORDINATE_WRITE);
		
		for(int i=0;i<coords.length-1;i++){
			
			Vec3 diffVector = new Vec3().sub_(coords[i], coords[i+1]);
			// Coinciding points are skipped, leaving that segment's four vertices at default
			// coordinates.
			if(diffVector.epsilonEquals(new Vec3(), 0.000001f)){
				continue;
			}
			Vec3[] calcedCoords = POLine.calculateNewEndPoints(coords[i], diffVector, normal, lineWidth);
			Vec3[] calcedCoords2 = POLine.calculateNewEndPoints(coords[i+1], diffVector, normal, lineWidth);
			
			// Null means no side direction could be found, for example for a segment parallel to
			// the normal; that segment is skipped too.
			if(calcedCoords == null || calcedCoords2 == null){
				continue;
			}
			
			//Compensate for line juncture.
			if(coords.length > 2 && i < (coords.length-2)){
				Vec3 diffVecCopy = new Vec3(calcedCoords2[1]);
				Vec3 diffVecCopy2 = new Vec3(calcedCoords2[0]);
				diffVector.normalize();
				diffVecCopy.scaleAdd(-lineWidth/2, diffVector, calcedCoords2[1]);
				diffVecCopy2.scaleAdd(-lineWidth/2, diffVector, calcedCoords2[0]);
				calcedCoords2[1] = new Vec3(diffVecCopy);
				calcedCoords2[0] = new Vec3(diffVecCopy2);
			}
			
			//0,1,2,3  4,5,6,7  8,9,10,11
			quads.setCoordinate(i*4, new Point3f(calcedCoords[0]));
			quads.setNormal(i*4, normal);
			quads.setCoordinate(1+i*4, new Point3f(calcedCoords[1]));
			quads.setNormal(1+i*4, normal);
			quads.setCoordinate(2+i*4, new Point3f(calcedCoords2[1]));
			quads.setNormal(2+i*4, normal);
			quads.setCoordinate(3+i*4, new Point3f(calcedCoords2[0]));
			quads.setNormal(3+i*4, normal);

		}
		return quads;
	}
	
	/**
	 * @param coord Original coordinate of start or end of line.
	 * @param diffVector Vector between this point and the other.
	 * @param planeNormal The normal of the plane that the line is in. 
	 * @param lineWidth Width of the line
	 * @return array containing the two new points, or null if they cannot be computed.
	 */
	private static Vec3[] calculateNewEndPoints(Vec3 coord, Vec3 diffVector, Vec3 planeNormal, float lineWidth){
		Vec3 newPVec = new Vec3();
		
		// The cross product lies in the plane and across the segment. Example: points (0,0,0) and
		// (1,0,0), normal (0,1,0) and width 0.01 give corners at z = +0.005 and -0.005.
		newPVec.cross(new Vec3(diffVector), new Vec3(planeNormal));
		newPVec.normalize();
		
		// A zero cross product, from a zero or normal-parallel direction, normalizes to NaN, which
		// this check on x catches.
		if(Double.isNaN(newPVec.x)){
			return null;
		}
		
		Vec3 coord1 = new Vec3(coord);
		Vec3 coord2 = new Vec3(coord);
		
		coord1.scaleAdd(lineWidth/2, newPVec, coord);
		coord2.scaleAdd(-lineWidth/2, newPVec, coord);
	
		return new Vec3[]{coord1, coord2};
	}
	
	public static void main(String[] args) {
		ParametricObjectViewer.view(POLine.class);
	}
}
