/*
 * Builds projected shadows for every Shape3D in a model. Shadow3D flattens each shape's geometry
 * along a fixed light direction onto the plane y=0. The result is placed at the first surface
 * found below the shape's world position by a downward pick ray that skips the model itself.
 * addShadowTo refreshes the pick tool before placing any shadow, since pickShadowLocation casts
 * its rays with it. All shadows hang under one branch group attached to the given parent, so
 * removeShadows clears them together.
 */
package no.zenriro.hvrc.create.util.viewer.shadows;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.GeometryStripArray;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.TriangleFanArray;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.java3d.utils.pickfast.PickTool;
import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class ComplexShadow implements Shadow
{
	// contains all the actual shadows
	private final BranchGroup branchGroup;
	/**
	 * Kept between calls and rebuilt only when a different pick root is given.
	 */
	private PickTool pickTool;
	/**
	 * Points straight down, so picks find the surface beneath the shape.
	 */
	private final Vector3d shadowPickDirection = new Vector3d(0, -1, 0);
	/**
	 * The projection reads only the x and z components; y is never used.
	 */
	private final Vector3f LIGHT_DIR = new Vector3f(-0.8f, -0.8f, -0.8f);
	
	public ComplexShadow(BranchGroup parent)
	{
		branchGroup = SGUtils.createBranchGroup();
		// Both capabilities let shadows be added and removed after the group is attached to the
		// parent.
		branchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		branchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		parent.addChild(branchGroup);
	}

	public void addShadowTo(BranchGroup model, BranchGroup root)
	{
		// Must run before addShadow, which casts its rays with pickTool.
		updatePickTool(root);
		// create shadow for each shape in model
		Shape3D[] nodesByType = SGUtils.getNodesByType(model, Shape3D.class);
		for (Shape3D shape : nodesByType)
		{
			// The model group is passed on so that picking can ignore hits on the model's own
			// shapes.
			addShadow(shape, model);
		}  
	}
	
	// set root as pickable
	private void updatePickTool(BranchGroup root)
	{
		// A tool is made on the first call and whenever root differs by identity from the tool's
		// current group.
		if (!(pickTool != null && pickTool.getBranchGroup() == root)) {
			pickTool = new PickTool(root);
			pickTool.setMode(PickInfo.PICK_GEOMETRY);
			pickTool.setFlags(PickInfo.NODE | PickInfo.LOCAL_TO_VWORLD
					| PickInfo.CLOSEST_INTERSECTION_POINT | PickInfo.ALL_GEOM_INFO);
		}
	}
	
	private void addShadow(Shape3D shape, BranchGroup model)
	{
		// Projects in the shape's local coordinates; the translation set below then moves the
		// flattened outline to the picked surface.
		Shadow3D shadow3d = new Shadow3D((GeometryArray)shape.getGeometry(), LIGHT_DIR, new Color4f(0.2f, 0.2f, 0.2f, 1.0f), 0.0f); // y=0
		
		// Only the translation of the world transform is used, so the shape's rotation and scale
		// do not affect where the shadow goes.
		Vec3 translation = SGUtils.getWorldTransform(shape).getTranslation();
		Point3d position = new Point3d(translation.x, translation.y, translation.z);
		Transform3D transform = new Transform3D();
		Vec3 location = pickShadowLocation(position, model); // optimize: calculate closest intersection manually!
		location.y += 0.01; // allow shadow to be seen above intersection
		transform.setTranslation(location);
		TransformGroup transformGroup = new TransformGroup(transform);
		transformGroup.addChild(shadow3d);
		
		// Each shadow gets its own branch group, which is added as a child of the live group.
		BranchGroup shadowGroup = SGUtils.createBranchGroup();
		shadowGroup.addChild(transformGroup);
		branchGroup.addChild(shadowGroup);
	}
	
	/**
	 * Returns the world position of the nearest hit below the source that is not in the model, or
	 * the source point itself when nothing else is hit; for example, a source at (2, 5, 3) above a
	 * floor at y=0 gives (2, 0, 3).
	 */
	private Vec3 pickShadowLocation(Point3d sourcePoint, BranchGroup model)
	{
		Vec3 location = new Vec3(sourcePoint);
		Point3d copy = new Point3d(sourcePoint.x, sourcePoint.y, sourcePoint.z);
		pickTool.setShapeRay(copy, shadowPickDirection);
		PickInfo[] pickInfos = pickTool.pickAllSorted();
		// A null result is treated as no hits.
		for (PickInfo pickInfo : pickInfos == null ? new PickInfo[0] : pickInfos)
		{
			// Hits come sorted by distance, so the first one outside the model is the nearest
			// surface below it.
			if (!SGUtils.isDescendant(model, pickInfo.getNode()))
			{
				location.set(pickInfo.getClosestIntersectionPoint());
				// The intersection point is in the hit node's local coordinates; this converts it
				// to world coordinates.
				pickInfo.getLocalToVWorld().transform(location);
				break;
			}
		}
		return location;
	}

	public void removeShadows()
	{
		branchGroup.removeAllChildren();
	}
	
	/**
	 * Copies the source's primitive type and strip layout into a new array with a coordinate and
	 * an RGBA color per vertex, then moves each vertex onto the plane.
	 */
	public static class Shadow3D extends Shape3D {
		private static final int VertexFormat = GeometryArray.COORDINATES | GeometryArray.COLOR_4;

		public Shadow3D(GeometryArray geometry, Vector3f lightDir, Color4f color, float planeY) {
			Geometry g = null; // GeometryArray subclass to create

			int vertexCount = geometry.getVertexCount();
			if (geometry instanceof TriangleArray) {
				g = new TriangleArray(vertexCount, VertexFormat);
			} else if (geometry instanceof QuadArray) {
				g = new QuadArray(vertexCount, VertexFormat);
			} else if (geometry instanceof GeometryStripArray) {
				// Strip counts are copied so that the projected strips split the vertices the same
				// way as the source.
				int[] stripVertexCounts = new int[((GeometryStripArray)geometry).getNumStrips()];
				((GeometryStripArray)geometry).getStripVertexCounts(stripVertexCounts);
				if (geometry instanceof LineStripArray) {
					g = new LineStripArray(vertexCount, VertexFormat, stripVertexCounts);
				} else if (geometry instanceof TriangleFanArray) {
					g = new TriangleFanArray(vertexCount, VertexFormat, stripVertexCounts);
				} else if (geometry instanceof TriangleStripArray) {
					g = new TriangleStripArray(vertexCount, VertexFormat, stripVertexCounts);
				}
			} else {
				// Other geometry types are only reported; g stays null and the shape is left
				// without geometry.
				System.err.println("" + geometry.getClass());
			}

			if (g != null) {
				Point3f source = new Point3f();
				Point3f dest = new Point3f();
				// set coordinates of each vertex by projecting source vertex 
				// from model onto plane along light direction
				for (int i = 0; i < vertexCount; i++) {
					geometry.getCoordinate(i, source);
					// Each vertex slides by its height above the plane times the light's x and z;
					// for example, (1, 2, 1) with planeY 0 and the light at (-0.8, -0.8, -0.8)
					// lands at (-0.6, 0.0001, -0.6).
					dest.set(source.x + (source.y - planeY) * lightDir.x, 
							planeY + 0.0001f,
							source.z + (source.y - planeY) * lightDir.z);
					((GeometryArray)g).setCoordinate(i, dest);
					((GeometryArray)g).setColor(i, color);
				}
				setGeometry(g);
			}
		}
	}
}
