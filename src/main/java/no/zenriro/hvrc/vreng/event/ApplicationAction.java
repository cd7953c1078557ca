/*
 * Carries an action name plus typed argument arrays, and on activation hands itself to the Handler
 * that the world's application registers. Nothing happens when the component is not in a world or
 * no Handler is registered. The Handler decides what the action string and the arguments mean.
 */
package no.zenriro.hvrc.vreng.event;

import no.zenriro.hvrc.property.Array;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;

/**
 * ApplicationAction passes a string action and an argument list to the application's handler.
 * 
 */
public class ApplicationAction extends SimulationComponent {

    public Property<String> action = addObjectProperty("Action", "");
    /**
     * Each argument list starts empty and holds only its declared element type.
     */
    public final Property<Array> components = addObjectProperty("Components", new Array(new SimulationComponent[] {},
            SimulationComponent.class));
    public final Property<Array> strings = addObjectProperty("Strings", new Array(new String[] {}, String.class));
    public final Property<Array> floats = addObjectProperty("Floats", new Array(new Float[] {}, Float.class));
    public final Property<Array> integers = addObjectProperty("Integers", new Array(new Integer[] {}, Integer.class));
    public final Property<Array> booleans = addObjectProperty("Booleans", new Array(new Boolean[] {}, Boolean.class));

    @EventMethod
    public void activate() {
        World world = getWorld();
        if (world != null) {
            Handler appHandlers = world.getApplication().get(Handler.class);
            if (appHandlers != null) {
                appHandlers.handle(this);
            }
        }
    }

    /**
     * Looked up from the application by this interface type, so one Handler receives every
     * ApplicationAction.
     */
    public interface Handler {
        void handle(ApplicationAction ev);
    }
}
