/*
 * Stores Unit property values in XML. Writing puts the unit's toString text into a "unit" element,
 * and reading parses that text back with Unit.fromString.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.text.ParseException;

import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class UnitType extends PropertyType {
    @Override
    public Class getType() {
        return Unit.class; 
    }

    @Override
    public XMLElement writeObject(Object obj, XMLOut xmlOut) {
        return XMLElement.create("unit", obj.toString());
    }

    @Override
    public void readObject(XMLElement element, XMLIn xmlIn, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
        consumer.accept(Unit.fromString(element.text));
    }
}
