/*
 * Computes a dose value at each requested point by summing the contributions of every source of a
 * scene through its shields. The constructor reads the scene once and turns each source's isotope
 * activities and spectrum peaks into parallel energy and photon-rate arrays. It also wraps the
 * shields as solids that a path can be cut against. getRadiation deals the points out in chunks to
 * the calling thread and to any helpers on the user's pool. Each point goes through calculate,
 * which splits every source into weighted points, fills the layer list with fillLayers, and adds
 * the point kernel over all gamma lines. Each worker owns its scratch Work, so the only shared
 * write is to disjoint cells of the result array.
 */
package no.zenriro.hvrc.rad.dosim.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.intersect.Segment;
import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsMemory;
import no.zenriro.hvrc.rad.calc.model.EnergySpectrumPeak;
import no.zenriro.hvrc.rad.calc.model.IsotopeActivity;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.calc.model.impl.ToImmutable;
import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1Calculator;
import no.zenriro.hvrc.rad.dosim.split.Fractions;
import no.zenriro.hvrc.rad.dosim.split.LineSplitter;
import no.zenriro.hvrc.rad.dosim.split.SourceSplitter;
import no.zenriro.hvrc.rad.dosim.split.SplitSettings;
import no.zenriro.hvrc.rad.dosim.utils.RadIsotopeDatabase;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Dose at points from all sources of a scene through its shields. Each source is split into
 * weighted points for the detector; for each point and each gamma line the point kernel is
 * applied with the material lengths the straight path crosses (positions in metres, lengths in
 * cm), plus the source's own shielding layers.
 */
public class SceneCalculator implements RadiationCalculator {
    /**
     * Distances below this (cm) are raised to it, which keeps a detector on a source finite.
     */
    private static final float MIN_DISTANCE_CM = 1f;
    /**
     * The number of points a worker claims at once; for example, 130 points make 3 chunks of 64,
     * 64 and 2.
     */
    private static final int POINTS_PER_CHUNK = 64;

    /**
     * energies[i] and photonRates[i] describe one gamma line; the arrays have the same length and
     * are never empty, because the constructor only keeps sources that have lines.
     */
    private static class PreparedSource {
        final ImmutableSource source;
        final float[] energies;
        final float[] photonRates;

        PreparedSource(ImmutableSource source, float[] energies, float[] photonRates) {
            this.source = source;
            this.energies = energies;
            this.photonRates = photonRates;
        }
    }

    /**
     * Scratch space of one thread.
     */
    private static class Work {
        /**
         * Every object here is overwritten for each point or source, so it must not be shared
         * between threads; each worker run creates its own Work.
         */
        final Fractions fractions = new Fractions();
        final PointKernel1Calculator.Layers layers = new PointKernel1Calculator.Layers();
        final Segment segment = new Segment(new Vec3(), new Vec3());
        final Segments parts = new Segments();
        final Segments covered = new Segments();
        final Segments tmp = new Segments();
        final SegmentsMemory memory = new SegmentsMemory();
        final Vec3 detector = new Vec3();
        final Vec3 from = new Vec3();
    }

    /**
     * Only the sources that have at least one line; the others are left out and cost no splitting.
     */
    private final List<PreparedSource> sources = new ArrayList<>();
    private final WrappedShields shields;
    private final SceneCalculatorUser user;
    /**
     * Read in fillLayers to pick between counting each shield's full crossing and counting only
     * the stretch not yet claimed by an earlier shield.
     */
    private final boolean fixOverlap;
    private final LineSplitter lineSplitter;
    private final SourceSplitter splitter;

