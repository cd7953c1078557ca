/*
 * Copies the master property's value into the slave once at construction and again on every master
 * change; destroy stops further copying.
 */
package no.zenriro.hvrc.property.ui;

import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.Property;

public class OneWayBinding {

    private final PropertyChangeListener listener;
    private final Property master;

    public OneWayBinding(Property master, Property slave) {
        this.master = master;

        this.listener = evt -> slave.set(master.get());

        master.addListener(listener);
        slave.set(master.get());
    }


    public void destroy() {
        master.removeListener(listener);
    }
}
