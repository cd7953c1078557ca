/*
 * Wraps a 3D convex hull that QuickHull3D computes from float input points, and precomputes one
 * plane per hull face. The constructor converts the points to double precision, builds the hull,
 * then derives each face's plane from that face's first three vertices through TupleUtil.getPlane.
 * getVertices converts the hull's points back to float, and getFaces returns the library's index
 * lists into those vertices.
 */
package no.zenriro.hvrc.utils.intersection;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point4f;
import org.jogamp.vecmath.Tuple3f;

import com.github.quickhull3d.Point3d;
import com.github.quickhull3d.QuickHull3D;

public class ConvexHull{

	private QuickHull3D convexHull;
	private Point4f[] planes;

	public ConvexHull(Tuple3f[] vertices){
		// With null input nothing is built, so getPlanes, getVertices and getFaces all return
		// null.
		if(vertices != null){
			Point3d[] points = new Point3d[vertices.length];
			for(int i=0; i<points.length; i++){
				points[i] = new Point3d(vertices[i].x, vertices[i].y, vertices[i].z);
			}
			
			convexHull = new QuickHull3D(points);
			
			//Create planes from vertices and faces:

			Point3d[] allVertices = convexHull.getVertices(); //All vertices in the hull.
			int[][] faces = convexHull.getFaces(); //Index-based face-definition.
			
			//Create planes from face-vertex data:
			planes = new Point4f[faces.length];
			// planes is indexed in the same order as the faces array read just above.
			for(int i=0; i<planes.length; i++){
				int[] vertexIndex = faces[i]; //Face vertices.
				// A face with fewer than three indices leaves its planes slot null.
				if(vertexIndex.length >= 3){
					Point3d p1 = allVertices[vertexIndex[0]];
					Point3d p2 = allVertices[vertexIndex[1]];
					Point3d p3 = allVertices[vertexIndex[2]];
					planes[i] = TupleUtil.getPlane(new Point3f[] { 
							new Point3f((float)p1.x, (float)p1.y, (float)p1.z),
							new Point3f((float)p2.x, (float)p2.y, (float)p2.z), 
							new Point3f((float)p3.x, (float)p3.y, (float)p3.z) });
				}
			}
		}
	}
	
	public Point4f[] getPlanes(){
		return planes;
	}
	
	public Point3f[] getVertices(){
		Point3f[] vertices = null;
		if(convexHull != null){
			Point3d[] v = convexHull.getVertices();
			vertices = new Point3f[v.length];
			int i=0;
			for(Point3d p : v){
				vertices[i] = new Point3f((float)p.x, (float)p.y, (float)p.z);
				i++;
			}
		}
		return vertices;
	}
	
	public int[][] getFaces(){
		if(convexHull != null){
			return convexHull.getFaces();
		}
		return null;
	}
	
}
