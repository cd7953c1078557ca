/*
 * Convenience builders that feed Extrusion. createCylinder extrudes a circle through stacked
 * translations and returns a capped shape. createTorus sweeps a small circle through rotations
 * about Y, with both the path and the sweep closed. The createShape3D and createAppearance helpers
 * put the resulting geometries into one Shape3D with a diffuse colour. main builds a red torus and
 * opens it in ObjectViewer.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;

public class ExtrusionUtil {
    /**
     * test code for code in this class and Extrusion
     */
    public static void main(String[] args) {
        try {
            float width = 0.2f;

            List<Mat4> transforms = new ArrayList<Mat4>();
            {
                Mat4 t1 = new Mat4().translate(0, width/2, 0);
                transforms.add(t1);
                Mat4 t2 = new Mat4().translate(0, -width/2, 0);
                transforms.add(t2);
            }

            List<Vec3> coords = new ArrayList<Vec3>();
            {
                int k = 11;
                double step = (2 * Math.PI);
                for (int i = 0; i < k; i++) {
                    Vec3 v = new Vec3(Math.cos(step * i / k), 0, Math.sin(step * i / k));
                    coords.add(v);
                }
            }
            {
                float radius = 2f;
                float tubeSize = 1f;
                Shape3D torus = createTorus(radius, tubeSize, 15, 15, createAppearance(Color.RED));

                ObjectViewer.view(SGUtils.wrapInBrancGroup(torus));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(0);
        }
    }


    public static Shape3D createCylinder(float radius, float height, int xdivisions, int ydivisions, Appearance ap) {
        // Turns the number of height divisions into a ring count: ydivisions = 2 gives three
        // rings.
        ydivisions++;
        List<Vec3> coords = new ArrayList<Vec3>();
        for (int i = 0; i < xdivisions; i++) {
            double a = Math.PI * 2 * (double) i / (double) xdivisions;
            coords.add(new Vec3(Math.cos(a) * radius, 0, Math.sin(a) * radius));
        }

        List<Mat4> transforms = new ArrayList<Mat4>();
        for (int i = 0; i < ydivisions; i++) {
            // Rings are spaced evenly from -height/2 to height/2; height 2 with three rings gives
            // y = -1, 0 and 1.
            Mat4 t = new Mat4().translate(0, -height / 2 + height * (i / (float) (ydivisions - 1)), 0);
            transforms.add(t);
        }


        // reverse=true flips the face winding, and closed=true joins the last circle point to the
        // first so the side wraps all the way around.
        List<Geometry> geoms = Extrusion.createCappedExtrusionGeometries(coords, transforms, true, true);
        return createShape3D(geoms, ap);
    }

    public static Shape3D createTorus(float bigRadius, float smallRadius, int segmentsBig, int segmentsSmall, Appearance appearance) {
        // With a closed sweep, the ring count equals the number of angle steps, so n requested
        // segments become n+1 rings spaced 2π/(n+1) apart; 15 gives 16 rings 22.5 degrees apart.
        segmentsSmall++;


        List<Vec3> coords = new ArrayList<Vec3>();
        for (int i = 0; i < segmentsBig; i++) {
            double a = 2 * Math.PI * (double) i / (double) segmentsBig;
            // The cross-section circle lies in the XY plane, and using -a makes its points run
            // clockwise when viewed from +z.
            coords.add(new Vec3(Math.cos(-a) * smallRadius, Math.sin(-a) * smallRadius, 0));
        }
        List<Mat4> transforms = new ArrayList<Mat4>();
        for (int i = 0; i < segmentsSmall; i++) {
            double a = 2 * Math.PI * (i / (double) segmentsSmall);
            Mat4 t = new Mat4().rotateEuler(0, (float) a, 0).translate(bigRadius, 0, 0);
            transforms.add(t);
        }

        IndexedMesh m = Extrusion.createMesh(coords, transforms, true, true);
        // IndexedTrianglesGeometry uses only coordinates and indices, so the mesh's texture
        // coordinates are dropped here.
        return new Shape3D(new IndexedTrianglesGeometry(m).geom, appearance);
    }


    public static Shape3D createShape3D(List<Geometry> geoms, Color color) {
        return createShape3D(geoms, createAppearance(color));
    }

    public static Appearance createAppearance(Color color) {
        Material mat = new Material();
        // getColorComponents(null) yields the colour's components, without alpha, as floats in
        // 0..1.
        mat.setDiffuseColor(new Color3f(color.getColorComponents(null)));
        Appearance app = new Appearance();
        app.setMaterial(mat);
        return app;
    }

    public static Shape3D createShape3D(List<Geometry> geoms, Appearance appearance) {
        Shape3D shape = new Shape3D();
        shape.setAppearance(appearance);
        for (Geometry geometry : geoms) {
            shape.addGeometry(geometry);
        }
        return shape;
    }
}
