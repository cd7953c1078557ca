/*
 * Computes an axis-aligned bounding box from a Java 3D subtree's actual vertex data. A recursive
 * walk multiplies TransformGroup transforms on the way down and collects one BBox per qualifying
 * Shape3D; the public method then merges these boxes. Nodes are skipped if they are in the
 * exclusion list or carry EXCLUDE_FROM_BOUNDS as user data, either directly or inside a user-data
 * list. Switches contribute only their shown children, and Links follow their shared group. For
 * each shape, coordinates are read according to geometry type and by-reference layout,
 * transformed, and reduced to a minimum and maximum.
 */
package no.zenriro.hvrc.utils.j3d.boundingbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.extract.Extractor;
import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedLineStripArray;
import org.jogamp.java3d.IndexedPointArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;

public class BoundingBoxHelper {
	
	/**
	 * Marker compared against node user data; a node carrying it is left out together with its
	 * whole subtree.
	 */
	public static final int EXCLUDE_FROM_BOUNDS	= 54321;
	
	/**
	 * Returns the bounding box of a Node or SceneGraph. Calculates it from 
	 * the geometry, and disregards all Switch nodes that have a value of 
	 * Switch.CHILD_NONE. 
	 */
	public static BBox getBoundingBox(Node node) {
		return getBoundingBox(node, null);
	}

	public static BBox getBoundingBox(Node node, List exclusions) {
		return getBoundingBox(node, exclusions, false);
	}
		
	/**
	 * When ignoreVisible is true, shapes whose RenderingAttributes are invisible still count.
	 * Returns null when no shape yields any points.
	 */
	public static BBox getBoundingBox(Node node, List exclusions, boolean ignoreVisible) {
		ArrayList<BBox> bbs = new ArrayList<BBox>();
		getBoundingBoxes(node, bbs, new Transform3D(), exclusions, ignoreVisible);
		BBox bounds = null;
		for (BBox b : bbs) {
			if (b != null) {
				// The first box becomes the accumulator and is combined in place; each box is
				// created fresh per shape, so no caller's object changes.
				if (bounds == null) bounds = b;
				else bounds.combine(b);
			}
		}
		return bounds;
	}
		
	/**
	 * Recursive method to find all bounding boxes of a SceneGraph.
	 */
	private static void getBoundingBoxes(Node node, ArrayList<BBox> bbs, 
			Transform3D transform, List exclusions, boolean ignoreVisible) {
		// Terminate if Node in exclusion list
		if (exclusions != null && exclusions.contains(node))
			return;
		// equals autoboxes the marker to an Integer, so the same number stored as a Long or
		// another type does not match.
		if (node.getUserData() instanceof Integer && node.getUserData().equals(EXCLUDE_FROM_BOUNDS)) {
			return;
		}
		if (node.getUserData() instanceof java.util.List 
				&& ((java.util.List)node.getUserData()).contains(EXCLUDE_FROM_BOUNDS)) {
			return;
		}
		
		// CHILD_NONE, CHILD_MASK and a single index are handled here. A Switch showing all
		// children falls through to the Group branch, which visits every child.
		if (node instanceof Switch && ((Switch)node).getWhichChild() != Switch.CHILD_ALL) {
			Switch sw = (Switch)node;
			if (sw.getWhichChild() == Switch.CHILD_NONE)
				return;
			else if (sw.getWhichChild() != Switch.CHILD_MASK) {
				// An index past the last child shows nothing.
				if (sw.getWhichChild() < sw.numChildren())
					getBoundingBoxes(sw.getChild(sw.getWhichChild()), bbs, transform, exclusions, ignoreVisible);
			}
			else {
				BitSet mask = sw.getChildMask();
				// The mask length is the highest set bit plus one, so the loop stops after the
				// last shown child.
				for (int i = 0; i < mask.length(); i++) {
					if (mask.get(i)) {
						getBoundingBoxes(sw.getChild(i), bbs, transform, exclusions, ignoreVisible);
					}
				}
			}
		}
		else if (node instanceof Group) {
			// A copy is made so that a TransformGroup's transform applies only to its own
			// children, not to its siblings.
			Transform3D newTrans = new Transform3D(transform);
			if (node instanceof TransformGroup) {
				Transform3D localTrans = new Transform3D();
				((TransformGroup)node).getTransform(localTrans);
				// The result is parent times local, so a point is mapped by the local transform
				// first. For example, with a local scale of 3 and a parent shift of +2 in x,
				// (1,0,0) becomes (3,0,0) and then (5,0,0).
				newTrans.mul(localTrans);
			}
			Group group = (Group)node;
			for (int i = 0; i < group.numChildren(); i++) {
				getBoundingBoxes(group.getChild(i), bbs, newTrans, exclusions, ignoreVisible);
			}
		}
		else if (node instanceof Shape3D) {
			Shape3D shape = (Shape3D)node;
			// A shape with no appearance or no RenderingAttributes counts as visible.
			if (shape.getAppearance() != null && shape.getAppearance().getRenderingAttributes() != null) {
				if (shape.getAppearance().getRenderingAttributes().getVisible() || ignoreVisible) {
					BBox bb2 = getBoundingBox(shape, transform);
					bbs.add(bb2);
				}
			} else {
				BBox bb2 = getBoundingBox(shape, transform);
				bbs.add(bb2);
			}
		}
		else if (node instanceof Link) {
			Group group = ((Link)node).getSharedGroup();
			// The shared group is placed with the Link's accumulated transform.
			getBoundingBoxes(group, bbs, transform, exclusions, ignoreVisible);
		}
	}
		
