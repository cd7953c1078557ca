package no.zenriro.hvrc.property.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.SetDirectly;

/**
 * Pair of radio menu items in one ButtonGroup showing a boolean property, with trueItem standing
 * for true and falseItem for false. Property changes select the matching item and apply read-only
 * to both. Clicking either item sends a change request through the editor listener when the choice
 * differs from the property.
 */
public class BooleanRadioItems implements PropertyChangeListener, ActionListener {
    private final Property<Boolean> property;
    private final PropertyEditorListener listener;
    /**
     * Exposed so callers can add both items to a menu themselves.
     */
    public final JRadioButtonMenuItem trueItem, falseItem;

    public BooleanRadioItems(Property<Boolean> property, String trueText, String falseText) {
        this(property, trueText, falseText, new SetDirectly());
    }

    public BooleanRadioItems(Property<Boolean> property, String trueText, String falseText, PropertyEditorListener listener) {
        this.property = property;
        this.listener = listener;
        // Both items hold this object as their action listener, which keeps it reachable for the
        // weak property registration while the items live.
        property.addWeakListener(this);
        trueItem = new JRadioButtonMenuItem(trueText);
        falseItem = new JRadioButtonMenuItem(falseText);
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(trueItem);
        buttonGroup.add(falseItem);
        // Sets the initial selection from the current value before the action listeners are
        // attached.
        updateUI();
        trueItem.addActionListener(this);
        falseItem.addActionListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        updateUI();
    }

    private void updateUI() {
        if (property.get()) {
            trueItem.setSelected(true);
        } else {
            falseItem.setSelected(true);
        }
        PropertyOwnerUtils.applyReadOnly(property, trueItem);
        PropertyOwnerUtils.applyReadOnly(property, falseItem);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        updateProperty();
    }

    private void updateProperty() {
        Boolean value = property.get();
        // The button group keeps only one item selected, so the state of trueItem alone gives the
        // chosen value.
        Boolean uiValue = trueItem.isSelected();
        if (value != uiValue) {
            listener.requestPropertyChange(property, value, uiValue);
        }
    }

}
