/*
 * Draws a line of sight along the local +X axis, from the origin to a set length, as a Java 3D
 * shape. The shape is split at a movable collision point: the part before it is green and the part
 * after it is red. The three vertices are shared by reference with an IndexedLineArray, so
 * setCollisionPoint only rewrites the middle vertex's x through a GeometryUpdater, and Java 3D
 * redraws from the same array. Reading the local-to-world transform is allowed so
 * LineOfSightCollisionDetection can place the line in world space.
 */
package no.zenriro.hvrc.utils.viewcone;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.GeometryUpdater;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

public class LineOfSight extends Shape3D {
	
	public static final float LENGTH = 17.3205f;
	
	private IndexedLineArray lineArray;
	
	private GUpdate gUpdate;
	
	private Color3f red = new Color3f(0.8f,0.0f,0.0f);
	private Color3f green = new Color3f(0.0f,0.8f,0.0f);
	
	/**
	 * Three x,y,z vertices: the start, the split point and the end. Both constructors replace this
	 * array before init hands it to the geometry.
	 */
	private float[] lineOfSightCoords = new float[] {
		0.0f,			0.0f, 		0.0f,		// start of line
		LENGTH,		0.0f, 		0.0f,		// collision point
		LENGTH,		0.0f, 		0.0f};	// end of line
	
	private Color3f[] lineOfSightColors = new Color3f[] {green,green,red,red};
	
	private int[] indices = new int[] {
		0, 1,
		1, 2
	};
	
	/**
	 * Segment 0-1 takes colours 0 and 1 (green), and segment 1-2 takes colours 2 and 3 (red).
	 */
	private int[] colorIndices = new int[] {
		0, 1, 2, 3
	};
	
	private	Point3f startPoint = new Point3f(lineOfSightCoords[0], lineOfSightCoords[1], lineOfSightCoords[2]);
	/**
	 * Built from the default array; init resets it from whichever array the constructor assigned.
	 */
	private	Point3f endPoint = new Point3f(lineOfSightCoords[6], lineOfSightCoords[7], lineOfSightCoords[8]);
	
	private float collisionPoint;
	
	private class GUpdate implements GeometryUpdater {

		GUpdate() {
		}
		
		/**
		 * Runs inside lineArray.updateData and writes into the array the geometry references. A
		 * value of 0 makes the whole line red; a value equal to the length makes it all green.
		 */
		public void updateData(Geometry geom) {
            lineOfSightCoords[3] = collisionPoint;
		}	
	}
	
	public LineOfSight() {
        lineOfSightCoords = new float[] { 0.0f, 0.0f, 0.0f,		
                LENGTH, 0.0f, 0.0f,		
                LENGTH, 0.0f, 0.0f };	
		// init must run after the array is assigned, because the geometry keeps a reference to it
		// and GUpdate writes through the field.
		init();
	}

    public LineOfSight(float length) {
        lineOfSightCoords = new float[] { 0.0f, 0.0f, 0.0f,		
                length, 0.0f, 0.0f,		
                length, 0.0f, 0.0f };	
        init();
    }
    
    /**
     * Returns the internal point itself, not a copy.
     */
    public Point3f getStartPoint() {
        return startPoint;
    }
    
    public Point3f getEndPoint() {
        return endPoint;
    }
    
    /**
     * The value is not clamped to the line's length. Updating while live relies on the
     * ALLOW_REF_DATA_WRITE capability set in init.
     */
    public void setCollisionPoint(float collisionPoint) {
        this.collisionPoint = collisionPoint;
        lineArray.updateData(gUpdate);
    }
	
	private void init() {
		endPoint.set(lineOfSightCoords[6], lineOfSightCoords[7], lineOfSightCoords[8]);
		lineArray = new IndexedLineArray(3,GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE,indices.length);
		lineArray.setCapability(IndexedLineArray.ALLOW_REF_DATA_WRITE);
		lineArray.setColorRef3f(lineOfSightColors);
		lineArray.setCoordRefFloat(lineOfSightCoords);
		lineArray.setCoordinateIndices(0,indices);
		lineArray.setColorIndices(0,colorIndices);
		gUpdate = new GUpdate();
		addGeometry(lineArray);
		setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);
	}
}
