/*
 * Fires configured EventOut targets and counts presses, releases and clicks on the object this
 * component belongs to. Each handler receives object events for any picked object and returns at
 * once when disabled. It acts only when the event's object is its own.
 */
package no.zenriro.hvrc.vreng.event;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

@I18N
public class MouseTrigger extends SimulationComponent {

    public final Property<Boolean> enabled = addObjectProperty("Enabled", true);
    public final Property<EventOut> pressed = addObjectProperty("Pressed", new EventOut());
    public final Property<EventOut> released = addObjectProperty("Released", new EventOut());
    public final Property<EventOut> clicked = addObjectProperty("Clicked", new EventOut());
    /**
     * Each handled event adds one to its counter; e.g. two presses on the object leave PressCount
     * at 2, whatever the Pressed target is.
     */
    public final Property<Long> pressCount = addObjectProperty("PressCount", 0L);
    public final Property<Long> releaseCount = addObjectProperty("ReleaseCount", 0L);
    public final Property<Long> clickCount = addObjectProperty("ClickCount", 0L);

    @EventMethod(runInEditor = true)
    public void objectPressed(MouseEvent e, SimulationObject obj) {
        if (!enabled.get()) return;
        // Compared by identity, so events on any other object are ignored.
        if (obj == getSimulationObject()) {
            // The property may hold null; the count still increases in that case.
            if (pressed.get() != null) {
                pressed.get().invoke();
            }
            pressCount.set(pressCount.get() + 1);
        }
    }

    @EventMethod(runInEditor = true)
    public void objectReleased(MouseEvent e, SimulationObject obj) {
        if (!enabled.get()) return;
        if (obj == getSimulationObject()) {
            if (released.get() != null) {
                released.get().invoke();
            }
            releaseCount.set(releaseCount.get() + 1);
        }
    }

    @EventMethod(runInEditor = true)
    public void objectClicked(MouseEvent e, SimulationObject obj) {
        if (!enabled.get()) return;
        if (obj == getSimulationObject()) {
            if (clicked.get() != null) {
                clicked.get().invoke();
            }
            clickCount.set(clickCount.get() + 1);
        }
    }
}
