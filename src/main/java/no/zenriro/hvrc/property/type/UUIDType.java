/*
 * Stores UUID property values as their standard text form in a "UUID" element and reads them back
 * with UUID.fromString.
 */
package no.zenriro.hvrc.property.type;

import java.text.ParseException;
import java.util.UUID;

import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

@SuppressWarnings({"rawtypes", "unchecked"})
public class UUIDType extends PropertyType {
    @Override
    public Class getType() {
        return UUID.class;
    }

    @Override
    public XMLElement writeObject(Object object, XMLOut xmlOut) {
        return XMLElement.create("UUID", "" + ((UUID) object).toString());
    }

    @Override
    public void readObject(XMLElement xml, XMLIn xmlIn, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
        consumer.accept(parse(xml.text));
    }

    // Any text that fromString rejects gives null, so an unreadable element reaches the consumer
    // as null instead of raising ParseException.
    public static UUID parse(String s) {
        try {
            return UUID.fromString(s);
        } catch (Exception e) {
            return null;
        }
    }

}
