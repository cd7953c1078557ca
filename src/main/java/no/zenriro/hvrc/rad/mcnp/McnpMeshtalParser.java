package no.zenriro.hvrc.rad.mcnp;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.dosemap.DosemapAnimation;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapBBox;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapGrid;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapSnapshot;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Point3i;

/**
 * Reads the first mesh tally of an MCNP meshtal file written in column form ("Tally bin
 * boundaries" for X, Y and Z, then rows of [energy] x y z result error) into a dose map whose grid
 * nodes are the mesh cell centres, in m.
 */
public class McnpMeshtalParser {

    /**
     * From pSv/s to mSv/h.
     */
    public static final float ps_TO_mh = 3600f * 1e-9f;

    /**
     * @param particleCount the scene's particle count (see McnpExporter.getParticleCount)
     * @param factor scales the tally, e.g. from the quantity's unit to the wanted one
     * @throws IllegalArgumentException when the text holds no mesh tally
     */
    public static DosemapAnimation toDosemapAnimation(String ascii, int particleCount, float factor) {
        String[] lines = ascii.split("\\r?\\n");
        float[][] centres = new float[3][];
        String[] axes = { "X direction:", "Y direction:", "Z direction:" };
        int row = 0;
        for (int a = 0; a < 3; a++) {
            while (row < lines.length && !lines[row].contains(axes[a])) {
                row++;
            }
            if (row == lines.length) {
                throw new IllegalArgumentException("No mesh tally found");
            }
            List<Float> bounds = new ArrayList<>();
            String text = lines[row].substring(lines[row].indexOf(axes[a]) + axes[a].length());
            // Long lists of boundaries may go on over the following lines.
            while (true) {
                for (String t : text.trim().split("\\s+")) {
                    if (!t.isEmpty()) {
                        bounds.add(Float.parseFloat(t));
                    }
                }
                String next = row + 1 < lines.length ? lines[row + 1].trim() : "";
                if (next.isEmpty() || !Character.isDigit(next.charAt(next.charAt(0) == '-' ? 1 : 0))) {
                    break;
                }
                text = lines[++row];
            }
            centres[a] = new float[bounds.size() - 1];
            for (int i = 0; i < centres[a].length; i++) {
                centres[a][i] = (bounds.get(i) + bounds.get(i + 1)) / 2;
            }
        }
        while (row < lines.length && !lines[row].contains("Result")) {
            row++;
        }
        int nx = centres[0].length, ny = centres[1].length, nz = centres[2].length;
        float[] data = new float[nx * ny * nz];
        for (row++; row < lines.length && !lines[row].trim().isEmpty(); row++) {
            String[] t = lines[row].trim().split("\\s+");
            int n = t.length;
            int i = nearest(centres[0], Float.parseFloat(t[n - 5]));
            int j = nearest(centres[1], Float.parseFloat(t[n - 4]));
            int k = nearest(centres[2], Float.parseFloat(t[n - 3]));
            data[i + nx * (j + ny * k)] = (float) (Double.parseDouble(t[n - 2]) * particleCount * factor);
        }
        Vec3 lower = new Vec3(centres[0][0], centres[1][0], centres[2][0]).scale_(0.01f);
        Vec3 upper = new Vec3(centres[0][nx - 1], centres[1][ny - 1], centres[2][nz - 1]).scale_(0.01f);
        DosemapGrid grid = new DosemapGrid(new DosemapBBox(lower, upper), new Point3i(nx, ny, nz));
        return new DosemapAnimation().withAddedSnapshot(new DosemapSnapshot(grid, data, 0));
    }

    private static int nearest(float[] values, float v) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(values[i] - v) < Math.abs(values[best] - v)) {
                best = i;
            }
        }
        return best;
    }
}
