/*
 * Keeps two properties equal in both directions with a single listener registered on both. The
 * listener copies from whichever property fired the event to the other. The slave first takes the
 * master's value, and destroy unregisters the listener from both.
 */
package no.zenriro.hvrc.property.ui;

import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.Property;

public class TwoWayBinding {

    private final PropertyChangeListener listener;
    private final Property master;
    private final Property slave;

    public TwoWayBinding(Property master, Property slave) {
        this.master = master;
        this.slave = slave;

        this.listener = evt -> {
            if(evt.getSource() == master) {
                slave.set(master.get());
            } else if(evt.getSource() == slave) {
                master.set(slave.get());
            }
        };

        master.addListener(listener);
        slave.addListener(listener);
        slave.set(master.get());
    }


    public void destroy() {
        master.removeListener(listener);
        slave.removeListener(listener);
    }
}
