package no.zenriro.hvrc.property.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.SetDirectly;

/**
 * Combo box offering two texts for a boolean property: index 0 means true and index 1 means false.
 * Property changes select the matching entry and apply the read-only state. Choosing an entry or
 * leaving the field sends a change request through the editor listener.
 */
public class BooleanPropertyCombo extends JComboBox implements PropertyChangeListener, FocusListener, ActionListener {
    private final Property<Boolean> property;
    private final PropertyEditorListener listener;

    public BooleanPropertyCombo(Property<Boolean> property, String trueText, String falseText) {
        // Defaults to a SetDirectly listener.
        this(property, trueText, falseText, new SetDirectly());
    }

    public BooleanPropertyCombo(Property<Boolean> property, String trueText, String falseText, PropertyEditorListener listener) {
        this.property = property;
        this.listener = listener;
        // The combo registers itself, so the weak registration lasts as long as the combo is
        // reachable.
        property.addWeakListener(this);
        String[] strings = new String[]{trueText, falseText};
        DefaultComboBoxModel model = new DefaultComboBoxModel(strings);
        addFocusListener(this);
        addActionListener(this);
        setModel(model);
        // Loads the current value and read-only state before the user sees the box.
        propertyChange(null);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        setSelectedIndex(property.get() ? 0 : 1);
        PropertyOwnerUtils.applyReadOnly(property, this);
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        updateProperty();
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        updateProperty();
    }

    private void updateProperty() {
        Boolean value = property.get();
        Boolean uiValue = getValueFromUI();
        // A request is sent only when the selection differs from the property, so focus loss
        // without a change sends nothing.
        if (value != uiValue) {
            listener.requestPropertyChange(property, value, uiValue);
        }
    }

    private Boolean getValueFromUI() {
        return getSelectedIndex() == 0;
    }

}
