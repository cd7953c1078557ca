package no.zenriro.hvrc.rad.http;

import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.rad.vis.marchingcube.MarchingCubeConfig;

/**
 * The settings of a radiation visualisation. A visualisation kind whose config is null (or false)
 * is not asked for.
 */
public class RadVisXmlUtils {

    /**
     * A horizontal slice at height y, drawn as lines or filled bands.
     */
    public static class MarchingSquareConfig {
        public float y;
        public boolean filled;
    }

    /**
     * Boxes at the grid samples, of the grid cell size times scale.
     */
    public static class ScalarFieldConfig {
        public float scale = 1;
    }

    public static class VisualisationConfig {
        public final RadiationGrid grid;
        public final ColorRamp colorRamp;
        public final boolean isosurface;
        public final MarchingCubeConfig marchingCubeConfig;
        public final MarchingSquareConfig marchingSquareConfig;
        public final ScalarFieldConfig scalarFieldConfig;
        public final boolean pointCloud;
        public final int maxPointCount;

        public VisualisationConfig(RadiationGrid grid, ColorRamp colorRamp, boolean isosurface, MarchingCubeConfig marchingCubeConfig,
                MarchingSquareConfig marchingSquareConfig, ScalarFieldConfig scalarFieldConfig, boolean pointCloud, int maxPointCount) {
            this.grid = grid;
            this.colorRamp = colorRamp;
            this.isosurface = isosurface;
            this.marchingCubeConfig = marchingCubeConfig;
            this.marchingSquareConfig = marchingSquareConfig;
            this.scalarFieldConfig = scalarFieldConfig;
            this.pointCloud = pointCloud;
            this.maxPointCount = maxPointCount;
        }
    }
}
