/*
 * Mirrors whether one configured key, the space bar by default, is held, reading the EventSystem's
 * InputState on every update call.
 */
package no.zenriro.hvrc.vreng.event;

import java.awt.event.KeyEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.KeyCode;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

@I18N
public class KeyState extends SimulationComponent {

    public final Property<Boolean> enabled = addObjectProperty("Enabled", true);
    public final Property<KeyCode> key = addObjectProperty("Key", KeyCode.get(KeyEvent.VK_SPACE));
    public final Property<Boolean> isDown = addObjectProperty("IsDown", false);

    @EventMethod
    public void update(float elapsedSeconds) {
        // While disabled, isDown keeps the value from the last enabled update instead of resetting
        // to false.
        if (!enabled.get()) return;
        EventSystem eventSystem = getSystem(EventSystem.class);
        isDown.set(eventSystem.inputState.isKeyDown(key.get().keyCode));
    }
}
