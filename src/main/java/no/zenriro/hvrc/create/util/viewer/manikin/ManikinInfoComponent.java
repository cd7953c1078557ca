/*
 * Attaches a ManikinInfo property to a simulation object; each instance takes an individual id
 * from a shared counter starting at "0".
 */
package no.zenriro.hvrc.create.util.viewer.manikin;

import java.util.concurrent.atomic.AtomicInteger;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class ManikinInfoComponent extends SimulationComponent {
	private static final AtomicInteger nextId = new AtomicInteger();
	public final String individualId = "" + nextId.getAndIncrement();
	public final Property<ManikinInfo> manikinInfo = addObjectProperty("ManikinInfo", this);
}
