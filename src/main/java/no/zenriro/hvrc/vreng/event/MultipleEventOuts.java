/*
 * Exposes one zero-argument event method that fires four EventOut targets in a row, so a single
 * trigger can reach several targets.
 */
package no.zenriro.hvrc.vreng.event;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

/**
 * Gives access to activate 4 EventOut properties
 */
@I18N
public class MultipleEventOuts extends SimulationComponent {

    public final Property<EventOut> out1 = addObjectProperty("Out1", new EventOut());
    public final Property<EventOut> out2 = addObjectProperty("Out2", new EventOut());
    public final Property<EventOut> out3 = addObjectProperty("Out3", new EventOut());
    public final Property<EventOut> out4 = addObjectProperty("Out4", new EventOut());

    @EventMethod
    public void activate() {
        // Fired in order from Out1 to Out4. Because activate takes no arguments,
        // EventUtils.getEventInMethods can list it as a target.
        for (Property<EventOut> outs : new Property[]{out1, out2, out3, out4}) {
            outs.get().invoke();
        }
    }
}
