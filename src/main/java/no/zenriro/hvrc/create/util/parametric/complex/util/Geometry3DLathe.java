package no.zenriro.hvrc.create.util.parametric.complex.util;

import java.util.ArrayList;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Stripifier;
import org.jogamp.vecmath.Point3f;

/**
 * Rotate a 2D shape around an axis and make a 3D surface.<p>
 *
 * Initial state when creating Lathe without calling any other methods:<br/>
 * - No edges or caps <br/>
 * - 90 degrees <br/>
 * - Rotation Line: Y = 0 <br/>
 */

public class Geometry3DLathe extends Geometry3D {
	
	// Structures for current 2D shape
	private Point3f[] lineBase; // points from 2D shape
	/**
	 * Six index lists from getBoundingBoxPoints, in order: min x, max x, min y, max y, min z, max
	 * z.
	 */
	private ArrayList<Integer>[] bboxSurfaceIndices;

	/**
	 * A copy of the 2D shape's array made by makeLathe; checkCapsAndFans writes POINT_SPECIAL into it.
	 */
	private int[] verticesMeta;

	// Untrimmed 2D shape as given to setGeometry2D
	private Point3f[] lineBaseSource;
	private int[] verticesMetaSource;
	private boolean closedGeometry2DSource;

	private Point3f[][] latheRotated;
	private Point3f[] latheCenterTrunk;
	
