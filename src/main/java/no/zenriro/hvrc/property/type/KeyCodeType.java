/*
 * Persists KeyCode values as a "keyCode" element holding the integer code, turns that integer back
 * into the shared KeyCode instance, and supplies a KeyCodeEditor.
 */
package no.zenriro.hvrc.property.type;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.KeyCodeEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class KeyCodeType extends PropertyType {
	
	@Override
	public Class getType() {
		return KeyCode.class;
	}

	@Override
	public XMLElement writeObject(Object obj, XMLOut out) {
		return XMLElement.create("keyCode", "" + ((KeyCode)obj).keyCode);
	}

	@Override
	public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer c)
			throws ParseException 
	{
		// A code missing from KeyCode's table gives null, and non-numeric text throws
		// NumberFormatException from Integer.parseInt.
		c.accept(KeyCode.get(Integer.parseInt(element.text)));
	}

	@Override
	public PropertyEditor createEditor(PropertyEditorListener l, Object obj, Property p) {
		return new KeyCodeEditor(l, p);
	}
}
