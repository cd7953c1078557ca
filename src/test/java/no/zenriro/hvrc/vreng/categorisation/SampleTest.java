/*
 * Creates an object for each sample component kind, sets the ReasonForDeviationInDepth string
 * through the property fetched by name and type, and checks that getValue reads the same text
 * back.
 */
package no.zenriro.hvrc.vreng.categorisation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

/** The properties core and volume samples keep. */
class SampleTest {

    @Test
    void samplesStoreTheReasonForADepthDeviation() {
        // Both are held as plain SimulationComponent, so the lookup by name must work without the
        // concrete class.
        for (SimulationComponent sample : new SimulationComponent[] {
                SimulationObject.create(CoreSample.class).getComponent(CoreSample.class),
                SimulationObject.create(VolumeSample.class).getComponent(VolumeSample.class)}) {
            Property<String> reason = sample.getProperty("ReasonForDeviationInDepth", String.class);
            reason.set("Hit bedrock");
            assertEquals("Hit bedrock", sample.getValue("ReasonForDeviationInDepth", String.class));
        }
    }
}