	/**
	 * One GeometryInfo is reused for every surface, so each use starts with reset().
	 */
	private GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_STRIP_ARRAY);
	private NormalGenerator ng = new NormalGenerator();

	// set by parameters
	private float rotationLineCoord;
		
	private float angle;			// Rotation angle (radians)
    
    private char rotationAxis;
    
    private boolean angle360;
    private boolean closedGeometry2D;
    
    private boolean leftEdge;
    private boolean rightEdge;
    private boolean bottomCap;
    private boolean topCap;

    private boolean filterGeometry2D;
    private float filterGeometry2DCoord;
    private boolean rotationLineWithinGeometry2D;
    
	private int  numVerticesCircle;     // Number of verts along the arc
	private int  numSeparateSlices;     // Number of separate slices
	
	private int  numCaps;    // Max 2 caps
	private int  numFansExtra;
	
	private int  verticeIndexBottomCap;
	private int  verticeIndexTopCap;

	
	// Indices into shapes[]
	public static final int BODY   = 0;
	/**
	 * Extra fan shapes follow at BOTTOM+2, so from index 5 upward.
	 */
	public static final int BOTTOM = 3;
	public static final int TOP    = 4;
    public static final int LEFT   = 1;
    public static final int RIGHT  = 2;


	public static final char ROTATION_AXIS_X = 'x';
	public static final char ROTATION_AXIS_Y = 'y';
	public static final char ROTATION_AXIS_Z = 'z';
	
	
	public Geometry3DLathe() {
		super();

		// Default values
		setAngle(90f);
		setRotationLine(ROTATION_AXIS_Y, 0f);
	}
	

	@Override
	public void setGeometry2D(Geometry2D geom2D) {
		// No null or isComplete check here, and the base field geom2D stays unset; a null argument
		// throws NullPointerException.
		setGeometry2D(geom2D.getVertices(), geom2D.getVerticesMeta(), geom2D.getClosed());
	}
    
    /**
     * 
     * @param lineBase       points of the 2D shape, used by reference
     * @param verticesMeta   meta values of the points, used by reference
     */
    public void setGeometry2D(Point3f[] lineBase, int[] verticesMeta, boolean closedGeometry2D) {
    	this.closedGeometry2D = closedGeometry2D;
    	// Kept by reference: filterVerticesRotationLine edits these Point3f objects in place, so
    	// the source 2D shape changes too.
    	this.lineBase = lineBase;
    	this.verticesMeta = verticesMeta;
    	this.lineBaseSource = lineBase;
    	this.verticesMetaSource = verticesMeta;
    	this.closedGeometry2DSource = closedGeometry2D;
    }
	
	/**
	 * 
	 * How many degrees to rotate around rotational axis.
	 * Values outside (0, 360] are ignored.
	 * 
	 * @param angle  Angle in degrees, if less than 360 we have only one side.
	 */
	public void setAngle(float angle) {		
		// An out-of-range value leaves the previous angle unchanged. The value is stored in
		// radians, so 90 becomes about 1.5708.
		if (angle <= 0f || angle > 360f) return;
		
        // A full turn has no open sides, so makeLathe skips the edges.
        if (angle < 360f) {
        	angle360 = false;
        } else {
        	angle360 = true;
        }
        this.angle = (float)Math.toRadians(angle);
        
	}
    
    /**
	 * Set X (horizontal) or Y (vertical) rotation line.
	 *
     * @param guideLine char value (<code>ROTATION_AXIS_Y</code> or
     *                            <code>ROTATION_AXIS_X</code>)
     * @param position  coordinate of the rotation line
     */
    public void setRotationLine(char guideLine, float position) {
    		// Only 'x' and 'y' are tested later; any other char skips the containment check and
    		// clamping and is swept like 'y'. With 'x' the 2D shape is swept about local X.
    		this.rotationAxis = guideLine;
    		this.rotationLineCoord = position;
    }
    
    public void setEdges(boolean left, boolean right) {
    	this.leftEdge  = left;
    	this.rightEdge = right;
    }
    
    public void setCaps(boolean bottom, boolean top) {
    	this.bottomCap = bottom;
    	this.topCap    = top;
    }
    
    /**
     * Trim the 2D shape, remove all vertices
     * where x-coord > {cut}.
     *
     * @param cut  The x coordinate limit
     */
    public void setTrimGeometry2D(float cut) {
    	this.filterGeometry2D = true;
    	this.filterGeometry2DCoord = cut;
    }
    
    /**
     * Remove trimming on the 2D shape. Reset whatever was done by setTrimGeometry2D().
     */
    public void resetTrimGeometry2D() {
    	this.filterGeometry2D = false;
    }
    
    
    
    /**
     * Main creation-method.
     * <ul>
     * <li>Trim the 2D shape if requested.</li>
     * <li>Find the 2D bounding box and which points lie on its sides.</li>
     * <li>Move points beyond the rotation line onto it, if the line crosses the 2D shape.</li>
     * <li>Mark cap vertices and count the fans needed.</li>
     * <li>Create the rotated vertices and the shapes: (0)Body, (1)Left, (2)Right, (3)Bottom, (4)Top, and the rest for extra fans.</li>
     * <li>Create the body, the left and right edges, and the fans.</li>
     * </ul>
     */
    public void makeLathe() {
    	// Guard for a lathe with no 2D shape set.
    	if (lineBase == null || angle <= 0f) return;
    	lineBase = lineBaseSource;
    	verticesMeta = verticesMetaSource.clone();
    	closedGeometry2D = closedGeometry2DSource;
    	
    	// Trim excess if recorded something to do
    	if (filterGeometry2D) {
    		// Trimming runs first so the bounding-box indices refer to the trimmed arrays.
    		trimGeometry2D();
    	}
    	// Find bounding, biggest and smallest coordinates and store them
    	checkBoundingBox();
    	// Move points beyond the rotation line onto it
    	if (rotationLineWithinGeometry2D) {
    		// Clamping runs after the bounding-box lists are built, so those lists reflect the
    		// unclamped points.
    		filterVerticesRotationLine();
    	}
    	// Mark cap vertices and count the fans
    	checkCapsAndFans();
    	// Create coordinates for slices
    	makeVertices();
    	// Create shapes and set appearance
        createShapes();
        // Create main strips, the body.
    	makeStripMain();
    	// edges are copies (coordinates) of elements in the main strip, need the complete thing before adding this step.
    	if (!angle360 && (leftEdge || rightEdge)) {
        	// A closed outline gets flat faces at both arc ends; an open one gets strips back to
        	// the axis.
        	if (closedGeometry2D) {
        		makeStripEdgesClosedGeometry2D();
        	} else {
        		makeStripEdgesRotationLine();
        	}
    	}
        // Fans are built last because they need latheRotated and the shapes created above.
        if (numFansExtra > 0 || numCaps > 0) {
        	makeFans();
        }
    }
    
    
    /**
     * 
     * Remove all vertices in the 2D shape where
     * the x-coord is higher than the given value.
     * 
     */
    private void trimGeometry2D() {
    	
    	int[] remainingMark = new int[lineBase.length];
    	int remaining = 0;
    	for (int i=0; i<lineBase.length; i++) {
    		// Inclusive: a point exactly at the cut is kept.
    		if (lineBase[i].x <= filterGeometry2DCoord) {
    			remainingMark[i] = 1;
    			remaining++;
    		}
    	}
    	if (remaining > 0) {
    		// Whenever at least one point remains, the outline is treated as open. If none remain,
    		// both arrays become empty.
    		closedGeometry2D = false;
    	}

    	// now make new temp arrays and eliminate the others
    	Point3f[] tempLineBase = new Point3f[remaining];
    	int[] tempVerticesMeta = new int[remaining];
    	int n = 0;
    	for (int i=0; i<lineBase.length; i++) {
    		if (remainingMark[i] == 1) {
    			tempLineBase[n] = lineBase[i];
    			tempVerticesMeta[n] = verticesMeta[i];
    			n++;
    		}
    	}
    	lineBase = tempLineBase;
    	verticesMeta = tempVerticesMeta;
    }
	
	private void checkBoundingBox() {		
		Point3f bbMin = new Point3f();
		Point3f bbMax = new Point3f();
		// New lists on every call, so indices from an earlier makeLathe do not pile up.
		bboxSurfaceIndices = new ArrayList[6];
		for (int i=0; i<6; i++) {
			bboxSurfaceIndices[i] = new ArrayList<Integer>();
		}

		getBoundingBoxPoints(lineBase, bbMin, bbMax, bboxSurfaceIndices);
		rotationLineWithinGeometry2D = false;
        
        
    	if (rotationAxis == ROTATION_AXIS_Y) {
    		// need a line within, not outside AABB
    		if (rotationLineCoord > bbMin.x && rotationLineCoord < bbMax.x) {
    			rotationLineWithinGeometry2D = true;
    		}
    	} else if (rotationAxis == ROTATION_AXIS_X) {
    		if (rotationLineCoord > bbMin.y && rotationLineCoord < bbMax.y) {
    			rotationLineWithinGeometry2D = true;
    		}
    	}
		
	}
	
	private void filterVerticesRotationLine() {
		for (int i=0; i<lineBase.length; i++) {
    		if (rotationAxis == ROTATION_AXIS_Y) {
    			if (lineBase[i].x > rotationLineCoord) {
    				// This sets x to the line coordinate. For example, x = 3 with the line at 1
    				// gives 3 - (3 - 1) = 1.
    				lineBase[i].x -= lineBase[i].x-rotationLineCoord;
    			}    			
    		} else if (rotationAxis == ROTATION_AXIS_X) {
    			if (lineBase[i].y > rotationLineCoord) {
    				lineBase[i].y -= lineBase[i].y-rotationLineCoord;
    			}
    		}
    	}
	}
	
	/**
	 * Each cap uses the point with the largest x among those at min y (bottom) or max y (top);
	 * about the X line, the point with the largest y among those at min x or max x.
	 * Ties keep the first index found.
	 */
	private void checkCapsAndFans() {
    	numCaps = 0;
    	verticeIndexBottomCap = -1;
    	verticeIndexTopCap = -1;
    	boolean aboutX = rotationAxis == ROTATION_AXIS_X;
    	
    	float maxVal = Float.NEGATIVE_INFINITY;
    	if (bottomCap) {
    		numCaps++;
    		// points with minimum y (minimum x about the X line)
    		for (int i=0; i<bboxSurfaceIndices[aboutX ? 0 : 2].size(); i++) {
    			int k = bboxSurfaceIndices[aboutX ? 0 : 2].get(i);
    			if ((aboutX ? lineBase[k].y : lineBase[k].x) > maxVal) {
    				maxVal = aboutX ? lineBase[k].y : lineBase[k].x;
    				verticeIndexBottomCap = k;
    			}
    		}
    		verticesMeta[verticeIndexBottomCap] = Geometry2D.POINT_SPECIAL; // marked for a cap fan
    	}
    	
    	maxVal = Float.NEGATIVE_INFINITY;
    	if (topCap) {
    		numCaps++;
    		// points with maximum y (maximum x about the X line)
    		for (int i=0; i<bboxSurfaceIndices[aboutX ? 1 : 3].size(); i++) {
    			int k = bboxSurfaceIndices[aboutX ? 1 : 3].get(i);
    			if ((aboutX ? lineBase[k].y : lineBase[k].x) > maxVal) {
    				maxVal = aboutX ? lineBase[k].y : lineBase[k].x;
    				verticeIndexTopCap = k;
    			}
    		}
    		verticesMeta[verticeIndexTopCap] = Geometry2D.POINT_SPECIAL; // marked for a cap fan
    	}
    	
    	numFansExtra = 0;
    	for (int i=0; i<verticesMeta.length; i++) {
    		if (verticesMeta[i] == Geometry2D.POINT_SPECIAL) numFansExtra++;
    	}
    	// Extra fans are the special points not used as caps. For example, 3 special marks with
    	// both caps gives 1 extra fan.
    	numFansExtra = numFansExtra - numCaps;
    	
	}
	
	private void makeVertices() {
		// first do the 'center trunk' themselves,
		// then the distance of each point from the rotation line.

		latheCenterTrunk = new Point3f[lineBase.length];
		float[] scaleFact = new float[lineBase.length];
		float maxScaleUp = 0;
		for (int i=0; i<latheCenterTrunk.length; i++) {
			// About the X line the trunk runs along local X instead.
			latheCenterTrunk[i] = rotationAxis == ROTATION_AXIS_X
					? new Point3f(lineBase[i].x, 0f, 0f)
					: new Point3f(0f,
					                          lineBase[i].y,
					                          0f);
			// Ring radius is the distance from the rotation line. A point at x = 0 with the line
			// at 2 sweeps a ring of radius 2 around the local Y axis; about the X line the y
			// distance is used.
			scaleFact[i] = Math.abs(rotationLineCoord
					- (rotationAxis == ROTATION_AXIS_X ? lineBase[i].y : lineBase[i].x));
			if (scaleFact[i] > maxScaleUp) {
				maxScaleUp = scaleFact[i];
			}
		}
		
	    // Slices
	    numSeparateSlices = latheCenterTrunk.length-1;
	    
	    // Vertices for a full circle, at least 2, scaled by the angle
	    int numVer = (int)(120f);
	    if (numVer<2) {
	    	numVer = 2;
	    }
	    // The segment count is proportional to the angle. 90° gives 120 * 0.25 = 30 segments (31
	    // ring vertices); 360° gives 120 segments, with the last vertex on the first.
	    numVer = (int)(numVer * angle / (Math.PI*2f));
	    if (numVer<1) {
	    	numVer = 1;
	    }
	    float angVer = angle / (float)numVer;
	    // +1 for the vertex at the end of the arc
	    numVerticesCircle = numVer+1;
	    
	    // One row per 2D point, one column per arc step.
	    latheRotated = new Point3f[latheCenterTrunk.length][numVerticesCircle];
	    
	    float orosY;
	    float orosX;
	    float orosZ;
	    
	    float[] sinx = new float[numVerticesCircle];
	    float[] cosz = new float[numVerticesCircle];
	    for (int i=0; i<numVerticesCircle; i++) {
	    	cosz[i] = (float)Math.cos(angVer*i);
	    	sinx[i] = (float)Math.sin(angVer*i);
	    }
	    
        for (int i=0; i<latheCenterTrunk.length; i++) {
        	for (int j=0; j<numVerticesCircle; j++) {
        	   orosX = scaleFact[i]*cosz[j];
        	   orosY = latheCenterTrunk[i].y;
        	   // Negative sine makes a positive angle sweep from +X toward -Z.
        	   orosZ = scaleFact[i]*-sinx[j];
        	   if (rotationAxis == ROTATION_AXIS_X) {
        		   // The same sweep turned onto local X: from +Y toward +Z, keeping x.
        		   latheRotated[i][j] = new Point3f(latheCenterTrunk[i].x, orosX, -orosZ);
        	   } else {
        		   latheRotated[i][j] = new Point3f(orosX,orosY,orosZ);
        	   }
        	}
        }
        
	}
	
	private void createShapes() {
	    // Body, left and right edges, bottom and top caps,
	    // and the rest for extra fans
	    shapes = new Shape3D[BOTTOM+2+numFansExtra];
	    for (int i=0; i<shapes.length;i++) {
	    	shapes[i] = new Shape3D();
	    	Appearance app = new Appearance();
	    	shapes[i].setAppearance(app);
	    }
	}
	
	
	/**
	 * Body as a <code>TriangleStripArray</code>, one strip per slice
	 */
	private void makeStripMain() {
    	
    	// Each slice is a strip alternating between ring i and ring i+1, so it holds 2 *
    	// numVerticesCircle vertices. Example: 2 points and 31 ring vertices give 1 slice of 62.
    	Point3f[] p3f = new Point3f[numSeparateSlices*numVerticesCircle*2];
    	
    	for (int j=0; j<(numSeparateSlices*numVerticesCircle); j++) {
    		// j / numVerticesCircle selects the slice and j % numVerticesCircle the arc position.
    		p3f[j*2  ] = latheRotated[j/numVerticesCircle][j%numVerticesCircle];
    		p3f[j*2+1] = latheRotated[j/numVerticesCircle+1][j%numVerticesCircle];
    	}
    	
    	int[] strip = new int[numSeparateSlices];
    	for (int i=0; i<strip.length; i++) {
    		strip[i] = numVerticesCircle*2;
    	}
    	
    	gi.reset(GeometryInfo.TRIANGLE_STRIP_ARRAY);
    	gi.setCoordinates(p3f);
    	gi.setStripCounts(strip);
    	
    	ng.generateNormals(gi);
    	
    	shapes[BODY].setGeometry(gi.getGeometryArray());
    	
	}
    
    /**
     * Called from <code>makeLathe()</code> only.<p>
     *
     * Make edges between the rotation line and the open 2D shape
     */
    private void makeStripEdgesRotationLine() {
    	
    	// Zigzag between the axis point at each height and the arc end. Left uses the last ring
    	// vertex (end angle), right the first (angle 0).
    	Point3f[] edgeLeft = new Point3f[lineBase.length*2];
    	Point3f[] edgeRight = new Point3f[lineBase.length*2];
    	int[] strip = new int[1];
    	strip[0] = edgeLeft.length;
    	
    	for (int i=0; i<latheCenterTrunk.length; i++) {
    		edgeLeft[i*2]   = latheCenterTrunk[i];
    		edgeLeft[i*2+1] = latheRotated[i][latheRotated[i].length-1];
    		
    		edgeRight[i*2]   = latheCenterTrunk[i];
    		edgeRight[i*2+1] = latheRotated[i][0];
    	}
    	
    	if (leftEdge) {
        	gi.reset(GeometryInfo.TRIANGLE_STRIP_ARRAY);
        	gi.setCoordinates(edgeLeft);
        	gi.setStripCounts(strip);
        	
        	ng.generateNormals(gi);
        	
        	shapes[LEFT].setGeometry(gi.getGeometryArray());
    	}	
    	if (rightEdge) {
        	gi.reset(GeometryInfo.TRIANGLE_STRIP_ARRAY);
        	gi.setCoordinates(edgeRight);
        	gi.setStripCounts(strip);
        	
        	ng.generateNormals(gi);
        	
        	shapes[RIGHT].setGeometry(gi.getGeometryArray());
    	}
    }
    
    /**
     * Called from <code>makeLathe()</code> only.<p>
     *
     * Make edges from the closed 2D shape: a triangle for 3 points,
     * a quad for 4 points and a polygon for more.
     */
    private void makeStripEdgesClosedGeometry2D() {
    	
    	// For a closed outline, each end face is the outline itself at angle 0 (right) or at the
    	// end angle (left).
    	Point3f[] edgeLeft  = new Point3f[lineBase.length];
    	Point3f[] edgeRight = new Point3f[lineBase.length];
    	
    	for (int i=0; i<edgeLeft.length; i++) {
    		edgeLeft[i] = latheRotated[i][latheRotated[i].length-1];
    		edgeRight[i] = latheRotated[i][0];
    	}
    	// 3 points give one triangle, 4 one quad, and more are triangulated as a polygon; fewer
    	// than 3 leave the edge shapes empty.
    	if (lineBase.length==3) {
        	if (leftEdge) {
        		gi.reset(GeometryInfo.TRIANGLE_ARRAY);
        		gi.setCoordinates(edgeLeft);
        		
        		ng.generateNormals(gi);
        		
            	shapes[LEFT].setGeometry(gi.getGeometryArray());
        	}	
        	if (rightEdge) {
        		gi.reset(GeometryInfo.TRIANGLE_ARRAY);
        		gi.setCoordinates(edgeRight);
        		
        		ng.generateNormals(gi);
        		
            	shapes[RIGHT].setGeometry(gi.getGeometryArray());
        	}
    	} else if (lineBase.length==4) {
    		if (leftEdge) {
    			gi.reset(GeometryInfo.QUAD_ARRAY);
    			gi.setCoordinates(edgeLeft);

    			ng.generateNormals(gi);

    			shapes[LEFT].setGeometry(gi.getGeometryArray());
    		}	
    		if (rightEdge) {
    			gi.reset(GeometryInfo.QUAD_ARRAY);
    			gi.setCoordinates(edgeRight);

    			ng.generateNormals(gi);

    			shapes[RIGHT].setGeometry(gi.getGeometryArray());
    		}
    	} else if (lineBase.length > 4) {
        	int[] outline = new int[1];
        	outline[0] = edgeLeft.length;
    		Stripifier st = new Stripifier();
        	if (leftEdge) {
        		gi.reset(GeometryInfo.POLYGON_ARRAY);
        		// The outline count must match the coordinate count: one polygon using every
        		// point.
        		gi.setStripCounts(outline);
        		gi.setCoordinates(edgeLeft);
        		
        		ng.generateNormals(gi);
        		st.stripify(gi);
        		
            	shapes[LEFT].setGeometry(gi.getGeometryArray());
        	}	
        	if (rightEdge) {
        		gi.reset(GeometryInfo.POLYGON_ARRAY);
        		gi.setStripCounts(outline);
        		gi.setCoordinates(edgeRight);
        		
        		ng.generateNormals(gi);
        		st.stripify(gi);
        		
            	shapes[RIGHT].setGeometry(gi.getGeometryArray());
        	}
        	
    	}
    	
    	
    }
    
	
    private void makeFans() {

    	// The fan centre is the axis point at that height, followed by the whole ring, so
    	// numVerticesCircle + 1 vertices.
    	Point3f[] tempCap = new Point3f[numVerticesCircle+1];
    	int[] strip = new int[1];
    	strip[0] = tempCap.length;
    	
    	int n = 0;
    	for (int i=0; i<latheCenterTrunk.length; i++) {
    		if (verticesMeta[i] == Geometry2D.POINT_SPECIAL) {
    			tempCap[0] = latheCenterTrunk[i];
    			System.arraycopy(latheRotated[i], 0, tempCap, 1, numVerticesCircle);
    			
    			gi.reset(GeometryInfo.TRIANGLE_FAN_ARRAY);
    			gi.setCoordinates(tempCap);
    			gi.setStripCounts(strip);
    			
    			ng.generateNormals(gi);

    			// Cap indices are checked before the extras so that cap points land in BOTTOM and
    			// TOP.
    			if (i==verticeIndexBottomCap) {
    				shapes[BOTTOM].setGeometry(gi.getGeometryArray());
    			}
    			else if (i==verticeIndexTopCap) {
    				shapes[TOP].setGeometry(gi.getGeometryArray());
    			}
    			else {
    				// Extra fans fill slots from 5 upward, in point order.
    				shapes[BOTTOM+2+n].setGeometry(gi.getGeometryArray());
    				n++;
    			}
    		}
    	}
    }
	
	
	/**
	 * Listing min and max coordinates, and what indices they have.
	 * List order: min x, max x, min y, max y, min z, max z.
	 * 
	 * @param points
	 * @param bbMin
	 * @param bbMax
	 * @param bboxSurfaceIndices  six lists receiving the point indices
	 */
    public void getBoundingBoxPoints(Point3f[] points, Point3f bbMin, Point3f bbMax, ArrayList<Integer>[] bboxSurfaceIndices) {

        // With any other length, bbMin and bbMax are left untouched.
        if (bboxSurfaceIndices.length != 6) return;

    	// Most exaggerated as max and min
        bbMin.set(Float.POSITIVE_INFINITY,Float.POSITIVE_INFINITY,Float.POSITIVE_INFINITY);
        bbMax.set(Float.NEGATIVE_INFINITY,Float.NEGATIVE_INFINITY,Float.NEGATIVE_INFINITY);
        
        // Set bbMin and bbMax, find overall max and min numbers
        for (int i=0; i<points.length; i++) {
            if ( points[i].x < bbMin.x ) {
            	bbMin.x = points[i].x;
            }
            if ( points[i].x > bbMax.x ) {
            	bbMax.x = points[i].x;
            }
            
            if ( points[i].y < bbMin.y ) {
            	bbMin.y = points[i].y;
            }
            if ( points[i].y > bbMax.y ) {
            	bbMax.y = points[i].y;
            }

            if ( points[i].z < bbMin.z ) {
            	bbMin.z = points[i].z;
            }
            if ( points[i].z > bbMax.z ) {
            	bbMax.z = points[i].z;
            }

        }
        
        // Step through again, and sort by max and min
        for (int i=0; i<points.length; i++) { 

            // X
        	if ( points[i].x == bbMin.x ) {
        		// Exact float equality is valid because the bounds were copied from these same
        		// values. The else-if means that when all x are equal, every index goes into list
        		// 0 and list 1 stays empty.
        		bboxSurfaceIndices[0].add(i);
        	}
            else if ( points[i].x == bbMax.x ) {
        		bboxSurfaceIndices[1].add(i);
        	}

            // Y
        	if ( points[i].y == bbMin.y ) {
        		bboxSurfaceIndices[2].add(i);
        	}
            else if ( points[i].y == bbMax.y ) {
        		bboxSurfaceIndices[3].add(i);
        	}

        	// Z
        	if ( points[i].z == bbMin.z ) {
        		bboxSurfaceIndices[4].add(i);
        	}
            else if ( points[i].z == bbMax.z ) {
            	bboxSurfaceIndices[5].add(i);
        	}
        }
        
    }
    
    
}
