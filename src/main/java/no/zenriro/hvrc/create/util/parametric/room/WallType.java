/*
 * Property type for Wall objects. It writes a wall as an XML element named "wall" through
 * PropertyOwnerIO, and reads one back by handing the element and consumer to a new
 * PropertyOwnerIO.
 */
package no.zenriro.hvrc.create.util.parametric.room;

import java.text.ParseException;

import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class WallType extends PropertyType {

	public Class getType() {
		return Wall.class;
	}

	@Override
	public XMLElement writeObject(Object prop, XMLOut out) {
		String name = "wall";
		Wall wall = (Wall) prop;
		return PropertyOwnerIO.getOwnerAsElement(name, wall, out);
	}

	@Override
	public void readObject(XMLElement xml, XMLIn in, XMLIn.ParsedObjectConsumer c) throws ParseException {
		PropertyOwnerIO io = new PropertyOwnerIO();
		io.readObject(xml, in, c);
	}

}
