/*
 * Builds a Java 3D wedge and keeps it under a root branch group that getObject hands out. The
 * wedge is a triangular prism whose sloped face rises from the bottom edge at x = -width/2 to a
 * top edge at x = +width/2. The constructor calls getObject, which creates the groups, material
 * and appearance once and sets the default colour and dimensions. update then rebuilds the mesh
 * from the current width, height and depth and swaps it in. setColour and getColour both work on
 * the shared material, so it must exist before either runs.
 */
package no.zenriro.hvrc.create.util.parametric.primitive;

import java.util.ResourceBundle;

import no.zenriro.hvrc.create.util.parametric.ParametricObject;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

@Deprecated
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SE_BAD_FIELD", justification = "Legacy class, not serialized anymore")
public class Wedge extends ParametricObject {

    /**
     * rootBG also marks whether setup in getObject has run; it stays the same object, so callers
     * can keep it attached while update replaces its content.
     */
    private BranchGroup rootBG;
    private BranchGroup BG;
    private Material mat;
    private Appearance app;

    /**
     * Running getObject here makes sure mat exists before setColour or getColour can be reached.
     */
    public Wedge() {
        getObject();
    }

    public void update() {
        // Clearing the root first detaches BG, which its ALLOW_DETACH capability permits, so BG is
        // no longer live when its own children are replaced; the root's children capabilities
        // allow removal and re-adding while it is live.
        rootBG.removeAllChildren();
        BG.removeAllChildren();
        // Normals are generated first because the triangle array carries coordinates only, and the
        // lit material needs normals for shading.
        Shape3D shape3D = new Shape3D(calcNormals(calculateGeometry()), app);
        BG.addChild(shape3D);
        rootBG.addChild(BG);
        // The mesh is centred on the origin with its bottom at -height/2; the compensation vector
        // is half the height upward, e.g. 0.15 for a height of 0.3.
        setCompensationPosition(new Vector3f(0f, getHeight() * 0.5f, 0f));

    }

    /**
     * Uses six vertices and eight triangles (24 indices): vertices 0 to 2 lie at z = -depth/2 and
     * 3 to 5 at z = +depth/2, with 0 and 5 forming the top edge.
     */
    private IndexedTriangleArray calculateGeometry() {
        IndexedTriangleArray triangleA = new IndexedTriangleArray(6, GeometryArray.COORDINATES, 24);
        float width = getWidth(), height = getHeight(), depth = getDepth();
        triangleA.setCoordinate(0, new Point3f(width / 2.0f, height / 2.0f, -depth / 2.0f));
        triangleA.setCoordinate(1, new Point3f(width / 2.0f, -height / 2.0f, -depth / 2.0f));
        triangleA.setCoordinate(2, new Point3f(-width / 2.0f, -height / 2.0f, -depth / 2.0f));
        triangleA.setCoordinate(3, new Point3f(-width / 2.0f, -height / 2.0f, +depth / 2.0f));
        triangleA.setCoordinate(4, new Point3f(width / 2.0f, -height / 2.0f, +depth / 2.0f));
        triangleA.setCoordinate(5, new Point3f(width / 2.0f, height / 2.0f, +depth / 2.0f));
        // The first two triangles take the vertices in order: (0,1,2) caps the end at -depth/2 and
        // (3,4,5) the end at +depth/2.
        for (int i = 0; i < 6; i++) {
            triangleA.setCoordinateIndex(i, i);
        }
        // Each quadratic gives one triangle over i = 0, 1, 2, and every numerator is even, so
        // integer division is exact; e.g. (-5i²+9i)/2+3 gives 3, 5, 2. The rows yield (3,5,2) and
        // (2,5,0) for the sloped face, (3,2,4) and (4,2,1) for the bottom, and (5,4,0) and (4,1,0)
        // for the face at x = +width/2.
        for (int i = 0; i < 3; i++) {
            triangleA.setCoordinateIndex(6 + i, (-5 * i * i + 9 * i) / 2 + 3);
            triangleA.setCoordinateIndex(9 + i, (-4 * i * i + 7 * i) + 2);
            triangleA.setCoordinateIndex(12 + i, (3 * i * i - 5 * i) / 2 + 3);
            triangleA.setCoordinateIndex(15 + i, (i * i - 5 * i) / 2 + 4);
            triangleA.setCoordinateIndex(18 + i, (-3 * i * i + i) / 2 + 5);
            triangleA.setCoordinateIndex(21 + i, i * i - 4 * i + 4);
        }
        return triangleA;
    }

    /**
     * Wraps the array in a GeometryInfo, fills in normals, and recomputes the indices before
     * returning a new indexed array.
     */
    private IndexedGeometryArray calcNormals(IndexedGeometryArray indexedGeometryArray) {
        GeometryInfo gi = new GeometryInfo(indexedGeometryArray);
        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals(gi);
        gi.recomputeIndices();
        return gi.getIndexedGeometryArray();
    }

    /**
     * Only the first call does setup; later calls return the same root group.
     */
    public Object getObject() {
        if (rootBG == null) {
            rootBG = new BranchGroup();
            BG = new BranchGroup();
            BG.setCapability(BranchGroup.ALLOW_DETACH);
            rootBG.setCapability(BranchGroup.ALLOW_DETACH);
            rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

            ResourceBundle rb = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/parametric/primitive/primitive");
            setCategory(rb.getString("Primitive"));
            setModelName(rb.getString("Wedge"));
            setUpdateMode(UPDATE_AUTOMATIC);

            // The read and write capabilities let the diffuse colour be changed and read back
            // after the appearance is live.
            mat = new Material();
            mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
            mat.setCapability(Material.ALLOW_COMPONENT_READ);
            mat.setSpecularColor(new Color3f());
            app = new Appearance();
            app.setMaterial(mat);

            // These calls must follow the creation of mat, because setColour writes into it.
            setColour(new Color3f(1.0f, 1.0f, 1.0f));
            setDimensions(new Point3f(1.0f, 0.3f, 1.5f));
        }
        return rootBG;
    }

    @Override
    public void setColour(Color3f c) {
        mat.setDiffuseColor(c);
    }

    /**
     * Returns a new Color3f filled from the material, so changing it does not alter the wedge.
     */
    @Override
    public Color3f getColour() {
        Color3f c = new Color3f();
        mat.getDiffuseColor(c);
        return c;
    }

    @Override
    public boolean isDepthResizable() {
        return true;
    }

    @Override
    public boolean isHeightResizable() {
        return true;
    }

    @Override
    public boolean isWidthResizable() {
        return true;
    }

    public Class getEditor() {
        return Object.class;
    }
    
}
