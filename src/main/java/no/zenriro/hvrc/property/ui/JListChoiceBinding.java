/*
 * Binds a JList to the choices of a property. The list is filled from the property's choices, and
 * the entry whose value equals the property is selected, first at construction and then on the
 * event dispatch thread after each property change. Selecting an entry sends a change request
 * through the editor listener. The selection listener is detached while the list is rebuilt, so
 * rebuilding and reselecting send nothing back.
 */
package no.zenriro.hvrc.property.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.SetDirectly;
import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * Binds a Property value with a JList selector.
 */
public class JListChoiceBinding implements ListSelectionListener, PropertyChangeListener {

    @SuppressWarnings("rawtypes")
    private final Property property;

    /**
     * Holds the JList despite its name.
     */
    private final JList value;
    private final PropertyEditorListener listener;

    public JListChoiceBinding(JList value, Property property) {
        this(value, property, new SetDirectly());
    }

    public JListChoiceBinding(JList value, Property property, PropertyEditorListener listener) {
        this.listener = listener;
        this.property = property;
        this.value = value;

        // Thrown after the fields are set but before the list or the property is touched.
        if (listener == null) {
            throw new RuntimeException("ChoiceEditor: listener can not be null");

        }

        // updateTheUI also attaches this object as the selection listener, so no separate
        // registration is needed here.
        updateTheUI();

        property.addWeakListener(this);
    }

    /**
     * Call to remove listeners on exit
     */
    public void removeListeners() {
        // Only the property registration is removed; the selection listener stays on the list.
        property.removeListener(this);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Fires on every selection event, including adjusting ones, and sends a request without
        // comparing values. An empty selection sends nothing.
        if (value.getSelectedValue() == null) {
            return;
        }
        updateProperty();
    }

    private void updateProperty() {
        Object oldValue = property.get();
        listener.requestPropertyChange(property, oldValue, getValueFromUI());
    }

    @SuppressWarnings("unchecked")
    protected Object getValueFromUI() {
        // Casts the selected element to PropertyChoice and returns its wrapped value; valueChanged
        // has already filtered out an empty selection.
        return ((PropertyChoice) value.getSelectedValue()).value;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        UIUtils.invokeInEDT(new Runnable() {
            public void run() {
                updateTheUI();
            }
        });
    }

    private void updateTheUI() {
        // Detaching first keeps setModel and select from calling valueChanged, and it means the
        // add at the end never registers this object twice.
        value.removeListSelectionListener(this);
        value.setEnabled(!property.isReadOnly());

        Object propertyValue = property.get();

        value.setModel(createListModel());

        // If no choice matches, the new model is left with nothing selected; a match is also
        // scrolled into view.
        select(propertyValue);

        value.addListSelectionListener(this);
    }

    private void select(Object propertyValue) {
        @SuppressWarnings("unchecked")
        List<PropertyChoice> elements = UIUtils.getListModelElements(value.getModel(), PropertyChoice.class);
        for (PropertyChoice choice : elements) {
            // Compared by equals, and the first match wins.
            if (Objects.equals(choice.value, propertyValue)) {
                value.setSelectedValue(choice, true);
                break;
            }
        }
    }

    private DefaultListModel createListModel() {
        DefaultListModel lm = new DefaultListModel();

        PropertyChoices propertyChoices = property.getChoices();

        // Unlike the combo box binding, this loop needs non-null choices; a null result makes the
        // for-each throw.
        for (Object o : propertyChoices) {
            lm.addElement(o);
        }

        return lm;
    }
}
