/*
 * Property type for references to simulation objects or components of a given class. A value is
 * written to XML as the document's id for the object and read back by resolving that id through
 * the XMLIn document, which delivers the object to the consumer. SimulationBaseEditor edits it.
 */
package no.zenriro.hvrc.vreng.property;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class SimulationBaseType extends PropertyType {

    private final Class type; // a SimulationObject or SimulationComponent class

    public SimulationBaseType(Class type) {
        this.type = type;
    }

    @Override
    public Class getType() {
        return type;
    }

    @Override
    public XMLElement writeObject(Object obj, XMLOut document) {
        // With no document or no id, the element text is empty.
        String objectId = document == null ? null : document.getId(obj);
        return XMLElement.create("simulationBase", objectId == null ? "" : objectId);
    }

    @Override
    public void readObject(XMLElement el, XMLIn document, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
        document.get(el.text, consumer);

    }

    /**
     * A null value keeps this type. Otherwise it returns a new type narrowed to the value's
     * runtime class, so a subclass instance yields a type for that subclass.
     */
    public PropertyType fromValue(Object obj) {
        if (obj == null) {
            return this;
        }
        return new SimulationBaseType(obj.getClass());
    }

    @Override
    public PropertyEditor createEditor(final PropertyEditorListener listener, final Object owner, final Property pty) {
        return new SimulationBaseEditor(listener, owner, pty);
    }

}
