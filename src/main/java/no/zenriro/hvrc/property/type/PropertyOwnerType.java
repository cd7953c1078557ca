/*
 * Serializes, reads, creates and edits a property whose value is a property owner of the class
 * given at construction. Writing and reading go through PropertyOwnerIO, and new values come from
 * PropertyOwnerFactory. The editor nests one child editor per shown property of the current owner
 * inside a titled panel.
 */
package no.zenriro.hvrc.property.type;

import java.text.ParseException;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

/**
 * A property whose value is a property owner of the given class: written with its own properties
 * through PropertyOwnerIO, edited through the editors of those properties.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PropertyOwnerType extends PropertyType {
	private final Class type;

	public PropertyOwnerType(Class type) {
		this.type = type;
	}

	@Override
	public Class getType() {
		return type;
	}

	@Override
	public XMLElement writeObject(Object value, XMLOut out) {
		return PropertyOwnerIO.getOwnerAsElement("propertyOwner", (PropertyOwner) value, out);
	}

	@Override
	public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
		new PropertyOwnerIO().readObject(element, in, consumer);
	}

	@Override
	public Object newInstance() {
		// The factory is used here, not the public no-argument constructor that the base class
		// looks up.
		return PropertyOwnerFactory.create(type);
	}

	/**
	 * Edits the properties of the current owner in place, each change going to listener.
	 */
	@Override
	public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property) {
		// Checks the property's current value, not the value argument; null or a non-owner falls
		// back to the base editor, which edits the XML text.
		if (!(property.get() instanceof PropertyOwner)) {
			return super.createEditor(listener, value, property);
		}
		final List<PropertyEditor> editors = new ArrayList<>();
		final JPanel panel = new JPanel(new MigLayout("", "[grow]", ""));
		panel.setBorder(BorderFactory.createTitledBorder(property.getDisplayName()));
		for (Property p : (PropertyOwner) property.get()) {
			// Properties with showInEditor false get no editor, so they are neither shown nor in
			// the editors list.
			if (p.showInEditor) {
				PropertyEditor editor = p.createEditor(listener);
				editors.add(editor);
				// "growx, wrap" puts each child editor on its own row, stretched across the single
				// growing column.
				panel.add(editor.getEditorUI(), "growx, wrap");
			}
		}
		return new PropertyEditor() {
			@Override
			public JComponent getEditorUI() {
				return panel;
			}

			@Override
			public void removeListeners() {
				// Forwards to every child editor, so none keeps listening once this composite is
				// dropped.
				editors.forEach(PropertyEditor::removeListeners);
			}
		};
	}
}
