/*
 * Stores Vec3List values in XML as a vec3List element with a closed attribute and one vec3 child
 * of floats per point, reads them back in the same form, and supplies Vec3ListEditor as their
 * editor.
 */
package no.zenriro.hvrc.vreng.primitives;

import java.text.ParseException;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.utils.xml.XMLUtils;

public class Vec3ListType extends PropertyType {
	@Override
	public Class getType() {
		return Vec3ListType.class;
	}

	@Override
	public XMLElement writeObject(Object object, XMLOut xmlOut) {
		// An object that is not a Vec3List is written as an empty vec3List element with no
		// attribute.
		XMLElement result = XMLElement.create("vec3List", "");
		if (object instanceof Vec3List) {
			Vec3List vec3List = (Vec3List)object;
			// Written as "true" or "false", the form readObject checks for.
			result.addAttribute(new XMLAttribute("closed", ""+vec3List.closed.get()));
			for (Vec3 vec3 : vec3List.list) {
				result.createChild("vec3", XMLUtils.fromFloats(vec3.toFloats()));
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void readObject(XMLElement xml, XMLIn xmlIn, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
		Vec3List vec3List = new Vec3List();
		// The flag is true only when the attribute is exactly "true"; a missing attribute reads as
		// false.
		vec3List.closed.set("true".equals(xml.attributeValue("closed")));
		for (XMLElement vec3 : (List<XMLElement>) (List) xml.getChildrenWithName("vec3")) {
			// Points are added in document order, each built from its element's float text.
			vec3List.list.add(new Vec3(XMLUtils.toFloats(vec3.text)));
		}
		
		consumer.accept(vec3List);
	}

	public PropertyType fromValue(Object value) {
		// A null value returns this instance; any other value gets a new Vec3ListType.
		if (value == null) {
			return this;
		}
		return new Vec3ListType();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property) {
			return new Vec3ListEditor(listener, property);
	}
}
