/*
 * Builds one radio menu item for each constant of the enum type of a property's current value and
 * keeps the items and the property in step both ways. Clicking an item passes a change request to
 * the editor listener. A change event from the property reselects the matching item and reapplies
 * the read-only state. Items keep enum declaration order.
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
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.SetDirectly;

public class EnumRadioItems implements PropertyChangeListener, ActionListener {

    private final Property<? extends Enum> property;
    private final PropertyEditorListener listener;
    /**
     * Keyed by enum constant, so getItem can look up an item in one step, while insertion order
     * gives getAllItems the declaration order.
     */
    private final Map<Enum, EnumMenuItem> items;

    public EnumRadioItems(Property<? extends Enum> property) {
        this(property, new SetDirectly());
    }

    public EnumRadioItems(Property<? extends Enum> property, PropertyEditorListener listener) {
        this.property = property;
        this.listener = listener;

        property.addWeakListener(this);

        // Selecting one item in the group deselects the others. After the constructor, only the
        // items refer to the group.
        ButtonGroup bg = new ButtonGroup();

        items = new LinkedHashMap<>();
        // The constants come from the enum type of the current value, so the property must
        // hold a non-null value when this is built. The LinkedHashMap keeps declaration order.
        for (Enum enumConst : (Enum[]) property.get().getDeclaringClass().getEnumConstants()) {
            EnumMenuItem item = new EnumMenuItem(enumConst);
            bg.add(item);
            items.put(enumConst, item);
        }

        // This first sync runs before the action listeners are attached, so marking the current
        // value selected cannot reach actionPerformed.
        updateUI();

        for (JRadioButtonMenuItem item : items.values()) {
            item.addActionListener(this);
        }
    }

    /**
     * Returns a new list in declaration order, so changing it leaves the map untouched.
     */
    public List<JRadioButtonMenuItem> getAllItems() {
        return new ArrayList<>(items.values());
    }

    /**
     * Returns null for any constant that is not of the property's enum type.
     */
    public JRadioButtonMenuItem getItem(Enum enumConst) {
        return items.get(enumConst);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        updateUI();
    }

    private void updateUI() {
        for (EnumMenuItem item : items.values()) {
            // Identity comparison is enough for enum constants. If the property holds null,
            // nothing matches and the item selected last stays selected.
            if (item.enumConst == property.get()) {
                item.setSelected(true);
            }
            // Read-only state is reapplied on every change, so the items follow the property if it
            // becomes read-only later.
            PropertyOwnerUtils.applyReadOnly(property, item);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The cast holds because this listener is only attached to EnumMenuItem instances in the
        // constructor.
        EnumMenuItem source = (EnumMenuItem) e.getSource();
        updateProperty(source.enumConst);
    }

    private void updateProperty(Enum value) {
        Object oldValue = property.get();
        // Clicking the item that is already selected sends no request, since the old and new
        // constants are the same.
        if (oldValue != value) {
            listener.requestPropertyChange(property, oldValue, value);
        }
    }

    static class EnumMenuItem extends JRadioButtonMenuItem {

        Enum enumConst;

        EnumMenuItem(Enum enumConst) {
            super(enumConst.toString());
            this.enumConst = enumConst;
        }
    }
}
