/*
 * Lets ColorRampConfigurator recipes be stored in XML and edited as a property. writeObject writes
 * the scheme, range limit, level count and level factor under a colorRamp element, and readObject
 * parses the same four names back into a new configurator that it hands to the consumer. clone
 * gives an independent copy, and the editor edits the public fields by reflection.
 */
package no.zenriro.hvrc.rad.vis;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.ReflectionEditor;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

/**
 * Property type of ColorRampConfigurator: XML as attributes, editing field by field.
 */
public class ColorRampConfiguratorType extends PropertyType {
    @Override
    public Class getType() {
        return ColorRampConfigurator.class;
    }

    @Override
    public XMLElement writeObject(Object value, XMLOut out) {
        ColorRampConfigurator c = (ColorRampConfigurator) value;
        // The names written here must match the ones readObject asks for. The scheme goes out by
        // enum name so that Scheme.valueOf can read it back.
        return XMLElement.create("colorRamp", "", "scheme=" + c.scheme.name() + " rangeLimit=" + c.rangeLimit
                + " levelCount=" + c.levelCount + " levelFactor=" + c.levelFactor);
    }

    @Override
    public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
        try {
            consumer.accept(new ColorRampConfigurator(
                    ColorRampConfigurator.Scheme.valueOf(element.attributeValue("scheme")),
                    Float.parseFloat(element.attributeValue("rangeLimit")),
                    Integer.parseInt(element.attributeValue("levelCount")),
                    Float.parseFloat(element.attributeValue("levelFactor"))));
        } catch (RuntimeException e) {
            // An unknown scheme name or a badly formed number fails as a RuntimeException and is
            // turned into a ParseException with offset 0. String.valueOf keeps a null message from
            // failing.
            throw new ParseException(String.valueOf(e.getMessage()), 0);
        }
    }

    @Override
    public Object clone(Object value) {
        // A null value stays null instead of failing the cast.
        return value == null ? null : ((ColorRampConfigurator) value).clone();
    }

    @Override
    public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property) {
        return new ReflectionEditor(listener, value, property, ColorRampConfigurator.class);
    }
}
