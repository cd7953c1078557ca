/*
 * Walks Java 3D scene graphs to gather shapes and vertex positions. getGeometryArrays recurses
 * through groups, TransformGroups and shared groups, pairing each GeometryArray with its
 * accumulated world transform. getCoords then reads and transforms each array's points. getShapes
 * walks the tree in the same way but collects Shape3D nodes, and can honour pickability, Switch
 * state and rendering visibility.
 */
package no.zenriro.hvrc.utils.intersection.j3d;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedLineStripArray;
import org.jogamp.java3d.IndexedPointArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.SharedGroup;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.Point3f;

public class UtilJ3D {
			
	public static List<Point3f> getCoords(Node child) {
		if (child == null) {
			return null;
		}
		
		// Keyed by geometry, so an array reached through several paths keeps only the last
		// transform stored for it.
		Hashtable<GeometryArray, Transform3D> geometryHashTable = new Hashtable<>();
		
		getGeometryArrays(child, new Transform3D(), geometryHashTable);
		
		// Hashtable enumeration order is not defined, so the order of points from different arrays
		// is not fixed.
		Enumeration<GeometryArray> geometryArrays = geometryHashTable.keys();

		List<Point3f> list = new ArrayList<>();
		
		while (geometryArrays.hasMoreElements()) {
			GeometryArray geometry = geometryArrays.nextElement();
			Transform3D transform3D = geometryHashTable.get(geometry);
			Point3f[] tris;
			if (geometry instanceof LineArray || geometry instanceof PointArray || 
                geometry instanceof LineStripArray || geometry instanceof IndexedLineArray || 
                geometry instanceof IndexedPointArray	|| geometry instanceof IndexedLineStripArray) {
                // getCoordinates copies into existing objects, so each slot is allocated first.
                tris = new Point3f[geometry.getVertexCount()];
                
                for (int i=0; i<tris.length; i++) {
                	tris[i] = new Point3f();
                }
                geometry.getCoordinates(0, tris);
            }
            else {
                GeometryInfo gi = new GeometryInfo(geometry);
                tris = gi.getCoordinates();
            }
			if (tris != null) {
	            for (Point3f point3f : tris) {
					// Transforms in place, so each point is in world space before it is added.
					transform3D.transform(point3f);
					list.add(point3f);
				}
			}
            
		}
		
		return list;
	}
	
	public static List<Point3f> toPointList(float[] in) {
		List<Point3f> out = new ArrayList<>();
		// Reads the array as x, y, z triples: {1,2,3,4,5,6} gives (1,2,3) and (4,5,6). The length
		// must be a multiple of three, or the last read runs past the end.
		for (int i = 0; i < in.length; i+=3) {
			out.add(new Point3f(in[i], in[i+1], in[i+2]));
		}
		return out;
	}
	
	public static void getShapes(Node node, Set<Shape3D> out, boolean ignorePickable, boolean ignoreVisibility) {
		
		if (node == null) {
			return;
		}
		else if (!ignorePickable && !node.getPickable()) {
			return;
		}
		
		if (node instanceof Group) {
			Group group = (Group)node;
			for (int i = 0; i < group.numChildren(); i++) {
				if (!ignoreVisibility && group instanceof Switch) {
					// With visibility considered, a Switch set to CHILD_NONE hides all children;
					// any other setting visits every child, not just the selected one.
					if (((Switch)group).getWhichChild() != Switch.CHILD_NONE) {
						getShapes(group.getChild(i), out, ignorePickable, ignoreVisibility);
					}
				}
				else {
					getShapes(group.getChild(i), out, ignorePickable, ignoreVisibility);
				}
			}
		}
		else if (node instanceof Shape3D) {
			if (!ignoreVisibility) {
				Appearance appearance = ((Shape3D)node).getAppearance();
				// A shape counts as visible when it has no appearance, no rendering attributes, or
				// attributes marked visible.
				if (appearance == null || appearance.getRenderingAttributes() == null || appearance.getRenderingAttributes().getVisible()) {
					out.add((Shape3D)node);
				}
			}
			else {
				out.add((Shape3D)node);
			}
		}
		else if (node instanceof Link) {
			Link l = (Link) node;
			SharedGroup sg = l.getSharedGroup();
			getShapes(sg, out, ignorePickable, ignoreVisibility);
		}
	}

	
	private static void getGeometryArrays(Node node, Transform3D parentAbsolutTransform3D, Hashtable<GeometryArray, Transform3D> geometries) {
		if (node == null) {
			return;
		}
		if (node instanceof Group) {
            Group g = (Group) node;
            // Starts as a copy of the parent transform, so a plain group passes it down unchanged.
            Transform3D newAbsolutTransform3D = new Transform3D(parentAbsolutTransform3D);
            if (g instanceof TransformGroup) {
            	TransformGroup tg = (TransformGroup) g;
            	tg.getTransform(newAbsolutTransform3D);
            	// Composes the transforms as parent times local, so a child's points are placed by
            	// the local transform first and the parent's after.
            	newAbsolutTransform3D.mul(parentAbsolutTransform3D, newAbsolutTransform3D); 
            }
            for (int i=0; i<g.numChildren(); i++) {
                getGeometryArrays(g.getChild(i), newAbsolutTransform3D, geometries);
            }
        }
        else if (node instanceof Shape3D) {
            Shape3D s = (Shape3D) node;
            for (Iterator<?> it = s.getAllGeometries(); it.hasNext(); ) {
                Object next = it.next();
                if (next instanceof GeometryArray) {
                    if (geometries != null) {
                        geometries.put((GeometryArray) next, parentAbsolutTransform3D);
                    }
                }
            }
        }
        else if (node instanceof Link) {
        	Link l = (Link) node;
        	SharedGroup sg = l.getSharedGroup();
        	// The shared group's content takes the transform in effect at the Link.
        	getGeometryArrays(sg, parentAbsolutTransform3D, geometries);
        }
	}
}
