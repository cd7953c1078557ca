/*
 * Registers LSDDisplay as a property type for XML storage. Writing turns the display's properties
 * into an "lsddisplay" element through PropertyOwnerIO. Reading hands the element to a new
 * PropertyOwnerIO, which delivers the parsed object to the consumer.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric.lsd;

import java.text.ParseException;

import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class LSDDisplayType extends PropertyType {

    @Override
    public Class getType() {
        return LSDDisplay.class;
    }

    @Override
    public XMLElement writeObject(Object obj, XMLOut xmlOut) {
        return PropertyOwnerIO.getOwnerAsElement("lsddisplay", (LSDDisplay) obj, xmlOut);
    }

    @Override
    public void readObject(XMLElement xmle, XMLIn xmlIn, XMLIn.ParsedObjectConsumer poc) throws ParseException {
        new PropertyOwnerIO().readObject(xmle, xmlIn, poc);
    }
}
