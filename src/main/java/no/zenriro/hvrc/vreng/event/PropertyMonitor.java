/*
 * Fires the Out event whenever a watched property changes. Setting the Property reference moves
 * the one listener from the previously referenced property to the new one, so only the currently
 * referenced property is watched.
 */
package no.zenriro.hvrc.vreng.event;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

@I18N
public class PropertyMonitor extends SimulationComponent {
    
	public final Property<PropertyRef> property = addObjectProperty("Property", new PropertyRef());
	public final Property<EventOut> out = addObjectProperty("Out", new EventOut());
	
    private PropertyChangeListener monitor = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            out.get().invoke();
        }
    };

	@Override
	protected void propertyChange(PropertyChangeEvent evt) {
		
		// Reacts only to changes of its own Property setting; the listener is detached from the
		// old target first, so a retargeted monitor stops firing for the previous property.
		if (evt.getSource() == property) {
			PropertyRef oldValue = (PropertyRef)evt.getOldValue();
			if (oldValue != null && oldValue.property != null)
			    oldValue.property.removeListener(monitor);
			PropertyRef newValue = property.get();
			if (newValue != null && newValue.property != null)
				newValue.property.addWeakListener(monitor);
			else
			    System.out.println("PropertyMonitor new property is null");
		}
	}
}
