/*
 * Creates a grouped set of toggle buttons, one for each constant of the enum type of a property's
 * current value, and binds them both ways. Pressing a button sends a change request through the
 * editor listener. Property change events select the matching button and reapply the read-only
 * state to every button. Callers place the buttons themselves, using getAllItems or getItem.
 */
package no.zenriro.hvrc.property.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.SetDirectly;

public class EnumToggleButtons implements PropertyChangeListener, ActionListener {

    private final Property<? extends Enum> property;
    private final PropertyEditorListener listener;
    private final Map<Enum, EnumToggleButton> items;

    public EnumToggleButtons(Property<? extends Enum> property) {
        this(property, new SetDirectly());
    }

    public EnumToggleButtons(Property<? extends Enum> property, PropertyEditorListener listener) {
        this.property = property;
        this.listener = listener;

        property.addWeakListener(this);

        // The group lets only one button be pressed at a time; clicking a pressed button leaves it
        // pressed.
        ButtonGroup bg = new ButtonGroup();

        items = new HashMap<>();
        // The constants come from the declaring enum class of the current value, so the property must
        // hold a non-null value here. A HashMap is used, so item order is not declaration order.
        for (Enum enumConst : (Enum[]) property.get().getDeclaringClass().getEnumConstants()) {
            EnumToggleButton item = new EnumToggleButton(enumConst);
            bg.add(item);
            items.put(enumConst, item);
        }

        // Syncs before any action listener exists, so setting the initial selection sends no
        // request back.
        updateUI();

        for (EnumToggleButton item : items.values()) {
            item.addActionListener(this);
        }
    }

    /**
     * Returns a fresh copy, in HashMap iteration order rather than declaration order.
     */
    public List<JToggleButton> getAllItems() {
        return new ArrayList<>(items.values());
    }

    /**
     * Returns null for any constant that is not of the property's enum type.
     */
    public JToggleButton getItem(Enum enumConst) {
        return items.get(enumConst);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        updateUI();
    }

    private void updateUI() {
        for (EnumToggleButton item : items.values()) {
            // Constants are compared by identity. When the property is null, no button matches,
            // and the previously pressed button stays pressed.
            if (item.enumConst == property.get()) {
                item.setSelected(true);
            }
            // Applied to each button on every change, so enabling follows the property's read-only
            // flag as it changes.
            PropertyOwnerUtils.applyReadOnly(property, item);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Safe because only EnumToggleButton instances get this listener.
        EnumToggleButton source = (EnumToggleButton) e.getSource();
        updateProperty(source.enumConst);
    }

    private void updateProperty(Enum value) {
        Object oldValue = property.get();
        // A request is sent only when the pressed constant differs from the value the property
        // holds now.
        if (oldValue != value) {
            listener.requestPropertyChange(property, oldValue, value);
        }
    }

    static class EnumToggleButton extends JToggleButton {

        Enum enumConst;

        EnumToggleButton(Enum enumConst) {
            super(enumConst.toString());
            this.enumConst = enumConst;
        }
    }
}
