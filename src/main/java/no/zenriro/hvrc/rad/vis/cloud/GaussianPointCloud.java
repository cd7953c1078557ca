/*
 * Builds point-cloud geometry for a radiation field in two steps. createGaussianPointCloudMeshes
 * asks the calculator for values at the grid's world sample positions, picks up to 16 hot spots
 * and fills each with scattered, coloured points. updateGeometry then turns those points into
 * shapes and swaps them into the single group returned by getGeometry. The settings are plain
 * fields read at call time, so a change takes effect on the next computation or rebuild.
 */
package no.zenriro.hvrc.rad.vis.cloud;

import java.util.List;
import java.util.Random;

import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.rad.vis.util.ColoredGeometryJ3D;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.utils.universe.ViewingPlatform;

/**
 * Shows a field as point clouds around its hot spots (see GaussianPointCloudMesh).
 */
public class GaussianPointCloud {
    private static final int MAX_HOTSPOTS = 16;
    private final ViewingPlatform viewingPlatform;
    private final BranchGroup geometry = SGUtils.createBranchGroup();
    private boolean useLod = true;
    private float std = 1f;
    private float yFlatten = 1f;
    private int nPointPr = 16000;
    private float dRadius = 0.1f;
    private PointParameters pointParameters = new PointParameters(10, true);
    private boolean useSpherical = false;

    public GaussianPointCloud(ViewingPlatform viewingPlatform) {
        this.viewingPlatform = viewingPlatform;
        // callers look at the parent of the live group to know whether it is attached
        geometry.setCapability(BranchGroup.ALLOW_PARENT_READ);
    }

    public void setUseLod(boolean useLod) {
        this.useLod = useLod;
    }

    public void setSTD(float std) {
        this.std = std;
    }

    public void setYFlatten(float yFlatten) {
        this.yFlatten = yFlatten;
    }

    /**
     * Points per hot spot.
     */
    public void setNPointPr(int nPointPr) {
        this.nPointPr = nPointPr;
    }

    public void setdRadius(float dRadius) {
        this.dRadius = dRadius;
    }

    public void setPointParameters(PointParameters pointParameters) {
        this.pointParameters = pointParameters;
    }

    public void setUseSpherical(boolean useSpherical) {
        this.useSpherical = useSpherical;
    }

    public BranchGroup getGeometry() {
        return geometry;
    }

    public List<GaussianPointCloudMesh.Hotspot> createGaussianPointCloudMeshes(GeometryParameters params, PollableProgressTree progress) {
        // The returned values are indexed like the grid samples. The coordinate array is the
        // grid's shared one and is only read here.
        float[] values = params.calculator.getRadiation(progress, params.grid.createWorldCoordsRef());
        List<GaussianPointCloudMesh.Hotspot> hotspots = GaussianPointCloudMesh.findHotspots(params.grid, params.colorRamp, values, MAX_HOTSPOTS);
        // The fixed seed and the hot-spot order (strongest first) make the same inputs give the
        // same points every time.
        Random random = new Random(1);
        for (GaussianPointCloudMesh.Hotspot h : hotspots) {
            GaussianPointCloudMesh.scatter(h, params.grid, params.colorRamp, values, nPointPr, std, yFlatten, dRadius, useSpherical, random);
        }
        return hotspots;
    }

    public void updateGeometry(List<GaussianPointCloudMesh.Hotspot> hotspots) {
        BranchGroup content = SGUtils.createBranchGroup();
        for (GaussianPointCloudMesh.Hotspot h : hotspots) {
            // All of a hot spot's points fell below the ramp, so there is nothing to draw.
            if (h.coords.length == 0) {
                continue;
            }
            if (useLod) {
                // The bounds are a cube three deviations out each way. For example, std 1 around
                // (2, 0, 0) gives (-1, -3, -3) to (5, 3, 3).
                float r = 3 * std;
                Vec3 p = h.position;
                content.addChild(LodCloud.createLodPoints(h.coords, h.colors, pointParameters,
                        new Vec3(p.x - r, p.y - r, p.z - r), new Vec3(p.x + r, p.y + r, p.z + r)));
            } else {
                content.addChild(LodCloud.createPoints(h.coords, h.colors, h.coords.length / 3, pointParameters.pointSize, 1f));
                // The optional second layer draws the same points at twice the size, with 0.25
                // where the first layer has 1f.
                if (pointParameters.use2Points) {
                    content.addChild(LodCloud.createPoints(h.coords, h.colors, h.coords.length / 3, 2 * pointParameters.pointSize, 0.25f));
                }
            }
        }
        // The new content is built in full before the swap, so the live group is empty only
        // between these two calls.
        geometry.removeAllChildren();
        geometry.addChild(content);
        if (pointParameters.use2Points) {
            ColoredGeometryJ3D.enableTransparencySorting(viewingPlatform);
        }
    }
}
