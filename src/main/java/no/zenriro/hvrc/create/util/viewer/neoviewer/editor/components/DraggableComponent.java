/*
 * Holds one boolean draggable flag, default false, and gives each instance a distinct string id
 * from a shared counter, starting at "0".
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components;

import java.util.concurrent.atomic.AtomicInteger;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class DraggableComponent extends SimulationComponent {
    private static final AtomicInteger nextId = new AtomicInteger();
    public final String individualId = ""+nextId.getAndIncrement();

    public final Property<Boolean> draggable = addObjectProperty("Draggable", false);

}
