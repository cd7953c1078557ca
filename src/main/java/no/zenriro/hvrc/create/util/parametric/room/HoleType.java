/*
 * Tells the property XML layer how to store a Hole: writing turns it into a "hole" element through
 * PropertyOwnerIO, and reading hands the element to a new PropertyOwnerIO, which passes the parsed
 * object to the consumer.
 */
package no.zenriro.hvrc.create.util.parametric.room;

import java.text.ParseException;

import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class HoleType extends PropertyType {

	public Class getType() {
		return Hole.class;
	}

	public XMLElement writeObject(Object object, XMLOut xmlOut) {
		return PropertyOwnerIO.getOwnerAsElement("hole", (Hole) object, xmlOut);
	}

	@Override
	public void readObject(XMLElement xmlElement, XMLIn in, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
		new PropertyOwnerIO().readObject(xmlElement, in, consumer);
	}
}
