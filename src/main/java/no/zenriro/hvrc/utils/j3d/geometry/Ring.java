/*
 * Builds two flat triangle meshes in the XZ plane from a circle of sides points: a filled disk at
 * the inner radius and a band between the inner and outer radius. Both start from one unit circle,
 * scaled on copies, and are stored as index-only IndexedTriangleArrays.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;

public class Ring {

  /**
   * This shared appearance hides whatever uses it and turns off back-face culling.
   */
  public final static Appearance INVISIBLE_APPEARANCE = new Appearance();
  static {
    RenderingAttributes ra = new RenderingAttributes();
    ra.setVisible(false);
    INVISIBLE_APPEARANCE.setRenderingAttributes(ra);
    INVISIBLE_APPEARANCE.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
  }

  public final GeometryArray holeGeometry;
  public final GeometryArray ringGeometry;

  public Ring(float innerRadius, float outerRadius, int sides) {
    float verts[] = createUnitCircle(sides);
    // scale works in place, so each radius gets its own copy; inner vertices take indices 0 to
    // sides-1 and outer ones sides to 2*sides-1.
    float innerVerts[] = scale(verts.clone(), innerRadius);
    float halfVerts[] = ArrayUtils.concat(innerVerts, scale(verts.clone(), outerRadius));
    holeGeometry = createGeometry(innerVerts, createHoleIndices(sides));
    ringGeometry = createGeometry(halfVerts, createRingIndices(sides));
  }

  private static GeometryArray createGeometry(float verts[], int indices[]) {
    int faces = GeometryArray.COORDINATES | GeometryArray.USE_COORD_INDEX_ONLY;
    IndexedTriangleArray geom = new IndexedTriangleArray(verts.length/3, faces, indices.length);
    geom.setCoordinates(0, verts);
    geom.setCoordinateIndices(0, indices);
    return geom;
  }

  public static float[] createUnitCircle(int sides) {
    float circleVerts[] = new float[sides * 3];
    for (int i=0; i<sides; i++) {
      // Y stays 0 from array initialization; sides 4 gives (1,0,0), (0,0,1), (-1,0,0), (0,0,-1).
      double theta = i*Math.PI*2/sides;
      circleVerts[3*(i+0)+0] = (float)Math.cos(theta);
      circleVerts[3*(i+0)+2] = (float)Math.sin(theta);
    }
    return circleVerts;
  }

  public static float[] scale(float verts[], float scale) {
    for (int i=0; i<verts.length; i++)
      verts[i] *= scale;
    return verts;
  }

  static int[] createRingIndices(int sides) {
    int indices[] = new int[sides*6];
    // two triangles per side, joining the inner and the outer circle
    int k = 0;
    for (int i=0; i<sides; i++) {
      // With sides 4, side 3 gives triangles (0,7,3) and (4,7,0); the modulo wraps the last side
      // back to vertex 0.
      indices[k++] = (i+1)%sides;
      indices[k++] = i+sides;
      indices[k++] = i;
      indices[k++] = (i+1)%sides+sides;
      indices[k++] = i + sides;
      indices[k++] = (i+1)%sides;
    }
    return indices;
  }

  static int[] createHoleIndices(int sides) {
    // A fan from vertex 0 gives sides-2 triangles, (0,2,1) and (0,3,2) for sides 4; two sides give
    // none and one side a negative array size, which throws.
    int indices[] = new int[(sides-2)*3];
    int k = 0;
    for (int i=1; i<sides-1; i++) {
      indices[k++] = 0;
      indices[k++] = i+1;
      indices[k++] = i;
    }
    return indices;
  }

}
