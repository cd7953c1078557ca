/*
 * Forwards each update, including while in the editor, to the Method event; an unset event is
 * skipped.
 */
package no.zenriro.hvrc.vreng.event;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class RunInEditor extends SimulationComponent {

	public final Property<EventOut> otherMethod = addObjectProperty("Method", EventOut.class);

	@EventMethod(runInEditor = true)
	public void update(float tpf) {
		EventOut out = otherMethod.get();
		if (out != null) {
			out.invoke();
		}
	}

}
