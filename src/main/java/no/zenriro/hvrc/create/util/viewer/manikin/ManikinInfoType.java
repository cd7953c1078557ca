/*
 * Writes a ManikinInfo as a "manikinInfo" element holding only its name. Reading ignores the
 * element and yields the dummy info, so id, url, gender, scene graph and manikin are not restored.
 */
package no.zenriro.hvrc.create.util.viewer.manikin;

import java.text.ParseException;

import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class ManikinInfoType extends PropertyType {

	private final Class type;
	
	public ManikinInfoType(Class type) {
		this.type = type; 
	}
	
	public Class getType() {
		return type;
	}

	@Override
	public XMLElement writeObject(Object value, XMLOut out) {
		return XMLElement.create("manikinInfo", ((ManikinInfo) value).name);
	}

	@Override
	public void readObject(XMLElement e, XMLIn in, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
		consumer.accept(ManikinInfo.getDummy());
	}
}
