/*
 * Exposes a RuleList as a property alongside name, read-only and locked properties, and listens to
 * its own property changes to push those two flags into the list. After destroy the listener is
 * gone, the list is destroyed and rules.get() returns null.
 */
package no.zenriro.hvrc.create.util.rules;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;

public class RuleSet extends DefaultPropertyOwner implements
		PropertyChangeListener {
	public final Property<String> name = addObjectProperty("Name", "");
	public final Property<RuleList> rules = addObjectProperty("Rules",
			new RuleList());
	public final Property<Boolean> readOnly = addObjectProperty("ReadOnly",
			false);
	public final Property<Boolean> isLocked = addObjectProperty("IsLocked",
			false);
	public RuleSet() {
		addPropertyChangeListener(this);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Events are matched by source identity against the property objects themselves, not by
		// property name.
		if (evt.getSource() == this.readOnly)
			this.rules.get().setReadOnly(readOnly.get());
		else if (evt.getSource() == this.isLocked)
			this.rules.get().setLocked(isLocked.get());
	}

	public void destroy() {
		removePropertyChangeListener(this);
		this.rules.get().destroy();
		this.rules.set(null);
	}
}
