/*
 * Builds a closed torus as a Shape3D. generateCoords lays a grid of vertices around the main
 * circle and the tube, and generateIndices joins each vertex with its neighbours into one quad.
 * NormalGenerator then computes normals for the geometry set on the shape. Coordinates must exist
 * before indices, since the index wrap uses their count.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3f;

public class Torus extends Shape3D {

  private Point3d coords[];
  private int indices[];
  private Vector3f normals[];
  private IndexedQuadArray geometry;

  private double radius;

  private double tubeRadius;

  private int verticalDivisions = 16;
  private int horizontalDivisions = 16;

  public Torus() {
    this(1, 0.1f);
  }

  public Torus(double radius, double tubeRadius) {
    this(radius, tubeRadius, 16, 16);
  }

  public Torus(double radius, double tubeRadius, int verticalDivisions, int horizontalDivisions) {
    this.radius = radius;
    this.tubeRadius = tubeRadius;
    this.verticalDivisions = verticalDivisions;
    this.horizontalDivisions = horizontalDivisions;

    generateCoords();
    generateIndices();

    // coordinates and normals
    geometry = new IndexedQuadArray(coords.length, IndexedQuadArray.COORDINATES | IndexedQuadArray.NORMALS, indices.length);
    geometry.setCoordinates(0, coords);
    geometry.setCoordinateIndices(0, indices);

    // generate normals
    GeometryInfo gi = new GeometryInfo(geometry);
    NormalGenerator ng = new NormalGenerator();
    ng.generateNormals(gi);

    // update geometry
    setGeometry(gi.getGeometryArray());
  }

  private void generateCoords() {
    coords = new Point3d[verticalDivisions*horizontalDivisions];
    double TWO_PI = Math.PI*2;
    int k = 0;

    // create coordinates
    for (int i = 0; i < verticalDivisions; i++) {
      double s = ((double)i / verticalDivisions) * TWO_PI;
      for (int j = 0; j < horizontalDivisions; j++) {
        double t = ((double)j / horizontalDivisions) * TWO_PI;
        double tx = Math.cos(t)*tubeRadius;
        double x = (tx + radius) * Math.cos(s);
        double y = (tx + radius) * Math.sin(s);
        double z = Math.sin(t)*tubeRadius;
        // y and z are swapped so the main circle lies in the XZ plane around the Y axis; vertex
        // (i, j) lands at index i*horizontalDivisions+j.
        coords[k] = new Point3d(x, z, y);
        k++;
      }
    }
  }

  private void generateIndices() {
    indices = new int[verticalDivisions*horizontalDivisions*4];
    // create indices
    int b = 0;
    // b walks every vertex while c stays one ring ahead; at 16 by 16, c reaches 256 when b is 240
    // and wraps to 0, joining the last ring to the first.
    int c = horizontalDivisions;
    for(int i=0; i < indices.length; i+=4) {

      // wrap around to the first ring of vertices
      if (c > coords.length-1)
        c = 0;
      indices[i] = c;

      indices[i+1] = b;
      int v = i/(4*horizontalDivisions) + 1;
      // True only for the last quad of each ring, which closes the tube by reusing that ring's
      // first b and c instead of running into the next ring.
      if (v*4*horizontalDivisions - (i+2) < 4) {
        indices[i+2] = indices[(v-1)*4*horizontalDivisions + 1];
        indices[i+3] = indices[(v-1)*4*horizontalDivisions];
      } else {
        indices[i+2] = b+1;
        indices[i+3] = c+1;
      }
      b++;

      c++;
    }
  }

  public static void main(String args[]) {
    new Torus();
  }

}
