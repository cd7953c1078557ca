/*
 * Maps java.io.File property values to and from a "file" XML element that holds the path as text,
 * and supplies a FileEditor for editing them.
 */
package no.zenriro.hvrc.property.type;

import java.io.File;
import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.FileEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class FileType extends PropertyType {
	@Override
	public Class getType() {
		return File.class;
	}
	
	@Override
	public XMLElement writeObject(Object obj, XMLOut out) {
		// A null value is written as empty text, which readObject turns back into a File with an
		// empty path rather than null.
		return XMLElement.create("file", obj == null ? "" : ((File) obj).getPath());
	}
	
	@Override
	public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer c)
			throws ParseException 
	{
		c.accept(new File(element.text));
	}

	@Override
	public PropertyEditor createEditor(PropertyEditorListener l, Object obj, Property p) {
		return new FileEditor(l, p);
	}
}
