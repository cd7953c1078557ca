/*
 * Describes how property-reference values are saved, loaded and edited. A reference is written as
 * a propertyRef element with objectId and propertyName children, and read back by resolving the
 * object id through XMLIn's callback before looking the property up by name. Editing uses a
 * PropertyRefEditor bound to the editor found for the property's owner.
 */
package no.zenriro.hvrc.vreng.event;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.property.GetEditor;

public class PropertyRefType extends PropertyType
{

    @Override
    public Class getType()
    {
        return PropertyRefType.class;
    }

    @Override
    public XMLElement writeObject(Object obj, XMLOut out)
    {
        XMLElement xml = XMLElement.create("propertyRef", "");
        
        if (obj instanceof PropertyRef)
        {
            PropertyRef pzr = (PropertyRef) obj;
            // Without an XMLOut, an id for the owning component, or a property, an empty
            // propertyRef element is written, which readObject skips without calling the consumer.
            String objectId = out == null ? null : out.getId(pzr.getComponent());
            if (objectId != null && pzr.property != null)
            {
                xml.children.add(XMLElement.create("objectId", objectId));
                String propertyName = pzr.property.getName();
                xml.children.add(XMLElement.create("propertyName", propertyName));
            }
        }
        return xml;
    }

    @Override
    public void readObject(XMLElement xml, final XMLIn xin,
            final XMLIn.ParsedObjectConsumer consumer) throws ParseException
    {
        XMLElement objectId = xml.getFirstChildWithName("objectId");
        final XMLElement propertyName = xml.getFirstChildWithName("propertyName");
        
        if (objectId != null && propertyName != null)
        {
            // The consumer is called from XMLIn's callback once the id is resolved; an object that
            // is not a SimulationComponent yields an empty reference.
            xin.get(objectId.text, new XMLIn.ParsedObjectConsumer()
            {
                @Override
                public void accept(Object t) throws ParseException
                {
                    if (t instanceof SimulationComponent)
                        consumer.accept(new PropertyRef((SimulationComponent)t ,propertyName.text));
                    else
                        consumer.accept(new PropertyRef());
                    
                }
            });
            
        }

    }

    public PropertyType fromValue(Object value)
    {
        // Returns this instance for null and a new type instance for any other value.
        if (value == null) return this;
        return new PropertyRefType();
    }

    @Override
    public PropertyEditor createEditor(PropertyEditorListener listener, Object actualOwner, Property property)
    {
        return new PropertyRefEditor(listener, GetEditor.get(actualOwner), property);
    }

}
