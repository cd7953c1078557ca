/*
 * Writes java.awt.Insets as an "Insets" element whose text is the four edges separated by single
 * spaces, and parses that text back.
 */
package no.zenriro.hvrc.property.type;

import java.awt.Insets;
import java.text.ParseException;

import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class InsetsType extends PropertyType {
	@Override
	public Class getType() {
		return Insets.class;
	}
	
	@Override
	public XMLElement writeObject(Object obj, XMLOut out) {
		Insets i = (Insets) obj;
		// The edges go out as top, left, bottom, right, the same order the Insets constructor in
		// parse takes.
		return XMLElement.create("Insets", i.top + " " + i.left + " " + i.bottom + " " + i.right);
	}

	@Override
	public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer c)
			throws ParseException 
	{
		c.accept(parse(element.text));
	}

	public static Insets parse(String text)	{
		try {
			String[] p = text.split(" ");
			return new Insets(
					Integer.parseInt(p[0]), 
					Integer.parseInt(p[1]), 
					Integer.parseInt(p[2]), 
					Integer.parseInt(p[3]));
		} catch (Exception e) {
			return null;
		}
	}
}
