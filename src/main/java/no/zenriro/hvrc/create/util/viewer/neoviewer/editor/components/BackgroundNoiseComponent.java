/*
 * Holds one integer background-noise property, default 0, and gives each instance a distinct
 * string id from a shared counter: "0", then "1", and so on.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components;

import java.util.concurrent.atomic.AtomicInteger;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class BackgroundNoiseComponent  extends SimulationComponent {
    private static final AtomicInteger nextId = new AtomicInteger();
    public final String individualId = ""+nextId.getAndIncrement();

    public final Property<Integer> backgroundNoise = addObjectProperty("BackgroundNoise", 0);

}
