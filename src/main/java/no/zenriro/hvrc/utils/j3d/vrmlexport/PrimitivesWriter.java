/*
 * Writes a Java3D Box, Cone, Cylinder or Sphere as a VRML geometry block through the export
 * Writer. writePrimitive picks the matching writer by type, and each writer opens the block with
 * start, writes its size fields with write and newLine, and closes it with end.
 */
package no.zenriro.hvrc.utils.j3d.vrmlexport;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.java3d.utils.geometry.Sphere;

/** Writes the Java3D primitive nodes as VRML snippets */

class PrimitivesWriter {

  /**
   * Any other node type writes nothing, and so does null, since instanceof is false for it;
   * callers get no sign that nothing was written.
   */
  public static void writePrimitive(final Writer out, final Node node) {
    if (node instanceof Box) {
      writeBox(out, (Box) node);
    } else if (node instanceof Cone) {
      writeCone(out, (Cone) node);
    } else if (node instanceof Cylinder) {
      writeCylinder(out, (Cylinder) node);
    } else if (node instanceof Sphere) {
      writeSphere(out, (Sphere) node);
    }
  }

  public static void writeBox(final Writer out, final Box box) {
    out.start("geometry Box {");
    // Java3D box dimensions are half extents, VRML size is the full extent
    out.write("size ");
    // Each half extent is doubled: an X dimension of 0.5 is written as 1.0, so the VRML box has
    // the same width as the Java3D one.
    out.write(box.getXdimension() * 2);
    out.write(' ');
    out.write(box.getYdimension() * 2);
    out.write(' ');
    out.write(box.getZdimension() * 2);
    out.newLine();
    out.end("}");
  }

  public static void writeCone(final Writer out, final Cone cone) {
    out.start("geometry Cone {");
    out.write("bottomRadius ");
    // Java3D's cone radius is the radius of its base, so it is written as VRML's bottomRadius.
    out.write(cone.getRadius());
    out.newLine();
    out.write("height ");
    out.write(cone.getHeight());
    out.newLine();
    out.end("}");
  }

  public static void writeCylinder(final Writer out, final Cylinder cyl) {
    out.start("geometry Cylinder {");
    out.write("radius ");
    out.write(cyl.getRadius());
    out.newLine();
    out.write("height ");
    out.write(cyl.getHeight());
    out.newLine();
    out.end("}");
  }

  public static void writeSphere(final Writer out, final Sphere sphere) {
    out.start("geometry Sphere {");
    out.write("radius ");
    out.write(sphere.getRadius());
    out.newLine();
    out.end("}");
  }

}
