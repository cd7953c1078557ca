/*
 * Edits a choice property with a name label and a combo box. JComboBoxChoiceBinding ties the combo
 * box to the property and the listener. This class adds mouse-wheel stepping through the items.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.ui.JComboBoxChoiceBinding;

public class ChoiceEditor extends EditorPanel implements PropertyEditor {

    private final PropertyEditorListener listener;
    private final Property property;
    private JLabel name;

    private final JComboBox value = new JComboBox();
    private final JComboBoxChoiceBinding binding;

    public ChoiceEditor(PropertyEditorListener listener, Property property) {
        this.listener = listener;
        this.property = property;
        // The binding holds the listener registrations, so removeListeners only delegates to it.
        binding = new JComboBoxChoiceBinding(value, property, listener);

        value.addMouseWheelListener(new Listener());
        name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());

        setLayout(new PropertyLayout());
        add(name);
        add(value);
    }

    public void removeListeners() {
        binding.removeListeners();
    }

    public JComponent getEditorUI() {
        return this;
    }

    class Listener implements MouseWheelListener {

        public void mouseWheelMoved(MouseWheelEvent e) {
            // Moves the selection by the wheel rotation and ignores steps past either end or on a
            // disabled box. For example, selection 2 and rotation 1 select 3. With no selection
            // (-1), rotation 1 selects item 0.
            int index = value.getSelectedIndex() + e.getWheelRotation();
            if (value.isEnabled() && index >= 0 && index < value.getItemCount()) {
                value.setSelectedIndex(index);
            }
        }
    }
}
