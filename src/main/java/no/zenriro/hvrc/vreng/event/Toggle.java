/*
 * Activation follows a change of On in one of two ways: with IsOnTrigger false, turnOn, turnOff
 * and toggle call activate themselves; with it true, the property listener does so on any change
 * of On, including edits made from outside.
 */
package no.zenriro.hvrc.vreng.event;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

/**
 * Holds an on/off state; {@link #activate()} causes an OnOut or OffOut event depending on the state, followed by an Out event.
 */
@I18N
public class Toggle extends SimulationComponent {

	public final Property<Boolean> on = addObjectProperty("On", false);
	public final Property<Boolean> isOnTrigger = addObjectProperty("IsOnTrigger", false);
	public final Property<EventOut> onOut = addObjectProperty("OnOut", new EventOut());
	public final Property<EventOut> offOut = addObjectProperty("OffOut", new EventOut());
	public final Property<EventOut> out = addObjectProperty("Out", new EventOut());

	@EventMethod(runInEditor = true)
	public void turnOn() {
		on.set(Boolean.TRUE);
		// With IsOnTrigger true, activation is left to propertyChange so it is not triggered here
		// as well.
		if (!isOnTrigger.get()) activate();
	}

	@EventMethod(runInEditor = true)
	public void turnOff() {
		on.set(Boolean.FALSE);
		if (!isOnTrigger.get()) activate();
	}

	@EventMethod(runInEditor = true)
	public void toggle() {
		on.set(!on.get());
		if (!isOnTrigger.get()) activate();
	}

	@EventMethod(runInEditor = true)
	public void activate() {
		if (on.get()) {
			onOut.get().invoke();
		} else {
			offOut.get().invoke();
		}
		out.get().invoke();
	}

	@Override
	protected void propertyChange(PropertyChangeEvent evt) {
		// Reacts only to On; switching IsOnTrigger itself does not activate.
		if (evt.getSource() == this.on)
			if (this.isOnTrigger.get())
				this.activate();
	}

}
