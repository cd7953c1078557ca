/*
 * Flattens the Shape3D geometry reached by scene graph paths into one triangle mesh with shared
 * vertices. Each constructor runs one extraction. For every path, the shape's local-to-vworld
 * transform is premultiplied by the inverse of the given localToWorld, and each of its geometries
 * is converted to plain triangles. The inner IndexedTriangles collects the transformed vertices
 * and merges exactly equal points into one index. At the end it writes the outer coords, indices
 * and triangleShapes arrays, which the getters return directly; getGeometry and createShape build
 * a Java3D mesh from them on first use. With an identity localToWorld the mesh is in world space.
 */
package no.zenriro.hvrc.utils.j3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IllegalSharingException;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.RestrictedAccessException;
import org.jogamp.java3d.SceneGraphPath;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.Point3f;

public class GeometryExtractor {

	/**
	 * Stays empty until an extraction runs, so a null node or an empty path list leaves the
	 * getters returning empty arrays and getGeometry returning null.
	 */
	private float coords[] = new float[0];
	private int indices[] = new int[0];
	private Shape3D triangleShapes[] = new Shape3D[0];
	private GeometryArray geometry;

	/**
	 * Creates triangle geometry from Shape3D list and transforms using given (localToWorld) transform
	 */
	public GeometryExtractor(Node node, Transform3D localToWorld) {
		if (node != null) {
			List<SceneGraphPath> paths = SGUtils.getPathsToType(node, Shape3D.class, null);
			extractFromPaths(paths, localToWorld);
		}
	}

	public GeometryExtractor(List<SceneGraphPath> paths, Transform3D localToWorld) {
		extractFromPaths(paths, localToWorld);
	}

	public GeometryExtractor(SceneGraphPath path, Transform3D localToWorld) {
		extractFromPath(path, localToWorld);
	}


	private void extractFromPaths(List<SceneGraphPath> paths, Transform3D localToWorld) {
		// One IndexedTriangles serves all paths, so an exactly equal vertex in two shapes gets a
		// single index.
		IndexedTriangles indexed = new IndexedTriangles();
		paths.stream().forEach(p -> extractFromPath(p, localToWorld, indexed));
		indexed.populateCoordsAndIndices();
	}

	private void extractFromPath(SceneGraphPath path, Transform3D localToWorld) {
		IndexedTriangles indexed = new IndexedTriangles();
		extractFromPath(path, localToWorld, indexed);
		indexed.populateCoordsAndIndices();
	}

	private void extractFromPath(SceneGraphPath path, Transform3D localToWorld, IndexedTriangles indexed) {
		// An identity localToWorld inverts to identity, leaving vertices in world space.
		Mat4 TMatrix_world2local = invert(localToWorld);

		if (!(path.getObject() instanceof Shape3D)) {
			return;
		}

		Shape3D shape = (Shape3D) path.getObject();
		// start with a TMatrix_local2world transfer matrix
		Transform3D TMatrix_local2world = new Transform3D();

		try {
			// Paths built by toPaths have no nodes, so their shapes use the plain form, which
			// needs the shape to be live; if either call throws, the transform stays identity.
			if (path.nodeCount() > 0) {
				shape.getLocalToVworld(path, TMatrix_local2world);
			} else {
				shape.getLocalToVworld(TMatrix_local2world);
			}
		} catch (RestrictedAccessException e) {
			e.printStackTrace();
		} catch (IllegalSharingException e) {
			System.err.println("SSSSSSSSharedGroup found in " + getClass() + ".extract - result may be wrong!");
		}

		Transform3D localToLocal2 = new Transform3D(TMatrix_world2local);
		// local2local = inverse(localToWorld) × shape-to-vworld, which maps shape coordinates into
		// the frame that localToWorld starts from.
		localToLocal2.mul(TMatrix_local2world);
		Transform3D TMatrix_local2local = localToLocal2;

		for (Iterator<?> ig = shape.getAllGeometries(); ig.hasNext();) {
			Geometry geom = (Geometry) ig.next();
			if (geom instanceof GeometryArray) {
				try {
					// convert the geometry into a plain, non-indexed triangle array
					GeometryInfo geometryInfo = new GeometryInfo((GeometryArray) geom);
					// Whatever primitive GeometryInfo accepts becomes indexed triangles and then a
					// non-indexed array, so every three consecutive vertices form one triangle, as
					// addTriangles expects.
					geometryInfo.convertToIndexedTriangles();
					geometryInfo.unindexify();

					GeometryArray ga = geometryInfo.getGeometryArray();

					if (ga instanceof TriangleArray) {
						indexed.addTriangles(shape, ga, TMatrix_local2local);
					} else {
						System.err.println("SelectionGeometry failed to create TriangleArray " + ga);
					}
				} catch (IllegalArgumentException e) {
					// Geometry that GeometryInfo rejects with IllegalArgumentException is skipped
					// after printing.
					e.printStackTrace();
				}
			}
		} // END process geometry
	}

