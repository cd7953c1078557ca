/*
 * Edits a Boolean property with a name label and a checkbox. Ticking the checkbox or pressing on
 * the label asks the listener to set the new state. The property is not written here. Change
 * notifications from the property update the checkbox's state and enabled flag on the event
 * dispatch thread.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class BooleanEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor {

    private final PropertyEditorListener listener;

    /**
     * Our own property.
     */
    private Property<Boolean> property;

    /**
     * The UI controles
     */
    private JLabel name;

    JCheckBox value;

    public BooleanEditor(PropertyEditorListener listener, Property<Boolean> property) {
        this.listener = listener;
        this.property = property;
        property.addWeakListener(this);
        Listener handler = new Listener();

        name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());
        name.addMouseListener(handler);

        value = new JCheckBox();
        value.addActionListener(handler);
        value.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));

        // The event argument is unused, so null simply loads the initial checked and enabled
        // state.
        propertyChange(null);

        setLayout(new PropertyLayout());
        add(name);
        add(value);
    }

    /**
     * special-method to set the property to later edit
     */
    public void setProperty(Property<Boolean> property) {
        // Assigning the same property again does nothing. Otherwise the old property's listener is
        // removed, the new one is registered, and the checkbox is refreshed.
        if (this.property != property) {
            // Remove old property
            this.property.removeListener(this);

            // Add new property
            this.property = property;
            property.addWeakListener(this);
            propertyChange(null); // Update the UI
        }
    }

    public void removeListeners() {
        property.removeListener(this);
    }

    public JComponent getEditorUI() {
        return this;
    }

    public void propertyChange(PropertyChangeEvent e) {
        UIUtils.invokeInEDT(() -> {
            // Unboxing requires the property's value to be non-null.
            value.setSelected(property.get().booleanValue());
            value.setEnabled(!property.isReadOnly());
        });
    }

    class Listener extends MouseAdapter implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // By the time this runs the checkbox has already flipped itself. Its selected state is
            // the requested value, and the property's value is the old one.
            listener.requestPropertyChange(property, property.get(), value.isSelected());
        }

        /**
         * Pressing the label toggles the value, but only while the label is enabled.
         * EditorPanel.setEnabled enables or disables the children, the label included.
         */
        public void mousePressed(MouseEvent e) {
            if (name.isEnabled()) {
                final Boolean value = property.get();
                listener.requestPropertyChange(property, value, !value);
            }
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            if (name.isEnabled()) {
                final Boolean value = property.get();
                listener.requestPropertyChange(property, value, !value);
            }
        }
    }
}
