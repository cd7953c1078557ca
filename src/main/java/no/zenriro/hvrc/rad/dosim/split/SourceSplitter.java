/*
 * Turns each supported source type into weighted points for one detector, with the weights adding
 * up to 1. Point sources pass through as they are and lines are stepped along. Image and plain
 * quads are subdivided in their local plane, and oct tree sources use their own splitter. A closed
 * mesh is filled with random points on first use, and the resulting oct tree is cached per source
 * for later detectors. In every case the settings decide how large a piece may be.
 */
package no.zenriro.hvrc.rad.dosim.split;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import no.zenriro.hvrc.rad.calc.model.impl.ImmutableClosedMeshSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableImageLodSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableLineSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableOctTreeSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutablePointSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableQuadSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.dosim.scene.WrappedShields;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Tuple3f;

/**
 * Splits every kind of source into weighted points for one detector position, each piece being
 * small enough for its distance (see SplitSettings).
 */
public class SourceSplitter implements LineSplitter {
    /**
     * Caps quad subdivision at six levels, which allows at most 4^6 = 4096 pieces for one quad.
     */
    private static final int MAX_QUAD_DEPTH = 6;
    private static final int VOLUME_SAMPLES = 4000;
    private final SplitSettings settings;
    /**
     * Weak keys let a cached tree go once its source is no longer referenced elsewhere; all access
     * goes through getVolume under its lock.
     */
    private final Map<ImmutableClosedMeshSource, OctTreeSplitter> volumes = new WeakHashMap<>();

    public SourceSplitter(SplitSettings settings) {
        this.settings = settings;
    }

