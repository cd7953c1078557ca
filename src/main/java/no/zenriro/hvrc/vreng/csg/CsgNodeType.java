package no.zenriro.hvrc.vreng.csg;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vreng.property.CustomApplicationEditor;
import no.zenriro.hvrc.vreng.property.GetEditor;

public class CsgNodeType extends PropertyType
{
	@Override
	public Class getType()
	{
		return CsgNode.class;
	}

	@Override
	public XMLElement writeObject(Object object, XMLOut xmlOut)
	{
		// A value that is not a CsgNode, null included, is written as an empty "csg" element.
		XMLElement element = XMLElement.create("csg", "");
		if (object instanceof CsgNode)
			element.children.add(CsgIO.toXMLElement((CsgNode) object));
		return element;
	}

	@Override
	public void readObject(XMLElement element, XMLIn xmlIn, XMLIn.ParsedObjectConsumer consumer) throws ParseException
	{
		try
		{
			// Reads the node from the first child written by writeObject. Any exception is
			// rethrown as a ParseException at offset 0 with its message.
			consumer.accept(CsgIO.createFromUnknown(element.child(0)));
		}
		catch (Exception e)
		{
			throw new ParseException(e.getLocalizedMessage(), 0);
		}
	}

	public PropertyType fromValue(Object value)
	{
		// A null value returns this instance; any other value gets a new CsgNodeType.
		return value == null ? this : new CsgNodeType();
	}

	@Override
	public PropertyEditor createEditor(PropertyEditorListener editorListener, Object object,
			Property property)
	{
		return new CustomApplicationEditor(GetEditor.get(object), property);
	}
}
