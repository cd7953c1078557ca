/*
 * Keeps a JToggleButton and a Boolean property in step both ways: clicks set the property, and
 * property changes update the selection and the read-only state.
 */
package no.zenriro.hvrc.property.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JToggleButton;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerUtils;

public class JToggleButtonBinding {

    public JToggleButtonBinding(JToggleButton chk, Property<Boolean> prop) {
        // The value is unboxed here, so the property and its value must be non-null.
        chk.setSelected(prop.get());
        PropertyOwnerUtils.applyReadOnly(prop, chk);

        chk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prop.set(chk.isSelected());
            }
        });
        prop.addListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Comparing first skips setSelected when the change came from this button's own
                // click.
                if (prop.get() != chk.isSelected()) {
                    chk.setSelected(prop.get());
                }
                PropertyOwnerUtils.applyReadOnly(prop, chk);
            }
        });
    }
}
