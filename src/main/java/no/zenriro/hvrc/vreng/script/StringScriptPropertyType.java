/*
 * Property type for script text: saved as a "script" element with the text as its content, read
 * back from that element's text, and edited through CustomApplicationEditor.
 */
package no.zenriro.hvrc.vreng.script;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vreng.property.CustomApplicationEditor;
import no.zenriro.hvrc.vreng.property.GetEditor;

public class StringScriptPropertyType extends PropertyType {

	public StringScriptPropertyType() {
	}

	@Override
	public Class getType() {
		return String.class;
	}

	@Override
	public XMLElement writeObject(Object obj, XMLOut xmlOut) {
		// Uses toString, so a null value cannot be written.
		return XMLElement.create("script", obj.toString());
	}

	@Override
	public void readObject(XMLElement xml, XMLIn xmlIn, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
		consumer.accept(xml.text);
	}

	@Override
	public PropertyEditor createEditor(PropertyEditorListener editorListener, Object editedObject, Property prop) {
		// The editor is looked up for the edited object through GetEditor.
		return new CustomApplicationEditor(GetEditor.get(editedObject), prop);
	}
}