	/**
	 * Inverts the given transform; falls back to the original transform if inversion fails.
	 */
	private Mat4 invert(Transform3D origTMatrix) {
		Mat4 TMatrix = new Mat4(origTMatrix);
		try {
			// invert it in the other direction
			TMatrix.invert();
		} catch (Exception e) {
			e.printStackTrace();
			TMatrix.set(origTMatrix);
		}
		return TMatrix;
	}

	/**
	 * Get 3d point coordinates, 3 entries per vertex.
	 * To be used together with indices.
	 */
	public float[] getCoords() {
		return coords;
	}

	/**
	 * The vertex indices in groups of 3, pointing into vertex array that are organized as triangles (0,1,2), (3,4,5), etc.
	 *
	 * precondition: indices.length must be multiple of 3
	 */
	public int[] getIndices() {
		return indices;
	}

	/**
	 * The Shape3D that triangle(i) belongs to (triangles in same order as indices)
	 */
	public Shape3D[] getTriangleShapes() {
		return triangleShapes;
	}

	/**
	 * Lazily creates the geometry from coords and indices. Returns null if there are no triangles.
	 */
	public Geometry getGeometry() {
		// Built once and cached, so every createShape call reuses the same Geometry object; it
		// stays null while there are no triangles.
		if (geometry == null && indices.length > 0) {
			geometry = GeometryExtractor.createGeometry(coords, indices);
		}
		return geometry;
	}


	/**
	 * Creates an IndexedTriangleArray, or a non-indexed TriangleArray when there are more than 65535 indices.
	 */
	public static GeometryArray createGeometry(float[] coords, int[] indices) {
		// Example: 70,000 indices give a TriangleArray of 70,000 vertices and 210,000 floats, with
		// each index copying its point; 65,535 or fewer keep the shared vertices plus the index
		// array.
		if (indices.length > 65535) {
			// expand coords and indices into triangles with unshared vertices
			float[] flatCoords = new float[indices.length * 3];
			for (int i = 0; i < indices.length; i++) {
				int index = indices[i];
				flatCoords[i * 3 + 0] = coords[index * 3 + 0];
				flatCoords[i * 3 + 1] = coords[index * 3 + 1];
				flatCoords[i * 3 + 2] = coords[index * 3 + 2];
			}
			TriangleArray tg = new TriangleArray(indices.length, TriangleArray.COORDINATES);
			tg.setCoordinates(0, flatCoords);
			return tg;
		} else {
			IndexedTriangleArray mesh = new IndexedTriangleArray(coords.length, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.USE_COORD_INDEX_ONLY, indices.length);
			mesh.setCoordinateIndices(0, indices);
			mesh.setCoordinates(0, coords);
			return mesh;
		}
	}


	public Shape3D createShape(Appearance appearance) {
		Geometry geometry = getGeometry();
		if (geometry == null) {
			return null;
		}
		return new Shape3D(geometry, appearance);
	}

	public static GeometryExtractor extractInWorldSpace(Node node) {
		return new GeometryExtractor(node, new Transform3D());
	}

	public static GeometryExtractor extractPathsInWorldSpace(List<SceneGraphPath> paths) {
		return new GeometryExtractor(paths, new Transform3D());
	}

	public static GeometryExtractor extractPathInWorldSpace(SceneGraphPath path) {
		return new GeometryExtractor(path, new Transform3D());
	}

	public static GeometryExtractor extractInWorldSpace(List<Shape3D> shapes) {
		List<SceneGraphPath> paths = toPaths(shapes);
		return extractPathsInWorldSpace(paths);
	}

