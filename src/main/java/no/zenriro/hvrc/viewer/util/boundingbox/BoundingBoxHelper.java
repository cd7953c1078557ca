/*
 * Computes an axis-aligned bounding box for a Java 3D subgraph from the vertex positions of its
 * visible shapes. The public overloads start a recursive walk that carries the accumulated
 * transform down through groups, honours Switch selections, follows Links into shared groups and
 * skips excluded subtrees. Each visible Shape3D yields one box built from its geometries, with
 * getCoordRef supplying vertices stored by reference, and the boxes are then merged. The result is
 * null when nothing contributes.
 */
package no.zenriro.hvrc.viewer.util.boundingbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.extract.Extractor;
import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.Bounds;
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

  public BoundingBoxHelper() {  	
  }
  /*
    Get the bounding volume of a BranchGroup or TransformGroup
  */  
  public static BoundingBox getBoundingBox(Node node) {
      return getBoundingBox(node, null);
  }
  
  
  /**
   * Starting from an identity transform expresses the box in the frame of the given node's parent:
   * a TransformGroup's own transform is applied, while anything above it is not. Excluded nodes
   * are matched with List.contains.
   */
  public static BoundingBox getBoundingBox(Node node, List exclusions) {
      BoundingBox boundingBox = null;
      // Holds one entry per visible shape; an entry is null when its shape yielded no coordinates.
      Vector boxes = new Vector();
      getBoundingBoxes(node,boxes, new Transform3D(), exclusions);
      // Add bounding boxes together..
	  for(int i = 0; i < boxes.size(); i ++) {
			if(boxes.get(i) != null) {
				// The first real box is copied so that combine grows a separate object; with no
				// real boxes the method returns null.
				if (boundingBox == null)
					 boundingBox = new BoundingBox((Bounds)boxes.get(i));
				else
					boundingBox.combine((Bounds)boxes.get(i));
	        }
      }
      return boundingBox;
  }
  

  
  private static void getBoundingBoxes(Node node, Vector boundingBoxes, Transform3D parentTrans2w, List exclusions) {
	// Checked before the node type, so excluding a group hides everything beneath it.
	if(exclusions != null && exclusions.contains(node))
		 return;	  
    // Only CHILD_NONE and CHILD_MASK are handled here; CHILD_ALL and a single child index fall
    // through to the Group branch.
    if (node instanceof Switch &&          	
        (((Switch)node).getWhichChild() == Switch.CHILD_NONE || ((Switch)node).getWhichChild() == Switch.CHILD_MASK)) {
      // Return if CHILD_NONE   
      if (((Switch)node).getWhichChild() == Switch.CHILD_NONE)  {
        return;
      } else if(((Switch)node).getWhichChild() == Switch.CHILD_MASK) {
      	Switch swGroup = (Switch)node;
      	
      	BitSet bs = swGroup.getChildMask();      	
		// BitSet.length() is one past the highest set bit, so every selected child is visited; a
		// Switch adds no transform, so the parent's transform is passed on unchanged.
		for(int i = 0; i < bs.length(); i++) {			
			if(bs.get(i)) {				
				getBoundingBoxes(((Switch)node).getChild(i), boundingBoxes, parentTrans2w, exclusions);
			}
		}
      }      
    } else if (node instanceof Group) {
      Group group = (Group)node;
      // Copied so that a TransformGroup's transform reaches only its own subtree and not its
      // siblings.
      Transform3D trans2w = new Transform3D(parentTrans2w);
      if (node instanceof TransformGroup) {
        Transform3D trans = new Transform3D();
        ((TransformGroup)node).getTransform(trans);
        // Right-multiplying composes parent then local, so a child's vertices are moved first by
        // this group's transform and then by its ancestors'.
        trans2w.mul(trans);
      }
      // CHILD_ALL is negative, so the test below lets every child through.
      for (int i=0; i<group.numChildren(); i++) {
        // A Switch that selects a single child index only shows that child.
        if (node instanceof Switch && ((Switch)node).getWhichChild() >= 0 && ((Switch)node).getWhichChild() != i)
          continue;
        getBoundingBoxes(group.getChild(i), boundingBoxes, trans2w, exclusions);
      }
    } else if (node instanceof Shape3D) {
      Shape3D shape3d = (Shape3D)node;
	  // A shape without an Appearance or RenderingAttributes counts as visible; one marked
	  // invisible contributes no box.
	  boolean visible = true;
	  if(shape3d.getAppearance() != null && shape3d.getAppearance().getRenderingAttributes() != null) {
		visible = shape3d.getAppearance().getRenderingAttributes().getVisible();
	  }
	  if(visible)
		boundingBoxes.addElement(getBoundingBox(shape3d, parentTrans2w));
    } else if (node instanceof Link) {
      // The shared group is walked with the Link's current transform; other leaf nodes, such as
      // lights, add nothing.
      getBoundingBoxes(((Link) node).getSharedGroup(), boundingBoxes, parentTrans2w, exclusions);
    }    
  }
  
