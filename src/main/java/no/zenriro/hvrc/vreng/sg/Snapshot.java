/*
 * Keeps a snapshot of another component's property values and turns it into undoable edits.
 * Selecting a target creates one dynamic property for each serialized target property except Name,
 * holding the value read at that moment, and publishes these next to the fixed Target property.
 * createSetEdit records a selected component's current values into the snapshot, and
 * createApplyEdit writes the snapshot values back onto a component. Properties are matched by
 * name; names the other component lacks are skipped.
 */
package no.zenriro.hvrc.vreng.sg;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

@I18N
public class Snapshot extends SimulationComponent {
	public final Property<SimulationComponent> target = addObjectProperty("Target", SimulationComponent.class);
	private final List<Property> dynamicProps = new ArrayList<Property>();
	private final List<Property> staticProps = new ArrayList<Property>(); 

	public Snapshot() {
		// Target is the only fixed property; the rest are rebuilt each time it changes.
		staticProps.add(target);
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		super.propertyChange(e);
		if (e.getSource() == target) {
			synchronized(dynamicProps) {
				// The old dynamic properties are removed from the published list before new ones
				// are added, so switching targets leaves no duplicates.
				ownerImpl.publicFields.removeAll(dynamicProps);
				dynamicProps.clear();
				if (target.get() != null) {
					for (Iterator iter = target.get().iterator(); iter.hasNext();) {
						Property p = (Property) iter.next();
						if (!"Name".equals(p.getName()) && p.serialize) {
							ObjectSetGet setGet = new ObjectSetGet(p.getType(), p.get());
							Property dynamicProp = new Property(this, propertyListener, p.getName(), setGet);
							dynamicProps.add(dynamicProp);
						}
					}
				}
				ownerImpl.publicFields.addAll(dynamicProps);
			}
		}
	}

	public Edit createSetEdit(SimulationComponent selected) {
		// Returns null without a target or a selection. When no names match, it returns an empty
		// Edits.
		if (target.get() == null || selected == null)
			return null;
		ArrayList<Edit> edits = new ArrayList<Edit>();
		for (Property p : dynamicProps) {
			if (selected.getProperty(p.getName()) != null) {
				Object value = selected.getProperty(p.getName()).get();
				edits.add(new SetPropertyEdit(p, p.get(), value));
			}
		}
		return new Edits(edits);
	}

	public Edit createApplyEdit(SimulationComponent selected) {
		if (target.get() == null || selected == null)
			return null;
		ArrayList<Edit> edits = new ArrayList<Edit>();
		for (Property p : dynamicProps) {
			Property selProp = selected.getProperty(p.getName());
			if (selProp != null) {
				// Each edit records the selected component's current value as the old value, so
				// undo restores it.
				edits.add(new SetPropertyEdit(selProp, selProp.get(), p.get()));
			}
		}
		return new Edits(edits);
	}
}
