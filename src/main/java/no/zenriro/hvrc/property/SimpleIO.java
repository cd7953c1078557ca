/*
 * Writes and reads a property owner as simple XML, with one child element per property named after
 * that property, and no other attributes.
 */
package no.zenriro.hvrc.property;

import java.text.ParseException;

import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class SimpleIO {

	public static XMLElement getOwnerAsElement(String name, PropertyOwner ownerProperty, XMLOut xmlOut) {
		XMLElement elem = XMLElement.create(name, "");
		for (Property property : ownerProperty) {
			if (property.serialize) {
				XMLElement eProp = property.getAsElement(xmlOut);
				// For simple elements, we just use the property name instead of "property"
				eProp.name = eProp.attributeValue("name");
				// Clear attributes
				eProp.attributes().clear();
				elem.children.add(eProp);
			}
		}
		return elem;
	}

	public static void readOwner(PropertyOwner propertyOwner, XMLElement elem) throws ParseException {
		XMLIn xmlin = new XMLIn();
		for (Property property : propertyOwner) {
			// Only the first child with the property's name is read; properties without one are
			// left as they are.
			XMLElement propElem = elem.getFirstChildWithName(property.getName());
			if (propElem != null) {
				property.getPropertyType().readObject(propElem, xmlin, o -> property.set(o));
			}
		}
		// Called once after the loop, after the readers of all properties have run on the same
		// XMLIn.
		xmlin.doPostProcess();
	}
}
