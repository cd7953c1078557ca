package no.zenriro.hvrc.rad.dosim.split;

import java.awt.image.BufferedImage;

import no.zenriro.hvrc.rad.calc.model.ImageLodSource;
import no.zenriro.hvrc.rad.calc.model.ImageLodSource.ImageLod;

import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Tuple3f;

/**
 * Image sources: the activity of a quad spread by the brightness of an image, kept as a pyramid
 * of ever finer levels whose cell weights add up to 1.
 */
public class ImageLodSplitterUtil {
    private static final int MAX_SIZE = 64;

    /**
     * Levels of 1x1, 2x2, ... up to the largest power of two not above the image's longer side
     * (at most 64) cells; each cell weighs the mean brightness of its part of the image. Rows
     * run from the top of the image.
     */
    public static ImageLod[] createLods(BufferedImage image) {
        int n = 1;
        while (n * 2 <= Math.min(MAX_SIZE, Math.max(image.getWidth(), image.getHeight()))) {
            n *= 2;
        }
        int levels = Integer.numberOfTrailingZeros(n) + 1;
        float[] finest = new float[n * n];
        float total = 0;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int x0 = i * image.getWidth() / n, x1 = Math.max(x0 + 1, (i + 1) * image.getWidth() / n);
                int y0 = j * image.getHeight() / n, y1 = Math.max(y0 + 1, (j + 1) * image.getHeight() / n);
                float sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int rgb = image.getRGB(x, y);
                        sum += (0.299f * (rgb >> 16 & 0xff) + 0.587f * (rgb >> 8 & 0xff) + 0.114f * (rgb & 0xff)) * (rgb >>> 24) / (255f * 255f);
                    }
                }
                finest[j * n + i] = sum / ((x1 - x0) * (y1 - y0));
                total += finest[j * n + i];
            }
        }
        for (int k = 0; k < finest.length; k++) {
            finest[k] = total > 0 ? finest[k] / total : 1f / finest.length;
        }
        ImageLod[] lods = new ImageLod[levels];
        lods[levels - 1] = new ImageLod(n, n, finest);
        for (int l = levels - 2; l >= 0; l--) {
            int m = 1 << l;
            float[] finer = lods[l + 1].weights, w = new float[m * m];
            for (int j = 0; j < m; j++) {
                for (int i = 0; i < m; i++) {
                    w[j * m + i] = finer[2 * j * 2 * m + 2 * i] + finer[2 * j * 2 * m + 2 * i + 1]
                            + finer[(2 * j + 1) * 2 * m + 2 * i] + finer[(2 * j + 1) * 2 * m + 2 * i + 1];
                }
            }
            lods[l] = new ImageLod(m, m, w);
        }
        return lods;
    }

    /**
     * Splits an image source for a detector: a cell becomes a point at its centre once it is
     * small enough for its distance or the finest level is reached. The quad lies in the local
     * xy plane, centred, with the image's top at +y.
     */
    public static void split(ImageLodSource source, Tuple3f detector, SplitSettings settings, Fractions fractions) {
        fractions.clear();
        ImageLod[] lods = source.getLods();
        if (lods.length > 0) {
            split(lods, 0, 0, 0, source.getWidth(), source.getHeight(), source.getLocal2world(), detector, settings, fractions);
        }
    }

    private static void split(ImageLod[] lods, int level, int i, int j, float width, float height, Matrix4f m,
            Tuple3f detector, SplitSettings settings, Fractions fractions) {
        ImageLod lod = lods[level];
        float weight = lod.weights[j * lod.width + i];
        if (weight <= 0) {
            return;
        }
        float cw = width / lod.width, ch = height / lod.height;
        float u = -width / 2 + (i + 0.5f) * cw, v = height / 2 - (j + 0.5f) * ch;
        float x = m.m00 * u + m.m01 * v + m.m03, y = m.m10 * u + m.m11 * v + m.m13, z = m.m20 * u + m.m21 * v + m.m23;
        float sx = (float) Math.sqrt(m.m00 * m.m00 + m.m10 * m.m10 + m.m20 * m.m20) * cw;
        float sy = (float) Math.sqrt(m.m01 * m.m01 + m.m11 * m.m11 + m.m21 * m.m21) * ch;
        float size = (float) Math.sqrt(sx * sx + sy * sy);
        float dx = x - detector.x, dy = y - detector.y, dz = z - detector.z;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (level == lods.length - 1 || size <= settings.getMaxPieceSize(distance)) {
            fractions.add(x, y, z, weight);
            return;
        }
        ImageLod finer = lods[level + 1];
        int fx = finer.width / lod.width, fy = finer.height / lod.height;
        for (int b = j * fy; b < (j + 1) * fy; b++) {
            for (int a = i * fx; a < (i + 1) * fx; a++) {
                split(lods, level + 1, a, b, width, height, m, detector, settings, fractions);
            }
        }
    }
}
