/*
 * Builds Java3D shapes from ColoredGeometry. createShape chooses an indexed point, line or
 * triangle array from the vertices per primitive. It fills in the coordinates, the per-vertex RGBA
 * colours and the indices, adds computed normals only for lit triangles, and attaches an
 * appearance from createAppearance. createGroupFromSink wraps that shape in a branch group. For
 * transparent geometry it also switches the given platform's views to geometry sorting.
 */
package no.zenriro.hvrc.rad.vis.util;

import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.IndexedTriangleSink;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedPointArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.universe.Viewer;
import org.jogamp.java3d.utils.universe.ViewingPlatform;

/**
 * Java3D shapes for ColoredGeometry.
 */
public class ColoredGeometryJ3D {

    /**
     * A group holding one shape with the geometry's vertex colours. Triangles are drawn from both
     * sides, lit when lit is set and as outlines when wireframe is set; points and lines are
     * never lit. A ViewingPlatform as viewNode gets its views to sort transparent geometry.
     */
    public static BranchGroup createGroupFromSink(ColoredGeometry geometry, boolean lit, Node viewNode, boolean wireframe) {
        BranchGroup bg = SGUtils.createBranchGroup();
        Shape3D shape = createShape(geometry, lit, wireframe, 1);
        if (shape != null) {
            bg.addChild(shape);
        }
        if (geometry.transparent) {
            // Sorting is turned on from the transparent flag alone, even when the geometry was
            // empty and no shape was added.
            enableTransparencySorting(viewNode);
        }
        return bg;
    }

    /**
     * The shape of the geometry, or null when it is empty. size is the point or line width.
     */
    public static Shape3D createShape(ColoredGeometry geometry, boolean lit, boolean wireframe, float size) {
        if (geometry.isEmpty()) {
            return null;
        }
        float[] coords = geometry.getCoords();
        int[] indices = geometry.getIndices();
        boolean triangles = geometry.verticesPerPrimitive == 3;
        // The same flag decides whether normals are computed and whether createAppearance adds a
        // lit material, so a lit request for lines or points gives an unlit appearance.
        boolean normals = triangles && lit;
        // USE_COORD_INDEX_ONLY lets the coordinate indices also address the colours and normals,
        // so no other index arrays are set.
        int format = GeometryArray.COORDINATES | GeometryArray.COLOR_4 | GeometryArray.USE_COORD_INDEX_ONLY
                | (normals ? GeometryArray.NORMALS : 0);
        // The coordinates are packed xyz, so 24 floats give 8 vertices.
        int vertexCount = coords.length / 3;
        IndexedGeometryArray array;
        if (triangles) {
            array = new IndexedTriangleArray(vertexCount, format, indices.length);
        } else if (geometry.verticesPerPrimitive == 2) {
            array = new IndexedLineArray(vertexCount, format, indices.length);
        } else {
            array = new IndexedPointArray(vertexCount, format, indices.length);
        }
        array.setCoordinates(0, coords);
        array.setColors(0, geometry.getColors());
        array.setCoordinateIndices(0, indices);
        if (normals) {
            array.setNormals(0, IndexedTriangleSink.computeNormals(coords, indices));
        }
        return new Shape3D(array, createAppearance(geometry.transparent, normals, wireframe, size));
    }

    public static Appearance createAppearance(boolean transparent, boolean lit, boolean wireframe, float size) {
        Appearance app = new Appearance();
        if (lit) {
            Material material = new Material();
            material.setColorTarget(Material.AMBIENT_AND_DIFFUSE);
            material.setLightingEnable(true);
            app.setMaterial(material);
        }
        app.setPolygonAttributes(new PolygonAttributes(wireframe ? PolygonAttributes.POLYGON_LINE : PolygonAttributes.POLYGON_FILL,
                PolygonAttributes.CULL_NONE, 0, true, 0));
        // Points and lines share the one size, and both are antialiased.
        app.setPointAttributes(new PointAttributes(size, true));
        app.setLineAttributes(new LineAttributes(size, LineAttributes.PATTERN_SOLID, true));
        if (transparent) {
            // Blended mode with transparency 0 leaves the opacity to each vertex's alpha.
            app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0));
            RenderingAttributes ra = new RenderingAttributes();
            // Depth writes are off so a transparent surface does not hide shapes drawn behind it
            // later; depth testing still applies.
            ra.setDepthBufferWriteEnable(false);
            app.setRenderingAttributes(ra);
        }
        return app;
    }

    /**
     * Lets the views of a ViewingPlatform draw transparent shapes back to front.
     */
    public static void enableTransparencySorting(Node viewNode) {
        // Other node types are ignored, and null viewers or views are skipped.
        if (viewNode instanceof ViewingPlatform vp) {
            for (Viewer viewer : vp.getViewers()) {
                if (viewer != null && viewer.getView() != null) {
                    viewer.getView().setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
                }
            }
        }
    }
}
