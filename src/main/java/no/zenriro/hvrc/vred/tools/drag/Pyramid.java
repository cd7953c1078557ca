/*
 * Builds the drag widget's shape: a yellow wireframe four-sided pyramid with a base one unit wide
 * and its apex half a unit up. It is drawn twice from one shared geometry. The first Shape3D uses
 * the plain appearance and the default depth test. The second, a SortableShape with rank 50, uses
 * a cloned appearance that draws only where the pyramid lies behind scene geometry, stippled, so
 * the widget stays visible through objects.
 */
package no.zenriro.hvrc.vred.tools.drag;

import java.awt.Color;

import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

/**
 * Yellow wireframe pyramid, used for dragger widget.
 */
public class Pyramid extends Widget3D
{
    public Pyramid()
    {
        init(null);
        Geometry geom = createGeometry();
        Appearance app = createAppearance();
        addContent(new Shape3D(geom, app));

        // second pass drawn where the pyramid is hidden behind scene objects, screen door transparent
        Appearance app2 = (Appearance)app.cloneNodeComponent(false);
        RenderingAttributes ra = new RenderingAttributes();
        // GREATER passes only fragments farther away than what is already in the depth buffer,
        // that is, the hidden parts.
        ra.setDepthTestFunction(RenderingAttributes.GREATER);
        // Screen-door transparency of 0.75 leaves out about three quarters of the pixels, giving a
        // stippled outline instead of blending.
        TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR, 0.75f);
        // Setting new attribute objects on the clone replaces its references, so the first pass's
        // appearance keeps its default depth test and opacity.
        app2.setRenderingAttributes(ra);
        app2.setTransparencyAttributes(ta);
        /* sortable shape with sort rank 50 */
        addContent(new SortableShape(geom, app2, 50));
    }

    /** Returns pyramid geometry. */
    private Geometry createGeometry()
    {
        // With s = 0.5 the base spans -0.5 to 0.5 in X and Z, so the widget is one unit across
        // before DragTool scales it.
        float s = 1 / 2f;
        // square base 0..3 in XZ plane, apex 4 at Y = s
        float[] coords = new float[]
        {
           -s, 0, -s,
            s, 0, -s,
            s, 0,  s,
           -s, 0,  s,
            0, s,  0,
        };
        // Each triangle joins one base edge to apex 4. The base has no triangles of its own, but
        // its edges still appear as triangle edges in line mode.
        int[] indices = new int[]
        {
            0,1,4,
            1,2,4,
            2,3,4,
            3,0,4,
        };

        // 15 floats / 3 = 5 vertices, and 12 indices for the 4 triangles.
        IndexedTriangleArray geom = new IndexedTriangleArray(coords.length / 3, GeometryArray.COORDINATES,
                                                             indices.length);
        geom.setCoordinates(0, coords);
        geom.setCoordinateIndices(0, indices);

        return geom;
    }

    /** Returns polygons yellow, rendered in LINE mode. */
    private Appearance createAppearance()
    {
        // draw polygons as lines
        PolygonAttributes pa = new PolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
        // With no culling, the lines of the back-facing sides on the far side of the pyramid are
        // drawn too.
        pa.setCullFace(PolygonAttributes.CULL_NONE);

        // color attributes
        ColoringAttributes ca = new ColoringAttributes();
        ca.setShadeModel(ColoringAttributes.SHADE_FLAT);
        // getColorComponents(null) returns the RGB parts as floats from 0 to 1, the range Color3f
        // expects.
        ca.setColor(new Color3f(Color.YELLOW.getColorComponents(null)));

        // set appearance
        Appearance app = new Appearance();
        app.setPolygonAttributes(pa);
        app.setColoringAttributes(ca);
        // Lines are 2 pixels wide and solid, with antialiasing off.
        app.setLineAttributes(new LineAttributes(2f, LineAttributes.PATTERN_SOLID, false));
        return app;
    }
}
