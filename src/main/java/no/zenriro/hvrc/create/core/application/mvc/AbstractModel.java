package no.zenriro.hvrc.create.core.application.mvc;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.SwingPropertyChangeSupport;

public abstract class AbstractModel {
    private static Logger log = Logger.getLogger(AbstractModel.class.getName());

    protected PropertyChangeSupport propertyChangeSupport;

    /**
     * Initialize the PropertyChangeSupport
     */
    public AbstractModel() {
        // Created without notifyOnEDT, so listeners run on whatever thread fires the change.
        propertyChangeSupport = new SwingPropertyChangeSupport(this);
    }
    
    
    
    /**
     * Add a PropertyChangeListener to the listener list.
     * The listener is registered for all properties.
     * @param listener The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        log.log(Level.FINE, "Add property change listener {0}", listener);
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Remove a PropertyChangeListener from the listener list.
     *
     * @param listener The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        log.log(Level.FINE, "Remove property change listener {0}", listener);
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Report a bound property update to any registered listeners. No event is
     * fired if old and new are equal and non-null.
     * @param propertyName The programmatic name of the property that was changed.
     * @param oldValue The old value of the property.
     * @param newValue The new value of the property.
     */
    protected void firePropertyChange(
            final String propertyName,
            final Object oldValue,
            final Object newValue) {
        log.log(Level.FINE, "{0}, new: {1} ({2}), old: {3} ({4})", new Object[] {propertyName, newValue, (newValue!=null) ? newValue.getClass().getSimpleName():"null", oldValue, (oldValue!=null) ? oldValue.getClass().getSimpleName():"null"});
        // The log line above is written even when no event fires because old and new are equal.
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
