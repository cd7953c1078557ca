/*
 * Wraps a JComboBox listing every constant of an enum property's type and keeps it in step with
 * the property. Property changes are passed to UIUtils.invokeInEDT, which selects the current
 * value and applies the read-only state. Choosing an entry or leaving the box requests a change
 * through the editor listener when the selection differs from the property.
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
import no.zenriro.hvrc.property.PropertyI18N;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.SetDirectly;
import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * Combo box for editing an enum property.
 */
public class EnumComboBox implements ActionListener, FocusListener, PropertyChangeListener {
    /**
     * One renderer instance is shared by every EnumComboBox.
     */
    private static MyListCellRenderer listCellRenderer = new MyListCellRenderer();
    private final PropertyEditorListener listener;
    private final Property<? extends Enum> property;
    /**
     * The wrapped box; callers place it through getComboBox.
     */
    JComboBox value;


    public EnumComboBox(Property<? extends Enum> property) {
        this(property, new SetDirectly());
    }

    public EnumComboBox(Property<? extends Enum> property, PropertyEditorListener listener) {
        this.listener = listener;
        this.property = property;
        // The weak registration lasts as long as this object stays reachable, which the combo box
        // ensures by holding it as its action and focus listener.
        property.addWeakListener(this);
        Object[] enums = property.getType().getEnumConstants();
        DefaultComboBoxModel model = new DefaultComboBoxModel(enums);
        value = new JComboBox();
        value.setRenderer(listCellRenderer);
        value.addFocusListener(this);
        value.addActionListener(this);
        value.setModel(model);
        // Loads the initial selection and read-only state once the model is in place.
        propertyChange(null);
    }

    public JComboBox getComboBox() {
        return value;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        updateProperty();
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        updateProperty();
    }

    private void updateProperty() {
        Object oldValue = property.get();
        // Enum constants are singletons, so comparing by identity is enough to detect a different
        // choice.
        if (oldValue != value.getSelectedItem()) {
            listener.requestPropertyChange(property, oldValue, value.getSelectedItem());
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        UIUtils.invokeInEDT(new Runnable() {
            @Override
            public void run() {
                value.getModel().setSelectedItem(property.get());
                PropertyOwnerUtils.applyReadOnly(property, value);
            }
        });
    }


    /**
     * Shows the localized "none" text for a null entry and the constant's toString otherwise.
     */
    static class MyListCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value == null) {
                setText(PropertyI18N.get("none"));
            } else {
                setText(value.toString());
            }
            return this;
        }
    }

}
