/*
 * Holds the vertices of a flat outline and a per-vertex mark (ordinary or special), and turns them
 * into a single Java 3D line strip shown by one Shape3D. Subclasses fill vertices. createGeometry
 * then sizes the strip to the current vertex count, so it must run again after the count changes.
 * closeVertices and openVertices add or drop a repeated first vertex, and the closed flag stops
 * either from doing so twice. Both first align the marks to the vertices.
 */
package no.zenriro.hvrc.create.util.parametric.complex.util;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Point3f;

public abstract class Geometry2D {
    	
	/**
	 * Created once in the constructor; createGeometry replaces only its geometry, so callers
	 * holding getShape() keep seeing the latest strip.
	 */
	private Shape3D shape;
	private LineStripArray lineStripArray;
	
    protected Point3f[] vertices      = null;         // Vertices (points) of the 2D shape
    protected int[]     verticesMeta  = null;         // Describe points (ordinary or special)
    private boolean closed = false;
    
    public static final int POINT_ORDINARY = 0; // (default)
    public static final int POINT_SPECIAL  = 1;
	
    protected Geometry2D() {
        shape = new Shape3D();
        lineStripArray = null;
    }
    
    public void createGeometry() {
    	if (!isComplete()) return;
    	fixVerticesMeta();
        int[] strip = new int[1];
        // All vertices form one strip, e.g. 5 vertices draw 4 connected segments.
        strip[0]= this.numVertices();
        lineStripArray = new LineStripArray(this.numVertices(), GeometryArray.COORDINATES | GeometryArray.COLOR_3, strip);
        // These capabilities let coordinates, colours and counts be changed after the shape is
        // live in a scene graph.
        lineStripArray.setCapability(LineStripArray.ALLOW_COLOR_WRITE);
        lineStripArray.setCapability(LineStripArray.ALLOW_COORDINATE_WRITE);
        lineStripArray.setCapability(LineStripArray.ALLOW_COUNT_WRITE);
        lineStripArray.setCapability(LineStripArray.ALLOW_NORMAL_WRITE);
        lineStripArray.setCapability(LineStripArray.ALLOW_TEXCOORD_WRITE);
        lineStripArray.setCoordinates(0, vertices);
        
        shape.setGeometry(lineStripArray);
    }
    
    protected void closeVertices() {
    	if (isComplete() && !closed) {
    		fixVerticesMeta();
    		Point3f[] tempVer;
        	int[] tempMeta;
        	
        	tempVer = new Point3f[vertices.length+1];
        	tempMeta = new int[verticesMeta.length+1];
        	
        	System.arraycopy(vertices, 0, tempVer, 0, vertices.length);
        	System.arraycopy(verticesMeta, 0, tempMeta, 0, verticesMeta.length);
        	
        	// The appended entry is the same Point3f object as the first, so moving one moves the
        	// other; e.g. 4 vertices become 5, with the fifth sharing the first.
        	tempVer[tempVer.length-1] = tempVer[0];
        	tempMeta[tempMeta.length-1] = tempMeta[0];
        	
        	vertices = tempVer;
        	verticesMeta = tempMeta;
        	
        	closed = true;
    	}
    }
    
    protected void openVertices() {
    	if (isComplete() && closed) {
    		fixVerticesMeta();
    		Point3f[] tempVer;
        	int[] tempMeta;
        	
        	// Drops the last entry, which closeVertices added; e.g. 5 vertices go back to 4.
        	tempVer = new Point3f[vertices.length-1];
        	tempMeta = new int[verticesMeta.length-1];
        	
        	System.arraycopy(vertices, 0, tempVer, 0, vertices.length-1);
        	System.arraycopy(verticesMeta, 0, tempMeta, 0, verticesMeta.length-1);
        	
        	vertices = tempVer;
        	verticesMeta = tempMeta;
        	
        	closed = false;
    	}
    }
    
    /**
     * Pads with POINT_ORDINARY when vertices outgrew verticesMeta, and truncates when it shrank.
     * When verticesMeta is null, every mark becomes POINT_ORDINARY; a matching array is kept.
     * vertices must be non-null.
     */
    private void fixVerticesMeta() {
    	if (verticesMeta != null && (numVertices() != verticesMeta.length)) {
    		// Mismatch, make new array
    		int[] tempMeta = new int[numVertices()];
    		if (numVertices() > verticesMeta.length) {
    			System.arraycopy(verticesMeta, 0, tempMeta, 0, verticesMeta.length);

    			for (int i=verticesMeta.length; i < tempMeta.length; i++) {
    				tempMeta[i] = POINT_ORDINARY;
    			}
    		} else {
    			System.arraycopy(verticesMeta, 0, tempMeta, 0, tempMeta.length);
    		}
    		verticesMeta = tempMeta;
    	} else if (verticesMeta == null) {
    		// Null, make all points ordinary
    		verticesMeta = new int[numVertices()];
    		for (int i=0; i<verticesMeta.length; i++) {
    			verticesMeta[i] = POINT_ORDINARY;
    		}
    	}
    }
    
    public boolean isComplete() {
        // Fewer than two points cannot form a segment, so createGeometry and the close and open
        // calls do nothing then.
        if ((vertices == null) || (vertices.length < 2)) {
            System.out.println("Vertices null or to short");
            return false;
        }
        return true;
    }
    
    public boolean getClosed() {
    	return closed;
    }
    
    public int numVertices() {
        // Fails when vertices is null; callers in this class check isComplete first.
        return vertices.length;
    }
    
    public Point3f[] getVertices() {
        return vertices;
    }
    
    public int[] getVerticesMeta() {
        return verticesMeta;
    }
	
	public LineStripArray getGeometry() {
		return lineStripArray;
	}
	
	public Shape3D getShape() {
		return shape;
	}

}