/**
 * get the bounding box of a shape3d node 
 */
private static BoundingBox getBoundingBox(Shape3D shape, Transform3D trans2w) {
	if (shape == null) return null;
	BoundingBox boundingBox = null;
	
	Iterator iter = shape.getAllGeometries();
	// Infinite seeds make the first transformed vertex replace every bound.
	double x_min = Double.POSITIVE_INFINITY;
	double y_min = Double.POSITIVE_INFINITY;
	double z_min = Double.POSITIVE_INFINITY;
	double x_max = Double.NEGATIVE_INFINITY;
	double y_max = Double.NEGATIVE_INFINITY;
	double z_max = Double.NEGATIVE_INFINITY;
	// Counts geometries that produced a coordinate array; while it stays zero, the shape yields
	// null instead of a box built from the infinite seeds.
	int number = 0;
	
	while(iter.hasNext())
	{
	  Geometry geom = (Geometry)iter.next();
	  if (geom == null)
		 continue;
	  if (geom instanceof GeometryArray) {
		GeometryArray geom_array = (GeometryArray)geom;
		Point3f coordinates[]=null;
		 
		if((geom_array instanceof LineArray) || 
					     (geom_array instanceof PointArray) ||  
					     (geom_array instanceof LineStripArray)) {
			  if ((geom_array.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE) {
				 float[] coordRefFloat = getCoordRef(geom_array);
				  // Each x, y, z triple becomes a new point, so transforming it later leaves the
				  // scene data untouched.
				  coordinates = new Point3f[coordRefFloat.length/3];
				  int count=0;
				  for(int i=0;i<coordRefFloat.length; i+=3){ 
					 coordinates[count] = new Point3f(coordRefFloat[i], coordRefFloat[i+1], coordRefFloat[i+2]);
					 count++;
				 }              
		   }
			else {
				  // getCoordinates fills existing point objects, so the array is populated with
				  // empty points before the copy.
				  coordinates = new Point3f[geom_array.getVertexCount()];
					  for(int i=0; i<coordinates.length; i++)
						  coordinates[i] = new Point3f();
					geom_array.getCoordinates(0, coordinates);
			  }
		}
		else if((geom_array instanceof IndexedLineArray) ||
					     (geom_array instanceof IndexedPointArray) ||
					     (geom_array instanceof IndexedLineStripArray)) {
			// Indexed point and line arrays load their vertices the same two ways, then keep only
			// those the index list uses.
			float[] coordRefFloat=null;
			Point3f[] ptCoordinates=null;
			if ((geom_array.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE) {
			  coordRefFloat = getCoordRef(geom_array);
			  ptCoordinates = new Point3f[coordRefFloat.length/3];
			  int count=0;
			  for(int i=0;i<coordRefFloat.length; i+=3){ 
				ptCoordinates[count] = new Point3f(coordRefFloat[i], coordRefFloat[i+1], coordRefFloat[i+2]);
				count++;
			  }              
					
			}
			else {
			  ptCoordinates = new Point3f[geom_array.getVertexCount()];
			  for(int i=0; i<ptCoordinates.length; i++)
				  ptCoordinates[i] = new Point3f();
			  geom_array.getCoordinates(0, ptCoordinates);
			}
			
			// get indices (by reference when the indices are stored by reference)
			int[] indices=null;
			
			// Indices held by reference are read directly from the geometry; otherwise they are
			// copied into a new array sized by the index count.
			if ((geom_array.getVertexFormat() & GeometryArray.BY_REFERENCE_INDICES) == GeometryArray.BY_REFERENCE_INDICES) {
				indices = ((IndexedGeometryArray)geom_array).getCoordIndicesRef();
			}
			else {
				IndexedGeometryArray idxGeom=(IndexedGeometryArray)geom_array;
				indices = new int[idxGeom.getIndexCount()];
				idxGeom.getCoordinateIndices(0, indices);
			}
			// generate data from indices
			ArrayList tempArray = new ArrayList();
			// Nulling a slot after its first use adds each referenced vertex once and leaves
			// unreferenced ones out; for indices {0, 1, 1, 2} over four vertices, three points are
			// kept and vertex 3 is ignored.
			for(int i=0;i<indices.length; i++) {
			  if(ptCoordinates[indices[i]] != null) {
				tempArray.add(ptCoordinates[indices[i]]);
				ptCoordinates[indices[i]]=null;
			  }
			}
			coordinates = (Point3f[])tempArray.toArray(new Point3f[tempArray.size()]);            
		}
		
		else {
			// Every other array type, such as triangle or quad arrays, is read through a temporary
			// GeometryInfo, which is compacted before its coordinates are taken.
			GeometryInfo geometryInfo = new GeometryInfo(geom_array);
			
			Object vertices=null;
			   
			geometryInfo.compact();
			
			coordinates = geometryInfo.getCoordinates();
	   }
		
		if (coordinates==null) continue;
		
		number++;

	 /**
		* calculate boundingbox by the coordinates extracted from this geometry
			*/
		for(int j = 0; j < coordinates.length;j ++) {
		   // Transforming in place is harmless because the points belong to this method or to the
		   // temporary GeometryInfo. For example, vertices (0,0,0) and (2,1,0) under a translation
		   // of (1,0,0) give a box from (1,0,0) to (3,1,0).
		   if (trans2w != null)
			  trans2w.transform(coordinates [j]);
			  if(coordinates[j].x < x_min) {
				x_min = coordinates[j].x;
			  }

			  if(coordinates[j].y < y_min) {
				y_min = coordinates[j].y;
			  }
			  if(coordinates[j].z < z_min) {
				 z_min = coordinates[j].z;
			  }

			  if(coordinates[j].x > x_max) {
				x_max = coordinates[j].x;
			  }
			  if(coordinates[j].y > y_max) {
				y_max = coordinates[j].y;
			  }
			  if(coordinates[j].z > z_max) {
				z_max = coordinates[j].z;
			  }
		}
	 }	
	}

	/**
	* create boundingbox by the maximum and minimum of coordinates
	*/
	if(number > 0) {
		// BoundingBox takes the lower corner first, so the point holding the minima is passed
		// first and the point holding the maxima second.
		Point3d upper = new Point3d(x_min, y_min, z_min);
		Point3d lower = new Point3d(x_max, y_max, z_max);
		boundingBox = new BoundingBox(upper, lower);
	}
	
	return boundingBox;
  }

  /**
   * By-reference coordinates as x, y, z triples, whether held as floats, doubles, point objects
   * or interleaved data.
   */
  private static float[] getCoordRef(GeometryArray ga) {
	// The offset stride - 3 locates the coordinate within each vertex; with a stride of 6 it is
	// floats 3 to 5, and data.length / stride gives the vertex count.
	if ((ga.getVertexFormat() & GeometryArray.INTERLEAVED) != 0) {
		int stride = Extractor.calculateWordsPerVertex(ga.getVertexFormat(), ga.getTexCoordSetCount());
		float[] data = ga.getInterleavedVertices();
		// The coordinate is the last three floats of each vertex.
		return ArrayUtils.unpack(data, stride - 3, 3, stride, data.length / stride);
	}
	// The remaining forms are tried in the order float, double, Point3f, Point3d; the first
	// non-null reference wins, doubles are narrowed to floats, and null comes back if none is set.
	float[] coordRefFloat = ga.getCoordRefFloat();
	if (coordRefFloat != null)
		return coordRefFloat;
	double[] coordRefDouble = ga.getCoordRefDouble();
	if (coordRefDouble != null)
		return ArrayUtils.toFloats(coordRefDouble);
	Point3f[] coordRef3f = ga.getCoordRef3f();
	if (coordRef3f != null)
		return Vec3.toPackedFloats(Arrays.asList(coordRef3f));
	Point3d[] coordRef3d = ga.getCoordRef3d();
	return coordRef3d == null ? null : Vec3.tuple3dToPackedFloats(Arrays.asList(coordRef3d));
  }
}