    /**
     * @param fixOverlap count a stretch of path inside several shields only once, for the shield
     *                   listed first
     */
    public SceneCalculator(Scene scene, SceneCalculatorUser user, boolean fixOverlap, LineSplitter lineSplitter, SplitSettings splitSettings) {
        // Everything after this point reads the immutable form, not the given scene.
        ImmutableScene immutable = ToImmutable.toImmutableScene(scene);
        this.user = user;
        this.fixOverlap = fixOverlap;
        this.splitter = new SourceSplitter(splitSettings);
        // With no line splitter given, the SourceSplitter itself is passed as the line splitter on
        // each split.
        this.lineSplitter = lineSplitter != null ? lineSplitter : splitter;
        this.shields = new WrappedShields(immutable.getShields());
        for (ImmutableSource s : immutable.getSources()) {
            List<float[]> lines = new ArrayList<>();
            for (IsotopeActivity a : s.getActivities().getIsotopeActivities()) {
                // Isotope names the database does not know are skipped without error, so they add
                // no lines.
                RadIsotopeDatabase.Isotope isotope = RadIsotopeDatabase.getIsotope(a.name);
                if (isotope != null) {
                    for (int i = 0; i < isotope.energies.length; i++) {
                        // The rate of a line is the activity times that line's yield; for example,
                        // activity 1000 with yield 0.85 gives 850.
                        lines.add(new float[] {isotope.energies[i], a.activity * isotope.yields[i]});
                    }
                }
            }
            // Spectrum peaks carry their yield directly as the rate, with no activity factor.
            for (EnergySpectrumPeak p : s.getActivities().getEnergySpectrum()) {
                lines.add(new float[] {p.energy, p.yield});
            }
            // The list of pairs is moved into two parallel arrays so the inner loop in calculate
            // indexes plain floats.
            float[] e = new float[lines.size()], r = new float[lines.size()];
            for (int i = 0; i < e.length; i++) {
                e[i] = lines.get(i)[0];
                r[i] = lines.get(i)[1];
            }
            if (e.length > 0) {
                sources.add(new PreparedSource(s, e, r));
            }
        }
    }

    @Override
    public float[] getRadiation(float[] coords) {
        // Runs without progress reporting or cancel checks.
        return getRadiation(null, coords);
    }

