/*
 * Passes only when the world's background noise is at most MaxBackgroundNoise and, for every
 * manikin pair from createPairs, the speech level implied by the distance between their eye
 * positions is no worse than NoiseLevel. evaluate drops the previous spheres, and populatePoints
 * fills allPoints and invalidPoints. addVisualisations then draws a sphere at each eye with the
 * radius of the configured level, red when that eye belongs to a failing pair. Both sets are
 * rebuilt on every evaluation.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import java.beans.PropertyChangeEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.VisualisationList;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.SphereVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.Pair;

@Deprecated
public class KBBackgroundNoiseRule extends Rule {
    public static final String MANIKIN = "manikin";
    /**
     * Levels run from best to worst, and the ordinal comparison in isNoiseLevelOk depends on this
     * order.
     */
    public enum NoiseLevel {
        NORMAL(82),
        RAISED(88),
        VERY_LOUD(92),
        NOT_INTELLIGIBLE(Float.MAX_VALUE);

        private final float dbAtZeroDistance;

        NoiseLevel(final float db) {
            this.dbAtZeroDistance = db;
        }

        /**
         * For example, NORMAL at background 65 gives (82 - 65) / 7.8 ≈ 2.18 and 2^2.18 ≈ 4.53,
         * minus 1 ≈ 3.53 before UnitConverter.toMetres; the raw value is 0 when the background
         * equals the level's figure and negative above it.
         */
        public float getDistance(final float backgroundNoise) {
            if (this == NOT_INTELLIGIBLE) return Float.MAX_VALUE;
            return (float) UnitConverter.toMetres(Math.pow(2, (dbAtZeroDistance - backgroundNoise) / 7.8) - 1d);
        }

        /**
         * Returns the first level in declaration order whose distance exceeds the given distance,
         * so the closest band wins. NOT_INTELLIGIBLE's MAX_VALUE catches any finite distance the
         * others miss, and the final return is reached only for a distance not below MAX_VALUE, or
         * NaN.
         */
        public static NoiseLevel get(final float distance, final float backgroundNoise) {
            for (final NoiseLevel noiseLevel : values()) {
                if (distance < noiseLevel.getDistance(backgroundNoise))
                    return noiseLevel;
            }

            return NOT_INTELLIGIBLE;
        }
    }

    public final Property<Integer> maxBackgroundNoise
        = addObjectProperty("MaxBackgroundNoise", 65);
    public final Property<NoiseLevel> noiseLevel
        = addObjectProperty("NoiseLevel", NoiseLevel.NORMAL);


    private final VisualisationList visualisations = new VisualisationList();
    private NeoWorld world;
    /**
     * Keyed by the matrices from getEyePositionWorld; an eye met in several pairs is stored once
     * when its matrices compare equal, and so gets one sphere.
     */
    private final Set<Mat4> allPoints = new HashSet<>();
    private final Set<Mat4> invalidPoints = new HashSet<>();

    protected void ownerPropertyChange(final PropertyChangeEvent evt) {
        if ( evt.getSource() == super.visualise )
            visualisations.setVisible(visualise.get());
    }

    @Override
    public void destroy() {
        visualisations.destroy();
    }

    @Override
    public Status evaluate(final NeoWorld world) {
        this.world = world;
        // The previous spheres are destroyed before new ones are built, so repeated evaluations do
        // not stack visualisations.
        visualisations.destroy();
        status.forceSet(Rule.Status.UNKNOWN);

        final boolean allOk = populatePoints();
        addVisualisations(world, allPoints, invalidPoints);

        status.forceSet(allOk ? Status.GREEN : Status.RED);
        return status.get();
    }

    private boolean populatePoints() {
        invalidPoints.clear();
        allPoints.clear();

        final float backgroundNoise = world.getBackgroundNoise();
        // When there are no usable pairs, this background check alone decides the result.
        boolean allOk = backgroundNoise <= maxBackgroundNoise.get();

        final Iterable<Pair<NeoObject, NeoObject>> pairs = world.createPairs(MANIKIN, MANIKIN);

        for (final Pair<NeoObject, NeoObject> pair : pairs) {
            final Mat4 m1 = pair.getFirst().getEyePositionWorld();
            final Mat4 m2 = pair.getSecond().getEyePositionWorld();
            // Pairs with a missing eye position are skipped and neither pass nor fail.
            if ( m1 == null || m2 == null ) continue;

            final boolean isOk = isNoiseLevelOk(m1, m2, backgroundNoise);
            allOk &= isOk;

            allPoints.add(m1);
            allPoints.add(m2);
            // Both eyes of a failing pair are marked, even if one of them passes with every other
            // manikin.
            if (!isOk) {
                invalidPoints.add(m1);
                invalidPoints.add(m2);
            }
        }

        return allOk;
    }

    private void addVisualisations(final NeoWorld world,
                                   final Set<Mat4> matrices, final Set<Mat4> invalidPoints) {
        // Every sphere gets the same radius, the distance of the configured level at the current
        // background noise.
        final float distance = noiseLevel.get().getDistance(world.getBackgroundNoise());
        for (final Mat4 matrix : matrices) {
            final Vec3 translation = matrix.getTranslation();

            NeoVisualisation v = new SphereVisualisation(translation, distance, world.getVisualisationBg());

            if (invalidPoints.contains(matrix)) {
                v.setStatus(Status.RED);
            } else {
                v.setStatus(Status.GREEN);
            }

            v.setVisible(visualise.get());
            visualisations.add(v);
        }
    }

    private boolean isNoiseLevelOk(final Mat4 m1, final Mat4 m2, final float backgroundNoise) {
        // Passes when the computed level comes no later than the configured one; with RAISED
        // configured, NORMAL and RAISED pass, while VERY_LOUD and NOT_INTELLIGIBLE fail.
        return calculateNoiseLevel(m1, m2, backgroundNoise).ordinal()
                    <= noiseLevel.get().ordinal();
    }

    private NoiseLevel calculateNoiseLevel(final Mat4 m1, final Mat4 m2, final float backgroundNoise) {
        final float distance = m1.distance(m2);
        return NoiseLevel.get(distance, backgroundNoise);
    }

    @Override
    public String toString() {
        return "Bacground noise must be less than " + maxBackgroundNoise.get() + " and noise level between manikins must be less than " + noiseLevel.get();
    }

}