	/**
	 * Returns the bounding box of all geometries of a shape, transformed
	 * by the given transform.
	 */
	@SuppressWarnings("unchecked")
	private static BBox getBoundingBox(Shape3D shape, Transform3D transform) {
		if (shape == null) return null;
		BBox bounds = null;

		Iterator geoms = shape.getAllGeometries();
		// The infinite start values let the first point set both the minimum and the maximum.
		double x1 = Double.POSITIVE_INFINITY;
		double y1 = Double.POSITIVE_INFINITY;
		double z1 = Double.POSITIVE_INFINITY;
		double x2 = Double.NEGATIVE_INFINITY;
		double y2 = Double.NEGATIVE_INFINITY;
		double z2 = Double.NEGATIVE_INFINITY;
		int count = 0;
		while (geoms.hasNext()) {
			Geometry g = (Geometry)geoms.next();
			if (g != null && g instanceof GeometryArray) {
				GeometryArray ga = (GeometryArray)g;

				Point3f [] localPoints = null;

				// Collects the points according to the geometry type.
				if (ga instanceof LineArray 	|| ga instanceof PointArray || 
						ga instanceof LineStripArray ) {
					// By-reference data may be interleaved or held as floats, doubles or points;
					// all are narrowed to floats.
					if ((ga.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE) {
						float[] coordsFloat = getCoordRefFloats(ga);
						// Implies that there's only points.
						localPoints = new Point3f[coordsFloat.length/3];
						for (int i0 = 0, i = 0; i0 < coordsFloat.length; i0 += 3, i++) {
							localPoints[i] = new Point3f(coordsFloat[i0], coordsFloat[i0 + 1], coordsFloat[i0 + 2]);
						}
					} else {
						// Implies that there's only points.
						localPoints = new Point3f[ga.getVertexCount()];
						for (int i = 0; i < localPoints.length; i++) {
							localPoints[i] = new Point3f();
						}
						// getCoordinates fills the preallocated points in place, which is why each
						// slot was created first.
						ga.getCoordinates(0, localPoints);
					}
					
				} else if (ga instanceof IndexedLineArray 	|| ga instanceof IndexedPointArray
						|| ga instanceof IndexedLineStripArray) {
					Point3f [] coords = null;
					if ((ga.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE) {
						float[] coordsFloat = getCoordRefFloats(ga);
						// Implies that there's only points.
						coords = new Point3f[coordsFloat.length/3];
						for (int i0 = 0, i = 0; i0 < coordsFloat.length; i0 += 3, i++) {
							coords[i] = new Point3f(coordsFloat[i0], coordsFloat[i0 + 1], coordsFloat[i0 + 2]);
						}
					} else {
						coords = new Point3f[ga.getVertexCount()];
						for (int i = 0; i < coords.length; i++) {
							coords[i] = new Point3f();
						}
						ga.getCoordinates(0, coords);
					}

					// Copy each indexed point once.
					int [] indices = null;
					// Indices may be held by reference or copied out; either way the whole index
					// array is read.
					if ((ga.getVertexFormat() & GeometryArray.BY_REFERENCE_INDICES) == GeometryArray.BY_REFERENCE_INDICES) {
						indices = ((IndexedGeometryArray)ga).getCoordIndicesRef();
					} else {
						indices = new int [ ((IndexedGeometryArray)ga).getIndexCount()];
						((IndexedGeometryArray)ga).getCoordinateIndices(0, indices);
					}
					List<Point3f> points = new ArrayList<Point3f>();
					// Nulling each slot after use adds every vertex only once, however often it is
					// indexed, so transform() never shifts the same Point3f twice. Vertices that
					// no index uses are never added.
					for(int i: indices) {
						if (coords[i] != null) {
							points.add(coords[i]);
							coords[i] = null;
						}
					}
					localPoints = points.toArray(new Point3f[points.size()]);

				} else {
					// All other geometry types, including triangles and quads, are read through
					// GeometryInfo.
					GeometryInfo gi = new GeometryInfo(ga);
					gi.compact();
					localPoints = gi.getCoordinates();
				}

				if (localPoints != null) {
					// count tracks geometries that produced a point array; it decides whether any
					// box is built.
					count++;
					for (Point3f p: localPoints) {
						// The transform changes p in place, which is harmless because every point
						// here is a local copy.
						if (transform != null)
							transform.transform(p);
						if (p.x < x1) x1 = p.x;
						if (p.y < y1) y1 = p.y;
						if (p.z < z1) z1 = p.z;
						if (p.x > x2) x2 = p.x;
						if (p.y > y2) y2 = p.y;
						if (p.z > z2) z2 = p.z;					
					}
				}
			}
		}

		// A shape with no usable geometry returns null, and the caller skips it.
		if (count > 0) {
			Point3d min = new Point3d(x1, y1, z1);
			Point3d max = new Point3d(x2, y2, z2);
			bounds = new BBox(min, max);
		}
		return bounds;
	}	

	private static float[] getCoordRefFloats(GeometryArray ga) {
		// The interleaved layout is checked first; otherwise floats, doubles narrowed to floats,
		// Point3f and then Point3d are tried in that order, and null is returned when none is set.
		if ((ga.getVertexFormat() & GeometryArray.INTERLEAVED) != 0)
			return getInterleavedCoords(ga);
		if (ga.getCoordRefFloat() != null)
			return ga.getCoordRefFloat();
		if (ga.getCoordRefDouble() != null)
			return ArrayUtils.toFloats(ga.getCoordRefDouble());
		Point3f[] pf = ga.getCoordRef3f();
		if (pf != null) return Vec3.toPackedFloats(Arrays.asList(pf));
		Point3d[] pd = ga.getCoordRef3d();
		return pd == null ? null : Vec3.tuple3dToPackedFloats(Arrays.asList(pd));
	}

	private static float[] getInterleavedCoords(GeometryArray ga) {
		// The stride is the number of floats per vertex, which depends on the vertex format and
		// the number of texture coordinate sets.
		int stride = Extractor.calculateWordsPerVertex(ga.getVertexFormat(), ga.getTexCoordSetCount());
		// For example, with a stride of 6, a 60-float array yields 10 coordinates taken from
		// offsets 3 to 5 of each vertex.
		float[] data = ga.getInterleavedVertices();
		// The coordinate is the last three floats of each vertex.
		return ArrayUtils.unpack(data, stride - 3, 3, stride, data.length / stride);
	}
}
