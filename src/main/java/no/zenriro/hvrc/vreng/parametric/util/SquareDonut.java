/*
 * Builds a Java 3D shape of a rectangular frame with a rectangular window, made of 16 vertices in
 * two layers: 0 to 3 are the outer corners and 4 to 7 the window corners at +z, and 8 to 15 are
 * the same corners at -z. The size and window setters read the current corners and pass new ones
 * to setPointXYPlane. That method clamps the point against the facing corner, then writes it to
 * the vertex and to the two neighbours sharing its x or y, so both rectangles stay axis-aligned.
 * All methods share the scratch points and the one IndexedQuadArray, whose coordinates getVRML
 * exports as text.
 */
package no.zenriro.hvrc.vreng.parametric.util;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class SquareDonut   {

    //geometry (donut)
    private final int verticesNum = 16;

    //data
    private Shape3D shape;
    private IndexedQuadArray geometry;
    private boolean perpendicularDepth;

    /**
     * Sixteen quads: four front ring faces, four back ring faces, four outer side faces joining
     * vertex n to n + 8, and four window side faces.
     */
    private static final int[] indices = {0, 1, 5, 4,
					  1, 2, 6, 5,
					  2, 3, 7, 6,
					  3, 0, 4, 7,
					  
					  9, 8, 12, 13,
					  10, 9, 13, 14,
					  11, 10, 14, 15,
					  8, 11, 15, 12,

					  1, 0, 8, 9,
					  2, 1, 9, 10,
					  3, 2, 10, 11,
					  0, 3, 11, 8,
					  4, 5, 13, 12,
					  5, 6, 14, 13,
					  6, 7, 15, 14,
					  7, 4, 12, 15};

    /**
     * For each corner within one layer: the corner itself, the neighbour sharing its x, and the
     * neighbour sharing its y. For example, row 0 {0, 1, 3} works because 1 lies below 0 and 3
     * lies to its right.
     */
    private static final int[][] perpendicular2DArray = {{0, 1, 3},
							 {1, 0, 2},
							 {2, 3, 1},
							 {3, 2, 0},

							 {4, 5, 7},
							 {5, 4, 6},
							 {6, 7, 5},
							 {7, 6, 4}};

    /**
     * Scratch space for the three vertex numbers that setPointXYPlane edits. It is overwritten on
     * every call.
     */
    private int[] perpendicular2DVertexNumArray;

    /**
     * Scratch points reused by every method instead of allocating on each call.
     */
    private Point3f pointTemp1;
    private Point3f pointTemp2;

    private Point3f pointInput1;
    private Point3f pointInput2;

    private static final Vector3f[] normals = {new Vector3f(1, 0, 0),
                                               new Vector3f(-1, 0, 0),
                                               new Vector3f(0, 1, 0),
                                               new Vector3f(0, -1, 0),
                                               new Vector3f(0, 0, 1),
                                               new Vector3f(0, 0, -1)};
    /**
     * Holds one normal per coordinate index (64 entries). The front faces use +z and the back
     * faces -z. The outer sides point away from the frame, and the window sides point into the
     * hole (for example +x on the left window face 4, 5, 13, 12).
     */
    private static final int[] normalIndices = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
                                                5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                                                1, 1, 1, 1,
                                                3, 3, 3, 3,
                                                0, 0, 0, 0,
                                                2, 2, 2, 2,
						0, 0, 0, 0,
						2, 2, 2, 2,
						1, 1, 1, 1,
						3, 3, 3, 3};

    /**
     * With perpendicularDepth set, each XY edit through setPointXYPlane is copied to the matching
     * vertex of the other layer.
     */
    public SquareDonut(boolean perpendicularDepth) {

	this.perpendicularDepth = perpendicularDepth;
	pointInput1 = new Point3f();
	pointInput2 = new Point3f();

        shape = new Shape3D();

	//geometry
	geometry = new IndexedQuadArray(verticesNum,
					QuadArray.COORDINATES | QuadArray.NORMALS,
					16 * 4 //16 quad faces, 4 indices each
					);
	shape.setGeometry(geometry);
	// Without these capabilities Java 3D refuses getCoordinate and setCoordinate once the shape is
	// live or compiled, and every getter and setter here depends on those calls.
	geometry.setCapability(QuadArray.ALLOW_COORDINATE_READ);
	geometry.setCapability(QuadArray.ALLOW_COORDINATE_WRITE);

	Appearance appearance = new Appearance();
	shape.setAppearance(appearance);

	perpendicular2DVertexNumArray = new int[3];
	pointTemp1 = new Point3f();
	pointTemp2 = new Point3f();

	//shape data
	Point3f[] pointArray = new Point3f[verticesNum];

	for (int i = 0; i < pointArray.length; i++) {
	    pointArray[i] = new Point3f();
	}

	// The starting shape is 1 wide (x ±0.5) and 2 high (y ±1), with a centred 0.5 by 0.5 window
	// and a total depth of 0.1.
	float max = 1;
	float min = 0.5f;
	float min2 = 0.25f;
	float depth = 0.05f;

	pointArray[0].set(-min, max, depth);
	pointArray[1].set(-min, -max, depth);
	pointArray[2].set(min, -max, depth);
	pointArray[3].set(min, max, depth);

	pointArray[4].set(-min2, min2, depth);
	pointArray[5].set(-min2, -min2, depth);
	pointArray[6].set(min2, -min2, depth);
	pointArray[7].set(min2, min2, depth);

	//+z = -z
	int offset = pointArray.length / 2;
	// Copies the front corners into 8 to 15 with z negated, so the back twin of any corner is
	// always its index + 8.
	for (int i = 0; i < offset; i++) {
	    pointArray[offset + i].set(pointArray[i]);
	    pointArray[offset + i].z = pointArray[offset + i].z * (-1);
	}

        geometry.setCoordinates(0, pointArray);
        geometry.setCoordinateIndices(0, indices);
        geometry.setNormals(0, normals);
        geometry.setNormalIndices(0, normalIndices);
    }

    /**
     * Reads vertex 0 (top left) and vertex 1 (bottom left) of the front layer only.
     */
    public float getHeight() {

	getPoint(0, pointInput1);
	getPoint(1, pointInput2);

	//positive values
	return pointInput1.y - pointInput2.y;
    }

    /**
     * Sets the top edge to +height/2 and the bottom edge to -height/2 around y = 0. Clamping can
     * override this: with the window top at 0.25, a height of 0.4 asks for a top of 0.2, which is
     * raised to 0.25.
     */
    public void setHeight(float height) {

	//positive values
	if (height < 0) {
	    return;
	}

	//arrangement independend
	getPoint(0, pointInput1);
	pointInput1.y = height * 0.5f;
	setPointXYPlane(0, pointInput1);

	getPoint(1, pointInput1);
	pointInput1.y = - (height * 0.5f);
	setPointXYPlane(1, pointInput1);
    }

    /**
     * Returns the x of vertex 3 (top right) minus the x of vertex 0 (top left), read from the
     * front layer.
     */
    public float getWidth() {

	getPoint(0, pointInput1);
	getPoint(3, pointInput2);

	//positive values
	return pointInput2.x - pointInput1.x;
    }

    /**
     * Moves the left edge (0 and 1) and the right edge (3 and 2) to ±width/2 around x = 0. Both
     * edges are clamped so they stay outside the window.
     */
    public void setWidth(float width) {

	//positive values
	if (width < 0) {
	    return;
	}

	getPoint(0, pointInput1);
	pointInput1.x = - (width * 0.5f);
	setPointXYPlane(0, pointInput1);

	getPoint(3, pointInput1);
	pointInput1.x = width * 0.5f;
	setPointXYPlane(3, pointInput1);
    }

    /**
     * Returns the z of front vertex 0 minus the z of its back twin, vertex 8.
     */
    public float getDepth() {

	getPoint(0, pointInput1);
	getPoint(8, pointInput2);

	//positive values
	return pointInput1.z - pointInput2.z;
    }

    /**
     * Writes z straight to all 16 vertices, skipping setPointXYPlane because x and y are
     * unchanged. The depth is always centred on z = 0.
     */
    public void setDepth(float depth) {

	//positive values
	if (depth < 0) {
	    return;
	}

	//arrangement independend
	for (int i = 0; i < 8; i++) {
	    getPoint(i, pointInput1);
	    pointInput1.z = depth * 0.5f;
	    geometry.setCoordinate(i, pointInput1);
	}
	for (int i = 8; i < 16; i++) {
	    getPoint(i, pointInput1);
	    pointInput1.z = - (depth * 0.5f);
	    geometry.setCoordinate(i, pointInput1);
	}
    }

    /**
     * Sets the window edges to ±width/2 around x = 0, whatever the window's current horizontal
     * position.
     */
    public void setWindowWidth(float width) {

	//positive values
	if (width < 0) {
	    return;
	}

	getPoint(4, pointInput1);
	pointInput1.x = - (width * 0.5f);
	setPointXYPlane(4, pointInput1);

	getPoint(7, pointInput1);
	pointInput1.x = width * 0.5f;
	setPointXYPlane(7, pointInput1);
    }

    /**
     * Sets the window edges to ±height/2 around y = 0, whatever the window's current vertical
     * position.
     */
    public void setWindowHeight(float height) {

	//positive values
	if (height < 0) {
	    return;
	}

	getPoint(4, pointInput1);
	pointInput1.y = height * 0.5f;
	setPointXYPlane(4, pointInput1);

	getPoint(5, pointInput1);
	pointInput1.y = - (height * 0.5f);
	setPointXYPlane(5, pointInput1);
    }

    /**
     * Uses the argument as the new window centre x and keeps the current window width. When moving
     * right, vertex 7 is written first so that 6, the right limit for vertex 4, has already moved.
     * For example, a window from -0.1 to 0.1 moved to centre 0.3 would otherwise clamp the new
     * left edge of 0.2 to 0.1.
     */
    public void setWindowPositionWidth(float width) {

	getPoint(4, pointInput1);
	getPoint(7, pointInput2);

	//positive values
	float windowWidth = pointInput2.x - pointInput1.x;
	float oldLeft = pointInput1.x;

	pointInput1.x = width - (windowWidth * 0.5f);
	pointInput2.x = width + (windowWidth * 0.5f);

	if (pointInput1.x > oldLeft) {
	    setPointXYPlane(7, pointInput2);
	}
	setPointXYPlane(4, pointInput1);
	setPointXYPlane(7, pointInput2);
    }

    /**
     * Uses the argument as the new window centre y and keeps the current window height. When
     * moving down, vertex 5 is written first so that 6, the lower limit for vertex 4, has already
     * dropped.
     */
    public void setWindowPositionHeight(float width) {

	getPoint(4, pointInput1);
	getPoint(5, pointInput2);

	//positive values
	float windowHeight = pointInput1.y - pointInput2.y;
	float oldBottom = pointInput2.y;

	pointInput1.y = width + (windowHeight * 0.5f);
	pointInput2.y = width - (windowHeight * 0.5f);

	if (pointInput2.y < oldBottom) {
	    setPointXYPlane(5, pointInput2);
	}
	setPointXYPlane(4, pointInput1);
	setPointXYPlane(5, pointInput2);
    }

    /**
     * An out-of-range vertex number leaves point unchanged, without any error.
     */
    public void getPoint(int vertexNumber, Point3f point) {

	if (vertexNumber < 0 || vertexNumber >= 16) {
	    return;
	}

	geometry.getCoordinate(vertexNumber, point);
    }

    /**
     * Only an array of exactly 16 is filled; any other length does nothing.
     */
    public void getPoints(Point3f[] point) {

	if (point.length != 16) {
	    return;
	}
	geometry.getCoordinates(0, point);
    }

    /**
     * Writes all 16 points directly, with no clamping and no neighbour updates.
     */
    public void setPoints(Point3f[] point) {

	if (point.length != 16) {
	    return;
	}
	geometry.setCoordinates(0, point);
    }

    /**
     * Clamps point in place, so the caller's object changes. Example: vertex 9 maps to row 1, so
     * vertices {9, 8, 10} are edited; with perpendicularDepth, {1, 0, 2} are edited as well.
     */
    public void setPointXYPlane(int vertexNumber, Point3f point) {

	if (vertexNumber < 0 || vertexNumber >= 16) {
	    return;
	}
	checkPointXYPlaneRestrictions(vertexNumber, point);

	int originalVertexNumber = vertexNumber;

	//depth layers
	int depthLayerOffset = 0;
	if (vertexNumber > 7) {
	    depthLayerOffset = 8;
	    vertexNumber = vertexNumber - depthLayerOffset;
	}

	
	//faces
	for (int i = 0; i < 3; i++) {
	    perpendicular2DVertexNumArray[i] = perpendicular2DArray[vertexNumber][i] + depthLayerOffset;
	}

	//the vertex itself takes x and y, its neighbours share either x or y
	geometry.getCoordinate(perpendicular2DVertexNumArray[0], pointTemp1);
	pointTemp1.x = point.x;
	pointTemp1.y = point.y;
	geometry.setCoordinate(perpendicular2DVertexNumArray[0], pointTemp1);

	geometry.getCoordinate(perpendicular2DVertexNumArray[1], pointTemp1);
	pointTemp1.x = point.x;
	geometry.setCoordinate(perpendicular2DVertexNumArray[1], pointTemp1);

	geometry.getCoordinate(perpendicular2DVertexNumArray[2], pointTemp1);
	pointTemp1.y = point.y;
	geometry.setCoordinate(perpendicular2DVertexNumArray[2], pointTemp1);

	//apply the same change to the other depth layer if this is set
	if (perpendicularDepth) {

	    if (originalVertexNumber > 7) {
		depthLayerOffset = -8;
	    } else {
		depthLayerOffset = 8;
	    }

	    for (int i = 0; i < 3; i++) {
		perpendicular2DVertexNumArray[i] = perpendicular2DVertexNumArray[i] + depthLayerOffset;
	    }

	    geometry.getCoordinate(perpendicular2DVertexNumArray[0], pointTemp1);
	    pointTemp1.x = point.x;
	    pointTemp1.y = point.y;
	    geometry.setCoordinate(perpendicular2DVertexNumArray[0], pointTemp1);
	    
	    geometry.getCoordinate(perpendicular2DVertexNumArray[1], pointTemp1);
	    pointTemp1.x = point.x;
	    geometry.setCoordinate(perpendicular2DVertexNumArray[1], pointTemp1);
	    
	    geometry.getCoordinate(perpendicular2DVertexNumArray[2], pointTemp1);
	    pointTemp1.y = point.y;
	    geometry.setCoordinate(perpendicular2DVertexNumArray[2], pointTemp1);
	}
    }

    /**
     * Keeps each outer corner at or beyond the window corner in the same position. Keeps each
     * window corner between that outer corner and the opposite window corner. Example: vertex 0
     * requested at (-0.1, 0.1) with window corner 4 at (-0.25, 0.25) becomes (-0.25, 0.25).
     */
    private void checkPointXYPlaneRestrictions(int vertexNumber, Point3f point) {

	int depth0Offset = 0;
	int depth8Offset = 0;

	if (vertexNumber > 7) {
	    depth8Offset = 8;
	    depth0Offset = 8;
	    vertexNumber = vertexNumber - 8;
	}

	switch (vertexNumber) {

	case 0 :

	    geometry.getCoordinate(4 + depth8Offset, pointTemp1);

	    if (point.x > pointTemp1.x) {
		point.x = pointTemp1.x;
	    }
	    if (point.y < pointTemp1.y) {
		point.y = pointTemp1.y;
	    }
	    break;

	case 1 :

	    geometry.getCoordinate(5 + depth8Offset, pointTemp1);

	    if (point.x > pointTemp1.x) {
		point.x = pointTemp1.x;
	    }
	    if (point.y > pointTemp1.y) {
		point.y = pointTemp1.y;
	    }
	    break;

	case 2 :

	    geometry.getCoordinate(6 + depth8Offset, pointTemp1);

	    if (point.x < pointTemp1.x) {
		point.x = pointTemp1.x;
	    }
	    if (point.y > pointTemp1.y) {
		point.y = pointTemp1.y;
	    }
	    break;

	case 3 :

	    geometry.getCoordinate(7 + depth8Offset, pointTemp1);

	    if (point.x < pointTemp1.x) {
		point.x = pointTemp1.x;
	    }
	    if (point.y < pointTemp1.y) {
		point.y = pointTemp1.y;
	    }
	    break;

	case 4 :

	    geometry.getCoordinate(6 + depth8Offset, pointTemp1);
	    geometry.getCoordinate(0 + depth0Offset, pointTemp2);

	    if (point.x < pointTemp2.x) {
		point.x = pointTemp2.x;
	    }
	    if (point.x > pointTemp1.x) {
		point.x = pointTemp1.x;
	    }
	    
	    if (point.y < pointTemp1.y) {
		point.y = pointTemp1.y;
	    }
	    if (point.y > pointTemp2.y) {
		point.y = pointTemp2.y;
	    }
	    break;

	case 5 :

	    geometry.getCoordinate(7 + depth8Offset, pointTemp1);
	    geometry.getCoordinate(1 + depth0Offset, pointTemp2);

	    if (point.x < pointTemp2.x) {
		point.x = pointTemp2.x;
	    }
	    if (point.x > pointTemp1.x) {
		point.x = pointTemp1.x;
	    }
	    
	    if (point.y < pointTemp2.y) {
		point.y = pointTemp2.y;
	    }
	    if (point.y > pointTemp1.y) {
		point.y = pointTemp1.y;
	    }
	    break;

	case 6 :

	    geometry.getCoordinate(4 + depth8Offset, pointTemp1);
	    geometry.getCoordinate(2 + depth0Offset, pointTemp2);

	    if (point.x < pointTemp1.x) {
		point.x = pointTemp1.x;
	    }
	    if (point.x > pointTemp2.x) {
		point.x = pointTemp2.x;
	    }
	    
	    if (point.y < pointTemp2.y) {
		point.y = pointTemp2.y;
	    }
	    if (point.y > pointTemp1.y) {
		point.y = pointTemp1.y;
	    }
	    break;

	case 7 :

	    geometry.getCoordinate(5 + depth8Offset, pointTemp1);
	    geometry.getCoordinate(3 + depth0Offset, pointTemp2);

	    if (point.x < pointTemp1.x) {
		point.x = pointTemp1.x;
	    }
	    if (point.x > pointTemp2.x) {
		point.x = pointTemp2.x;
	    }
	    
	    if (point.y < pointTemp1.y) {
		point.y = pointTemp1.y;
	    }
	    if (point.y > pointTemp2.y) {
		point.y = pointTemp2.y;
	    }
	    break;
	}
    }

    /**
     * Writes a VRML 2.0 IndexedFaceSet from the current coordinates and the fixed quad indices.
     * solid FALSE makes both sides of each face render.
     */
    public String getVRML() {

	StringBuffer buffer = new StringBuffer();

	buffer.append("#VRML V2.0 utf8\n");
	buffer.append("Shape {\n");
	buffer.append("appearance Appearance {\n");
	buffer.append("material Material {\n");
	buffer.append("}\n");
	buffer.append("}\n");
	buffer.append("geometry IndexedFaceSet {\n");
	buffer.append("solid FALSE\n");
	buffer.append("coord Coordinate {\n");
	buffer.append("point [\n");

	for (int i = 0; i < verticesNum; i++) {
	    geometry.getCoordinate(i, pointTemp1);
	    buffer.append(pointTemp1.x);
	    buffer.append(" ");
	    buffer.append(pointTemp1.y);
	    buffer.append(" ");
	    buffer.append(pointTemp1.z);
	    buffer.append(",");
	    buffer.append("\n");
	}

	//clear last ","
	buffer.delete(buffer.length() - 2, buffer.length() - 1);

	buffer.append("]\n");
	buffer.append("}\n");
	buffer.append("coordIndex [\n");

	for (int i = 0; i < verticesNum; i++) {

	    for (int j = 0; j < 4; j++) {
		buffer.append(indices[(i * 4) + j]);
		buffer.append(", ");
	    }
	    buffer.append("-1,");
	    buffer.append("\n");
        }
  
	//clear last ", -1,"
	buffer.delete(buffer.length() - 6, buffer.length() - 1);

        // The earlier delete removes the last face's ", -1," and keeps the newline, so the index
        // list ends on that face's fourth index.
        buffer.append("]\n");
	buffer.append("}\n");
	buffer.append("}\n");

	return buffer.toString();
    }

    /**
     * Returns the live shape itself, so later setter calls change what is displayed.
     */
    public Shape3D getShape() {
	return shape;
    }
}
