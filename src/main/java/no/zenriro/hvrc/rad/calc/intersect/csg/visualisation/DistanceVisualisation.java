/*
 * Meshes the zero surface of a distance field in one blocking call. Values are sampled on an
 * (n+1)³ grid over the margin-grown box taken from DistanceOctTree. When threaded, each z layer is
 * one task on a shared pool. Every cell then feeds a marching cube that writes triangles into a
 * fresh IndexedTriangleSink, and the resulting shape goes into a new branch group. The oct tree is
 * used only for its box.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.visualisation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import no.zenriro.hvrc.rad.calc.intersect.csg.distance.DistanceProducer;
import no.zenriro.hvrc.rad.vis.marchingcube.Cube;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;

/**
 * Surface of a distance field sampled on a regular grid over its box.
 */
public class DistanceVisualisation {
    /**
     * One pool is shared by all instances, with one thread per available processor.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    private final DistanceOctTree box;
    private final DistanceProducer distanceProducer;

    public DistanceVisualisation(BBox aabb, DistanceProducer distanceProducer) {
        // the oct tree's grown box keeps a surface lying on the given box inside the grid
        this.box = new DistanceOctTree(aabb, distanceProducer);
        this.distanceProducer = distanceProducer;
    }

    /**
     * Samples divisions cells per axis and meshes the surface, one slab of cells per task when
     * threaded. Blocks until done.
     */
    public BranchGroup update(Appearance appearance, int divisions, boolean useThreading) throws Exception {
        // Zero or negative divisions become one cell per axis.
        int n = Math.max(1, divisions);
        Vec3 lower = box.aabb.getLower(), upper = box.aabb.getUpper();
        float[] step = {(upper.x - lower.x) / n, (upper.y - lower.y) / n, (upper.z - lower.z) / n};
        // The index is (z·(n+1) + j)·(n+1) + i, with x varying fastest. Example: for n=2 there are
        // 27 values, and (i=1, j=2, z=0) sits at index 7.
        float[] values = new float[(n + 1) * (n + 1) * (n + 1)];
        List<Future<?>> futures = new ArrayList<>();
        for (int k = 0; k <= n; k++) {
            final int z = k;
            // Each task writes only its own z layer, so tasks touch disjoint entries of values
            // without locking.
            Runnable slab = () -> {
                Vec3 p = new Vec3();
                for (int j = 0; j <= n; j++) {
                    for (int i = 0; i <= n; i++) {
                        p.set(lower.x + i * step[0], lower.y + j * step[1], lower.z + z * step[2]);
                        // The distance is negated so the inside of the solid lies above the iso
                        // value 0.
                        values[(z * (n + 1) + j) * (n + 1) + i] = -distanceProducer.getDistance(p);
                    }
                }
            };
            if (useThreading) futures.add(executor.submit(slab)); else slab.run();
        }
        for (Future<?> f : futures) {
            // Waiting on every layer before meshing ensures all values are written; a failed
            // task's exception is rethrown wrapped in ExecutionException.
            f.get();
        }
        IndexedTriangleSink sink = new IndexedTriangleSink(appearance);
        Cube cube = new Cube();
        float[] corner = new float[8];
        for (int k = 0; k < n; k++) {
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    for (int c = 0; c < 8; c++) {
                        // The bits of c step the corner by one grid point: bit 0 in x, bit 1 in y
                        // and bit 2 in z, matching the corner order of DistanceOctTree. Example:
                        // c=6 reads (i, j+1, k+1).
                        corner[c] = values[((k + (c >> 2 & 1)) * (n + 1) + j + (c >> 1 & 1)) * (n + 1) + i + (c & 1)];
                    }
                    cube.set(lower.x + i * step[0], lower.y + j * step[1], lower.z + k * step[2],
                            lower.x + (i + 1) * step[0], lower.y + (j + 1) * step[1], lower.z + (k + 1) * step[2], corner);
                    cube.generate(0, sink);
                }
            }
        }
        BranchGroup bg = SGUtils.createBranchGroup();
        Shape3D shape = sink.createShape();
        // createShape returns null when no triangles were emitted, so a field with no surface
        // gives an empty group.
        if (shape != null) {
            bg.addChild(shape);
        }
        return bg;
    }
}
