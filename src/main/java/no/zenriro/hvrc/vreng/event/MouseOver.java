/*
 * Holds a flag that MouseOverManager sets true while the pointer is over this component's object,
 * and false after the pointer leaves.
 */
package no.zenriro.hvrc.vreng.event;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

@I18N
public class MouseOver extends SimulationComponent {

    public final Property<Boolean> isOver = addObjectProperty("IsOver", false);
}
