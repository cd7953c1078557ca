package no.zenriro.hvrc.rad.vis.marchingcube;

import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.isosurface.Isosurface;
import no.zenriro.hvrc.rad.vis.isosurface.IsosurfaceMesh;
import no.zenriro.hvrc.rad.vis.util.ColoredGeometryJ3D;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.utils.universe.ViewingPlatform;

/**
 * Marching cube surfaces of values already sampled on a grid, one per colour ramp level, drawn
 * see-through and sorted for the given view.
 */
public class MarchingCube {
    private final ViewingPlatform viewingPlatform;
    private final Isosurface isosurface = new Isosurface();
    private boolean showWireframe = true;
    private boolean showOnlySurrounding = false;

    public MarchingCube(ViewingPlatform viewingPlatform) {
        this.viewingPlatform = viewingPlatform;
    }

    public BranchGroup getGeometry() {
        return isosurface.getGeometry();
    }

    public void setShowWireframe(boolean showWireframe) {
        this.showWireframe = showWireframe;
    }

    /**
     * Shows only the outermost surface, the one of the lowest level the values cross.
     */
    public void setShowOnlySurrounding(boolean showOnlySurrounding) {
        this.showOnlySurrounding = showOnlySurrounding;
    }

    /**
     * @param values one value per sample of params.grid
     */
    public void updateGeometry(GeometryParameters params, float[] values) {
        IsosurfaceMesh mesh = new IsosurfaceMesh(params.grid, params.colorRamp, values);
        if (showOnlySurrounding) {
            IsosurfaceMesh.Surface outer = null;
            for (IsosurfaceMesh.Surface s : mesh.surfaces) {
                if (outer == null && s.indices.length > 0) {
                    outer = s;
                }
            }
            mesh.surfaces.clear();
            if (outer != null) {
                mesh.surfaces.add(outer);
            }
        }
        isosurface.updateGeometry(mesh, true, showWireframe);
        ColoredGeometryJ3D.enableTransparencySorting(viewingPlatform);
    }
}
