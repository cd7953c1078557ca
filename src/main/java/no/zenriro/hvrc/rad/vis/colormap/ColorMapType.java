/*
 * Lets the property framework store and edit ColorMap values: writeObject packs all five fields
 * into one string of name=value pairs on a colorMap element, readObject reads each back by name
 * into a new ColorMap, clone copies, and editing goes through a ReflectionEditor given
 * ColorMap.class.
 */
package no.zenriro.hvrc.rad.vis.colormap;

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
 * Property type of ColorMap: XML as attributes, editing field by field.
 */
public class ColorMapType extends PropertyType {
    @Override
    public Class getType() {
        return ColorMap.class;
    }

    @Override
    public XMLElement writeObject(Object value, XMLOut out) {
        ColorMap m = (ColorMap) value;
        // The attribute names here must match the ones readObject asks for, and the palette is
        // written with name() so that valueOf can read it back.
        return XMLElement.create("colorMap", "", "palette=" + m.palette.name() + " minimum=" + m.minimum
                + " maximum=" + m.maximum + " levelCount=" + m.levelCount + " logarithmic=" + m.logarithmic);
    }

    @Override
    public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
        try {
            // A malformed number or an unknown palette name throws a RuntimeException such as
            // NumberFormatException or IllegalArgumentException, caught below; parseBoolean never
            // throws and reads anything but "true" (any case) as false.
            consumer.accept(new ColorMap(ColorMap.Palette.valueOf(element.attributeValue("palette")),
                    Float.parseFloat(element.attributeValue("minimum")),
                    Float.parseFloat(element.attributeValue("maximum")),
                    Integer.parseInt(element.attributeValue("levelCount")),
                    Boolean.parseBoolean(element.attributeValue("logarithmic"))));
        } catch (RuntimeException e) {
            // The offset is always 0, and String.valueOf turns a null message into the text
            // "null".
            throw new ParseException(String.valueOf(e.getMessage()), 0);
        }
    }

    @Override
    public Object clone(Object value) {
        // A null value stays null instead of being cast and cloned.
        return value == null ? null : ((ColorMap) value).clone();
    }

    @Override
    public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property) {
        return new ReflectionEditor(listener, value, property, ColorMap.class);
    }
}
