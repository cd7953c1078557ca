/*
 * Binds a combo box to a property that offers choices. The constructor installs the shared
 * renderer, fills the model from the property's choices, then listens for action and focus loss on
 * the box and for changes on the property. Edits in the box become change requests to the editor
 * listener. Property changes rebuild the model on the event dispatch thread, and a value not found
 * among the choices is appended as an extra entry so it still shows.
 */
package no.zenriro.hvrc.property.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.PropertyI18N;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.SetDirectly;
import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * Keeps a JComboBox value in sync with a Property.
 *
 */
public class JComboBoxChoiceBinding implements ActionListener, FocusListener, PropertyChangeListener {

    /**
     * One renderer instance is shared by every binding.
     */
    private static MyListCellRenderer listCellRenderer = new MyListCellRenderer();

    @SuppressWarnings("rawtypes")
    private final Property property;

    /**
     * Holds the combo box despite its name; updateTheUI declares a local of the same name, so the
     * box must be reached there as this.value.
     */
    private final JComboBox value;

    private final PropertyEditorListener listener;

    public JComboBoxChoiceBinding(JComboBox value, Property property) {
        this(value, property, new SetDirectly());
    }

    public JComboBoxChoiceBinding(JComboBox value, Property property, PropertyEditorListener listener) {
        this.listener = listener;
        this.property = property;
        this.value = value;

        // Runs after the fields are assigned, but before anything is attached to the box or the
        // property.
        if (listener == null) {
            throw new RuntimeException("ChoiceEditor: listener can not be null");

        }

        this.value.setRenderer(listCellRenderer);

        // The first model is built before the action listener is added, so selecting in it sends
        // no request; later rebuilds happen with the listener attached.
        updateTheUI();

        this.value.addFocusListener(this);
        this.value.addActionListener(this);

        property.addWeakListener(this);
    }

    /**
     * Only the property registration is removed; the focus and action listeners stay on the combo
     * box.
     */
    public void removeListeners() {
        property.removeListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        updateProperty();
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Unused
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Focus loss sends a request even when the selection has not changed, with the old value
        // read fresh from the property.
        updateProperty();
    }

    private void updateProperty() {
        Object oldValue = property.get();
        listener.requestPropertyChange(property, oldValue, getValueFromUI());
    }

    @SuppressWarnings("unchecked")
    protected Object getValueFromUI() {
        Object obj = value.getSelectedItem();

        // A PropertyChoice is unwrapped to its value; anything else, such as text typed into an
        // editable box, is returned as it is.
        if (obj instanceof PropertyChoice) {
            obj = ((PropertyChoice) obj).value;
        }

        return obj;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Property events may arrive on any thread, so the model is rebuilt on the event dispatch
        // thread.
        UIUtils.invokeInEDT(() -> updateTheUI());
    }

    @SuppressWarnings("unchecked")
    private void updateTheUI() {
        value.setEnabled(!property.isReadOnly());

        Object value = property.get();
        PropertyChoices choices = property.getChoices();

        // With no choices, the existing model and selection are left as they are; only the enabled
        // state is updated.
        if (choices != null) {

            // Holds the matching choice, not an index; the match is found by equal value.
            PropertyChoice selectedIndex = choices.getChoiceByEqualValue(value);

            DefaultComboBoxModel model = new DefaultComboBoxModel(choices.toArray());

            // Example: choices A and B with property value C give a model A, B, C with C selected.
            // A null value with no matching choice leaves nothing selected.
            if (value != null && selectedIndex == null) {
                PropertyChoice choice = new PropertyChoice(value);
                model.addElement(choice);
                selectedIndex = choice;
            }

            this.value.setModel(model);
            model.setSelectedItem(selectedIndex);
        }
    }

    static class MyListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value == null) {
                // A null entry is shown as the localized none text; every other entry is shown by
                // its toString.
                setText(PropertyI18N.get("none"));
            } else {
                setText(value.toString());
            }

            return this;
        }
    }
}