    /**
     * Spreads the points over the user's pool in chunks; the calling thread takes chunks too, so
     * a busy pool never blocks it. After a cancel the remaining points stay 0.
     */
    @Override
    public float[] getRadiation(PollableProgressTree progress, float[] coords) {
        // Three coordinates per point; any trailing values that do not make a whole point are
        // ignored, and points that are never computed stay 0.
        int points = coords.length / 3;
        float[] result = new float[points];
        // Rounds up; for example, (130 + 63) / 64 = 3. With zero points there are zero chunks, the
        // latch starts at 0, and await returns at once.
        int chunks = (points + POINTS_PER_CHUNK - 1) / POINTS_PER_CHUNK;
        AtomicInteger next = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        // Counted down once for every chunk, including skipped ones, so await ends only when every
        // chunk has been claimed and handled.
        CountDownLatch finished = new CountDownLatch(chunks);
        Runnable worker = () -> {
            Work work = new Work();
            int chunk;
            // getAndIncrement hands each chunk index to exactly one thread; a worker stops when
            // the index runs past the last chunk.
            while ((chunk = next.getAndIncrement()) < chunks) {
                // After a cancel, claimed chunks are skipped but still counted, so the latch still
                // reaches zero.
                if (progress == null || !progress.isCancelled()) {
                    // The last chunk is clipped at points, so it may hold fewer than 64.
                    for (int p = chunk * POINTS_PER_CHUNK; p < Math.min(points, (chunk + 1) * POINTS_PER_CHUNK); p++) {
                        result[p] = calculate(coords[3 * p], coords[3 * p + 1], coords[3 * p + 2], work);
                    }
                }
                finished.countDown();
                if (progress != null) {
                    // The fraction of chunks finished so far; for example, 2 of 3 gives about
                    // 0.667.
                    progress.setProgress(done.incrementAndGet() / (float) chunks);
                }
            }
        };
        if (user.executor != null) {
            // The calling thread works too, so at most chunks - 1 helpers are useful; with a
            // single chunk no helper is started. Helpers that start after all chunks are claimed
            // leave at once.
            int helpers = Math.min(chunks - 1, Runtime.getRuntime().availableProcessors());
            for (int i = 0; i < helpers; i++) {
                user.executor.execute(worker);
            }
        }
        // The caller takes chunks itself, so progress is made even when no pool thread ever runs.
        worker.run();
        try {
            // Waits for chunks still being worked on by helpers. On interrupt it restores the flag
            // and stops waiting.
            finished.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (progress != null) {
            // Set to 1 at the end, also after a cancel.
            progress.setProgress(1);
        }
        return result;
    }

    /**
     * Sums in double over all sources, split points and lines, then scales once into the shown
     * unit. Each split point's photon rate is multiplied by its weight before the kernel is
     * applied.
     */
    private float calculate(float x, float y, float z, Work w) {
        w.detector.set(x, y, z);
        PointKernel1Calculator calculator = user.calculator;
        double sum = 0;
        for (PreparedSource ps : sources) {
            // Refills w.fractions for this source as seen from the detector.
            splitter.split(ps.source, w.detector, w.fractions, lineSplitter);
            for (int f = 0; f < w.fractions.size(); f++) {
                w.fractions.getPosition(f, w.from);
                float dx = x - w.from.x, dy = y - w.from.y, dz = z - w.from.z;
                float distanceM = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Must come after getPosition, because fillLayers builds the path from w.from,
                // which that call has just set.
                fillLayers(ps.source, distanceM, w);
                // Metres to centimetres, with a floor: 0.004 m gives 0.4 cm, which is raised to 1
                // cm.
                float distanceCm = Math.max(MIN_DISTANCE_CM, 100 * distanceM);
                float weight = w.fractions.getWeight(f);
                for (int l = 0; l < ps.energies.length; l++) {
                    sum += calculator.calculate(ps.energies[l], ps.photonRates[l] * weight, distanceCm, w.layers);
                }
            }
        }
        return (float) (sum * user.getUnitFactor());
    }

    /**
     * The source's own layers and the lengths (cm) the path from w.from to w.detector runs
     * through each shield.
     */
    private void fillLayers(ImmutableSource source, float distanceM, Work w) {
        // Layers are reused from the previous point, so they are cleared before anything is added.
        w.layers.clear();
        for (Map.Entry<String, Float> layer : source.getShielding().getLayers().entrySet()) {
            // The source's own shielding, as material name and value, is always added and always
            // with buildup.
            w.layers.add(layer.getKey(), layer.getValue(), true);
        }
        // With no shields, or a zero-length path, only the source's own layers apply, and no
        // degenerate segment is cut.
        if (shields.shields.isEmpty() || distanceM == 0) {
            return;
        }
        // The shield parts come back as fractions of this segment's parameter range, so the length
        // in cm is 100 * distanceM * fraction; for example, 2 m with a part of 0.25 gives 50 cm.
        w.segment.set(w.from, w.detector);
        w.covered.clear();
        for (WrappedShields.WrappedShield shield : shields.shields) {
            // The memory is cleared before each shield's query.
            w.memory.clear();
            shield.getSegments(w.segment, w.parts, w.memory);
            if (w.parts.segmentCount == 0) {
                continue;
            }
            float inside;
            if (fixOverlap) {
                // This shield counts only what earlier shields have not covered; then its parts
                // join the covered set. For example, if A covers 0.2 to 0.6 and B covers 0.4 to
                // 0.8, B counts 0.2 and the covered set becomes 0.2 to 0.8. List order decides
                // which shield owns an overlap.
                Segments.difference(w.parts, w.covered, w.tmp);
                inside = w.tmp.getTotal();
                Segments.unite(w.covered, w.parts, w.tmp);
                // unite wrote into tmp, which is reused as scratch for the next shield, so the
                // union is moved into covered here.
                w.covered.set(w.tmp);
            } else {
                // Without the fix, a stretch inside several shields is counted once for each of
                // them.
                inside = w.parts.getTotal();
            }
            // A shield whose parts add up to zero length adds no layer.
            if (inside > 0) {
                w.layers.add(shield.material, 100 * distanceM * inside, shield.useBuildup);
            }
        }
    }
}
