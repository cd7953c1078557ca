/*
 * Stores java.awt.Font values as a "font" element with name, style and size child elements,
 * rebuilds the Font from those children, and supplies a FontEditor.
 */
package no.zenriro.hvrc.property.type;

import java.awt.Font;
import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.FontEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class FontType extends PropertyType {
	@Override
	public Class getType() {
		return Font.class;
	}

	@Override
	public XMLElement writeObject(Object obj, XMLOut out) {
		XMLElement e = XMLElement.create("font", "");
		// A null or non-Font value yields an empty "font" element with no children.
		if(obj instanceof Font) {
			Font f = (Font) obj;
			e.children.add(XMLElement.create("name", f.getName()));
			// Style is the Font style integer, so bold plus italic is written as 3, and size is
			// the integer point size.
			e.children.add(XMLElement.create("style", "" + f.getStyle()));
			e.children.add(XMLElement.create("size", "" + f.getSize()));

		}
		return e;
	}

	@Override
	public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer c) throws ParseException {
		try {
			String name = element.getFirstChildWithName("name").text;
			int style = Integer.parseInt(element.getFirstChildWithName("style").text);
			int size = Integer.parseInt(element.getFirstChildWithName("size").text);
			c.accept(new Font(name, style, size));
		} catch(Exception e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}

	@Override
	public PropertyEditor createEditor(PropertyEditorListener l, Object obj, Property p) {
		return new FontEditor(l, p);
	}
}
