package no.zenriro.hvrc.rad.vis.scalar;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Point3i;

/**
 * A field shown as one small coloured box per sample. An instance holds the boxes of one layer of
 * a grid (one z index).
 */
public class ScalarFieldMesh {

    /**
     * One box: its centre, size, value and colour.
     */
    public static class Data {
        public final Vec3 center;
        public final Vec3 size;
        public final float value;
        public final Color4f color;

        public Data(Vec3 center, Vec3 size, float value, Color4f color) {
            this.center = center;
            this.size = size;
            this.value = value;
            this.color = color;
        }
    }

    public final List<Data> boxes = new ArrayList<>();

    /**
     * Samples the calculator on the grid and makes one layer per z index. Boxes are the grid's
     * cell size times boxSizeScale, in the grid's local space.
     */
    public List<ScalarFieldMesh> generate(GeometryParameters params, float boxSizeScale, boolean interpolateColors,
            boolean skipBelowRamp, PollableProgressTree progress) {
        float[] values = params.calculator.getRadiation(progress, params.grid.createWorldCoordsRef());
        float[] local = params.grid.createLocalCoords();
        Point3i n = params.grid.getSampleCounts();
        Vec3 size = new Vec3(params.grid.getCellSize3());
        size.scale(boxSizeScale);
        List<ScalarFieldMesh> layers = new ArrayList<>();
        int perLayer = n.x * n.y;
        for (int k = 0; k < n.z; k++) {
            ScalarFieldMesh layer = new ScalarFieldMesh();
            for (int s = k * perLayer; s < (k + 1) * perLayer; s++) {
                Data d = createData(local, s, values[s], size, interpolateColors, skipBelowRamp, params.colorRamp);
                if (d != null) {
                    layer.boxes.add(d);
                }
            }
            layers.add(layer);
        }
        return layers;
    }

    /**
     * Boxes of the given size at packed xyz points, one value per point.
     */
    public static List<Data> generate(float[] points, float[] values, Vec3 size, boolean interpolateColors,
            boolean skipBelowRamp, ColorRamp colorRamp) {
        List<Data> result = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            Data d = createData(points, i, values[i], size, interpolateColors, skipBelowRamp, colorRamp);
            if (d != null) {
                result.add(d);
            }
        }
        return result;
    }

    /**
     * The box of point i, or null when skipBelowRamp is set and the value is below the ramp.
     */
    private static Data createData(float[] points, int i, float value, Vec3 size, boolean interpolateColors,
            boolean skipBelowRamp, ColorRamp colorRamp) {
        Color4f color = interpolateColors ? colorRamp.getInterpolatedColorWithAlpha(value) : colorRamp.getColorWithAlpha(value);
        if (skipBelowRamp && color.w == 0) {
            return null;
        }
        color.w = 1;
        return new Data(new Vec3(points[3 * i], points[3 * i + 1], points[3 * i + 2]), size, value, color);
    }
}
