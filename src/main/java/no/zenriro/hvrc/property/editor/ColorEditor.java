/*
 * Pairs a name label with a ColorLabel that takes the listener and property and handles the value,
 * with removeListeners delegated to it.
 */
package no.zenriro.hvrc.property.editor;

import javax.swing.JComponent;
import javax.swing.JLabel;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.ui.ColorLabel;

public class ColorEditor extends EditorPanel implements PropertyEditor {

    private JLabel name;

    ColorLabel value;

    public ColorEditor(PropertyEditorListener listener, Property property) {
        name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());

        value = new ColorLabel(listener, property);

        setLayout(new PropertyLayout());
        add(name);
        add(value);
    }

    public void removeListeners() {
        value.removeListeners();
    }

    public JComponent getEditorUI() {
        return this;
    }

}