	private static List<SceneGraphPath> toPaths(List<Shape3D> shapes) {
		// A path with a null locale and no interior nodes makes extractFromPath use the shape's
		// own getLocalToVworld.
		return shapes.stream().map(s -> new SceneGraphPath(null, s)).collect(Collectors.toList());
	}

	public static GeometryExtractor extractInLocalSpace(Node node) {
		// Whatever SGUtils.getWorldTransform returns for node becomes localToWorld, whose inverse
		// is applied to every shape found.
		return new GeometryExtractor(node, SGUtils.getWorldTransform(node));
	}

	public static GeometryExtractor extractPathsInLocalSpace(List<SceneGraphPath> paths, Transform3D localToWorld) {
		return new GeometryExtractor(paths, localToWorld);
	}

	/**
	 * Extracts the Shape3D's geometry in the local coordinate system
	 */
	public static GeometryExtractor extractInLocalSpace(List<Shape3D> shapes, Transform3D localToWorld) {
		List<SceneGraphPath> paths = toPaths(shapes);
		return new GeometryExtractor(paths, localToWorld);
	}




	private class IndexedTriangles {
		int nextIdx = 0;
		HashMap<Point3f, Integer> pointIdxMap = new HashMap<>();
		ArrayList<int[]> triangles = new ArrayList<>();
		ArrayList<Shape3D> trianglesShapeList = new ArrayList<>();

		/**
		 * Adds triangles from geometryArray in local space and transforms
		 * using global or local transform
		 */
		private void addTriangles(Shape3D shape, GeometryArray ga, Transform3D TMatrix) {
			// Steps by three because the array holds non-indexed triangles; vertices are
			// transformed before the lookup, so merging is by exact float equality of final
			// positions.
			for (int i = 0; i < ga.getVertexCount(); i += 3) {
				Point3f[] points = new Point3f[3];
				// transform coordinate geometry
				points[0] = new Point3f();
				points[1] = new Point3f();
				points[2] = new Point3f();
				ga.getCoordinate(i + 0, points[0]);
				ga.getCoordinate(i + 1, points[1]);
				ga.getCoordinate(i + 2, points[2]);
				TMatrix.transform(points[0]);
				TMatrix.transform(points[1]);
				TMatrix.transform(points[2]);

				int trianglei[] = new int[3];
				for (int k = 0; k < 3; k++) {
					// Example: triangles (A,B,C) then (C,B,D) give indices 0,1,2 and 2,1,3 with
					// four stored points; nextIdx counts the distinct points seen so far.
					Integer idx = pointIdxMap.get(points[k]);
					if (idx == null) {
						idx = nextIdx;
						pointIdxMap.put(points[k], idx);
						nextIdx++;
					}
					trianglei[k] = idx;
				}
				triangles.add(trianglei);
				// One entry per triangle keeps trianglesShapeList aligned with triangles.
				trianglesShapeList.add(shape);
			}
		}

		/**
		 * Writes the enclosing extractor's fields, replacing any earlier result.
		 */
		private void populateCoordsAndIndices() {
			// run through coords
			int n = pointIdxMap.size();
			coords = new float[n * 3];
			Point3f[] keys = pointIdxMap.keySet().toArray(new Point3f[n]);
			for (Point3f p : keys) {
				// Map indices run densely from 0 to nextIdx-1, so each point fills its own three
				// slots in coords.
				int idx = pointIdxMap.get(p);
				if (idx >= nextIdx) {
					System.out.println(getClass().getSimpleName() + " Error " + idx + " > " + nextIdx);
				}
				coords[idx * 3 + 0] = p.x;
				coords[idx * 3 + 1] = p.y;
				coords[idx * 3 + 2] = p.z;
			}

			indices = new int[triangles.size() * 3];
			for (int i = 0; i < triangles.size(); i++) {
				indices[i * 3 + 0] = triangles.get(i)[0];
				indices[i * 3 + 1] = triangles.get(i)[1];
				indices[i * 3 + 2] = triangles.get(i)[2];
			}

			triangleShapes = new Shape3D[triangles.size()];
			for (int i = 0; i < triangles.size(); i++) {
				triangleShapes[i] = trianglesShapeList.get(i);
			}
		}

	}
}
