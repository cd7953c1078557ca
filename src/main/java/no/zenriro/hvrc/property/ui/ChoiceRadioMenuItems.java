/*
 * Builds one radio menu item per choice the property offers, grouped so only one is selected, and
 * keeps them in sync with the property. A property change selects the item whose choice value is
 * the current value and applies read-only to every item. Clicking an item sends a change request
 * for that choice's value through the editor listener.
 */
package no.zenriro.hvrc.property.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.SetDirectly;

public class ChoiceRadioMenuItems implements PropertyChangeListener, ActionListener {
    private final Property property;
    private final PropertyEditorListener listener;
    /**
     * LinkedHashMap keeps the items in the order getChoices returned them.
     */
    private final Map<PropertyChoice, ChoiceMenuItem> items;

    public ChoiceRadioMenuItems(Property property) {
        this(property, new SetDirectly());
    }

    /**
     * The untyped constructor delegates here with a SetDirectly listener.
     */
    public ChoiceRadioMenuItems(Property<? extends Enum> property, PropertyEditorListener listener) {
        this.property = property;
        this.listener = listener;
        property.addWeakListener(this);
        ButtonGroup buttonGroup = new ButtonGroup();
        items = new LinkedHashMap<PropertyChoice, ChoiceMenuItem>();
        for (PropertyChoice choice : property.getChoices()) {
            ChoiceMenuItem item = new ChoiceMenuItem(choice);
            buttonGroup.add(item);
            items.put(choice, item);
        }
        updateUI();
        for (JRadioButtonMenuItem item : items.values()) {
            item.addActionListener(this);
        }
    }

    public List<JRadioButtonMenuItem> getAllItems() {
        // Returns a new list on each call, in choice order.
        return new ArrayList<JRadioButtonMenuItem>(items.values());
    }

    public JRadioButtonMenuItem getItem(PropertyChoice choice) {
        // Gives null for a choice that was not among the property's choices.
        return items.get(choice);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        updateUI();
    }

    private void updateUI() {
        for (ChoiceMenuItem item : items.values()) {
            // Values are matched by identity; if none matches, no item is newly selected and the
            // earlier selection stays.
            if (item.choice.value == property.get()) {
                item.setSelected(true);
            }
            PropertyOwnerUtils.applyReadOnly(property, item);
        }
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // Only ChoiceMenuItem instances are registered with this listener, so the cast holds.
        ChoiceMenuItem item = (ChoiceMenuItem) e.getSource();
        updateProperty(item.choice);
    }

    private void updateProperty(PropertyChoice choice) {
        Object value = property.get();
        Object uiValue = choice.value;
        // Re-clicking the already chosen item sends no request.
        if (value != uiValue) {
            listener.requestPropertyChange(property, value, uiValue);
        }
    }

    /**
     * Radio item labelled with the choice name that remembers which choice it stands for.
     */
    static class ChoiceMenuItem extends JRadioButtonMenuItem {
        private PropertyChoice choice;

        ChoiceMenuItem(PropertyChoice choice) {
            super(choice.name);
            this.choice = choice;
        }
    }
}