    /**
     * Steps along the line from its start, each step as long as its distance allows; a last bit
     * shorter than allowedRemainingStepFactor of a step joins the step before.
     */
    @Override
    public void splitLineSource(Tuple3f start, Tuple3f end, Tuple3f detector, Fractions fractions) {
        fractions.clear();
        float dx = end.x - start.x, dy = end.y - start.y, dz = end.z - start.z;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length == 0) {
            fractions.add(start.x, start.y, start.z, 1);
            return;
        }
        float s = 0;
        while (s < length) {
            float px = start.x + dx * s / length - detector.x, py = start.y + dy * s / length - detector.y, pz = start.z + dz * s / length - detector.z;
            // The floor of a thousandth of the length keeps the step positive, so the loop ends
            // even when getMaxPieceSize returns 0.
            float step = Math.max(length / 1000, settings.getMaxPieceSize((float) Math.sqrt(px * px + py * py + pz * pz)));
            float next = Math.min(length, s + step);
            // Example: length 10, step 4 and factor 0.6. At s = 4 the next end is 8, which leaves
            // 2; that is below 2.4, so the piece runs to 10 and is 6 long.
            if (length - next < settings.allowedRemainingStepFactor * step) {
                next = length;
            }
            float mid = (s + next) / 2 / length;
            // Each piece stands at its middle with its share of the length, so the weights sum to
            // 1.
            fractions.add(start.x + dx * mid, start.y + dy * mid, start.z + dz * mid, (next - s) / length);
            s = next;
        }
    }

    public void splitLineSource(ImmutableLineSource source, Tuple3f detector, Fractions fractions) {
        splitLineSource(source.getStartPos(), source.getEndPos(), detector, fractions);
    }

    /**
     * Fills fractions for the source; line sources go through lineSplitter.
     */
    public void split(ImmutableSource source, Tuple3f detector, Fractions fractions, LineSplitter lineSplitter) {
        // Cleared here so that every branch, including the oct tree one with a null splitter, ends
        // with only this source's points.
        fractions.clear();
        if (source instanceof ImmutablePointSource point) {
            Vec3 p = point.getPosition();
            fractions.add(p.x, p.y, p.z, 1);
        } else if (source instanceof ImmutableLineSource line) {
            lineSplitter.splitLineSource(line.getStartPos(), line.getEndPos(), detector, fractions);
        } else if (source instanceof ImmutableImageLodSource image) {
            ImageLodSplitterUtil.split(image, detector, settings, fractions);
        } else if (source instanceof ImmutableQuadSource quad) {
            float w = quad.getWidth(), h = quad.getHeight();
            splitQuad(quad.getLocal2world(), -w / 2, w / 2, -h / 2, h / 2, 1, 0, detector, fractions);
        } else if (source instanceof ImmutableOctTreeSource octTree) {
            if (octTree.getOctTreeSplitter() != null) {
                octTree.getOctTreeSplitter().split(detector, fractions, null);
            }
        } else if (source instanceof ImmutableClosedMeshSource mesh) {
            getVolume(mesh).split(detector, fractions, null);
        } else {
            throw new IllegalArgumentException("Unknown source type " + source.getClass().getName());
        }
    }

    /**
     * Quarters the part [u0, u1] x [v0, v1] of the quad's local xy plane until the pieces are
     * small enough.
     */
    private void splitQuad(Matrix4f m, float u0, float u1, float v0, float v1, float weight, int depth, Tuple3f d, Fractions fractions) {
        float u = (u0 + u1) / 2, v = (v0 + v1) / 2;
        float x = m.m00 * u + m.m01 * v + m.m03, y = m.m10 * u + m.m11 * v + m.m13, z = m.m20 * u + m.m21 * v + m.m23;
        // These are the edge vectors of the piece in world space; the length of their sum, the
        // mapped diagonal, is what gets compared with the allowed size.
        float ax = m.m00 * (u1 - u0), ay = m.m10 * (u1 - u0), az = m.m20 * (u1 - u0);
        float bx = m.m01 * (v1 - v0), by = m.m11 * (v1 - v0), bz = m.m21 * (v1 - v0);
        float size = (float) Math.sqrt((ax + bx) * (ax + bx) + (ay + by) * (ay + by) + (az + bz) * (az + bz));
        float distance = (float) Math.sqrt((x - d.x) * (x - d.x) + (y - d.y) * (y - d.y) + (z - d.z) * (z - d.z));
        // The four quarters share the weight equally, so the children of a piece sum to its weight
        // and the whole quad sums to 1.
        if (depth >= MAX_QUAD_DEPTH || size <= settings.getMaxPieceSize(distance)) {
            fractions.add(x, y, z, weight);
            return;
        }
        splitQuad(m, u0, u, v0, v, weight / 4, depth + 1, d, fractions);
        splitQuad(m, u, u1, v0, v, weight / 4, depth + 1, d, fractions);
        splitQuad(m, u0, u, v, v1, weight / 4, depth + 1, d, fractions);
        splitQuad(m, u, u1, v, v1, weight / 4, depth + 1, d, fractions);
    }

    /**
     * The activity of a closed mesh fills its volume: random points inside it, grouped in an oct
     * tree that opens cells by the same distance rule. Made once per source.
     */
    private OctTreeSplitter getVolume(ImmutableClosedMeshSource source) {
        // Lookup, build and put all happen under one lock, so each source is built only once even
        // with concurrent callers; other callers wait while a build runs.
        synchronized (volumes) {
            OctTreeSplitter splitter = volumes.get(source);
            if (splitter == null) {
                float[] c = source.getCoords();
                Matrix4f m = source.getLocalToWorld();
                WrappedShields.MeshShape shape = new WrappedShields.MeshShape(c, source.getIndices(), null);
                List<Vec3> local = new ArrayList<>();
                if (c.length > 0) {
                    // The points are sampled in the mesh's local bounding box and tested against
                    // the local shape. RandomPointsSplitter seeds its generator with the sample
                    // count, so a rebuild gives the same points.
                    RandomPointsSplitter.generateRandomPointsInside(new BBox(c), local, p -> shape.contains(p.x, p.y, p.z),
                            VOLUME_SAMPLES, VOLUME_SAMPLES);
                }
                List<Vec3> world = new ArrayList<>(local.size());
                for (Vec3 p : local) {
                    // Applies the upper three rows of the local-to-world matrix, translation
                    // included, to each point.
                    world.add(new Vec3(m.m00 * p.x + m.m01 * p.y + m.m02 * p.z + m.m03, m.m10 * p.x + m.m11 * p.y + m.m12 * p.z + m.m13,
                            m.m20 * p.x + m.m21 * p.y + m.m22 * p.z + m.m23));
                }
                // The decider opens a cell when diagonal / splitFactor > distance, which means the
                // diagonal exceeds splitFactor times the distance, the same rule getMaxPieceSize
                // uses. minDiameter is used as the smallest cell side instead. With splitFactor
                // 0.5 the factor is 2.
                float factor = settings.splitFactor > 0 ? 1 / settings.splitFactor : 1;
                splitter = OctTreeSplitter.create(world, settings.minDiameter, new OctTreeSplitter.DefaultSplitDecider(factor));
                volumes.put(source, splitter);
            }
            return splitter;
        }
    }
}
