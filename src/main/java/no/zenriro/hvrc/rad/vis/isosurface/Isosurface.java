package no.zenriro.hvrc.rad.vis.isosurface;

import no.zenriro.hvrc.rad.vis.util.ColoredGeometry;
import no.zenriro.hvrc.rad.vis.util.ColoredGeometryJ3D;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color4f;

/**
 * Shows the surfaces of an IsosurfaceMesh in their ramp colours. When transparent, outer (lower)
 * surfaces are more see-through than inner ones, so the inner ones show through.
 */
public class Isosurface {
    private final BranchGroup geometry = SGUtils.createBranchGroup();

    public Isosurface() {
        // callers look at the parent of the live group to know whether it is attached
        geometry.setCapability(BranchGroup.ALLOW_PARENT_READ);
    }

    public BranchGroup getGeometry() {
        return geometry;
    }

    public void updateGeometry(IsosurfaceMesh mesh, boolean transparent, boolean showWireframe) {
        BranchGroup content = SGUtils.createBranchGroup();
        int n = mesh.surfaces.size();
        for (int i = 0; i < n; i++) {
            IsosurfaceMesh.Surface s = mesh.surfaces.get(i);
            Color4f color = new Color4f(s.color);
            color.w = transparent ? 0.3f + 0.7f * (i + 1) / n : 1f;
            ColoredGeometry g = new ColoredGeometry(3, transparent && color.w < 1);
            g.addIndexed(color, s.coords, s.indices);
            Shape3D shape = ColoredGeometryJ3D.createShape(g, true, false, 1);
            if (shape != null) {
                content.addChild(shape);
            }
            if (showWireframe) {
                ColoredGeometry lines = new ColoredGeometry(3, false);
                lines.addIndexed(new Color4f(color.x * 0.5f, color.y * 0.5f, color.z * 0.5f, 1), s.coords, s.indices);
                Shape3D wire = ColoredGeometryJ3D.createShape(lines, false, true, 1);
                if (wire != null) {
                    content.addChild(wire);
                }
            }
        }
        geometry.removeAllChildren();
        geometry.addChild(content);
    }
}
