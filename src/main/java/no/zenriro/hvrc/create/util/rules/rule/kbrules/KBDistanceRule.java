/*
 * Checks each distance between pairs of tagged objects against a minimum or maximum bound and
 * draws every measured distance. evaluate asks the world for pairs matching fromTag and toTag,
 * measures each pair through the world's utilities with fromDef and toDef, adds one coloured
 * visualisation per pair and folds every result into a single status. The visualisation list is
 * state shared across calls: evaluate and destroy empty it, and its visibility follows the
 * visualise property.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import java.beans.PropertyChangeEvent;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.VisualisationList;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.util.Pair;

@Deprecated
public class KBDistanceRule extends Rule {

    /**
     * MIN requires a distance of at least value and MAX at most value, both inclusive.
     */
    public enum CardinalityType {MIN, MAX}

    /**
     * The two tags pick the sides of each pair, while the two defs are passed on to the distance
     * calculation; toString names only the tag when its def is empty.
     */
    public final Property<String> fromTag
        = addObjectProperty("FromTag", "");
    public final Property<String> fromDef
        = addObjectProperty("FromDef", "");
    public final Property<String> toTag
        = addObjectProperty("ToTag", "");
    public final Property<String> toDef
        = addObjectProperty("ToDef", "");
    public final Property<CardinalityType> cardinalityType
        = addObjectProperty("CardinalityType", CardinalityType.MIN);
    /**
     * Compared against the measured distance with both bounds inclusive; toString labels it in
     * metres.
     */
    public final Property<Float> value
        = addObjectProperty("Value", 1f);

    /**
     * Holds only the visualisations of the most recent evaluate, since each evaluate destroys the
     * earlier ones first.
     */
    private final VisualisationList visualisations = new VisualisationList();

    /**
     * Only visibility is updated here; changes to tags, defs, cardinality or value take effect at
     * the next evaluate.
     */
    protected void ownerPropertyChange(final PropertyChangeEvent evt) {
        if ( evt.getSource() == super.visualise ) visualisations.setVisible(visualise.get());
    }

    @Override
    public void destroy() {
        visualisations.destroy();
    }

    @Override
    public Status evaluate(final NeoWorld neoWorld) {
        // Dropping the old visualisations first keeps distances from an earlier evaluation off the
        // screen.
        visualisations.destroy();
        status.forceSet(Status.UNKNOWN);

        boolean allOk = true;
        boolean hasPairs = false;

        final Iterable<Pair<NeoObject, NeoObject>> pairs
                = neoWorld.createPairs(fromTag.get(), toTag.get());

        for (final Pair<NeoObject, NeoObject> pair : pairs) {
            final NeoObject one = pair.getFirst();
            final NeoObject other = pair.getSecond();
            // The first element of the pair is measured from and the second to, matching the order
            // of the from and to defs.
            final DistanceResult distanceResult = neoWorld.getUtils()
                    .getDistance(one, other, fromDef.get(), toDef.get());

            // One visualisation is drawn per pair and coloured by the same test as the status.
            addVisualisation(neoWorld, distanceResult);

            final boolean ok = isOK(distanceResult);
            // A single failing pair makes the rule RED, yet the loop still measures and draws
            // every remaining pair.
            allOk = allOk & ok;
            hasPairs = true;
        }

        // With no pairs the status is UNKNOWN rather than GREEN.
        status.forceSet(hasPairs ? (allOk ? Status.GREEN : Status.RED) : Status.UNKNOWN);
        return status.get();
    }

    private NeoVisualisation addVisualisation(final NeoWorld neoWorld, final DistanceResult distanceResult) {
        // The status colour is set here from the same isOK test that evaluate uses.
        final NeoVisualisation distanceVisualisation = new DistanceVisualisation(distanceResult,
                neoWorld.getVisualisationBg());
        distanceVisualisation.setVisible(visualise.get());
        distanceVisualisation.setStatus(isOK(distanceResult) ? Status.GREEN : Status.RED);
        visualisations.add(distanceVisualisation);
        return distanceVisualisation;
    }

    private boolean isOK(final DistanceResult distanceResult) {
        final float distance = distanceResult.getDistance();

        switch (cardinalityType.get()) {
            case MAX:
                // Inclusive bound, so with value 1 a distance of exactly 1.0 passes both MAX and
                // MIN.
                return distance <= value.get();
            case MIN:
                return distance >= value.get();
            default:
                // Reached only for a cardinality not listed above.
                throw new RuntimeException("Unhandled case");
        }
    }

    @Override
    public String toString() {
        // With the defaults this reads "... must be MIN 1.0m", since the value is a Float.
        return "Distance between "
            + (fromDef.get().isEmpty() ? fromTag.get() : (fromDef.get() + " in " + fromTag.get())) + " and "
            + (toDef.get().isEmpty() ? toTag.get() : (toDef.get() + " in " + toTag.get())) + " must be "
                + cardinalityType.get() + " " + value.get() + "m";
    }

}
