/*
 * Property type for LineStrip values: it writes a strip as a "lineStrip" element wrapping RoomIO's
 * XML, reads it back through the child named "LineStrip", and creates a LineStripEditor for
 * editing.
 */
package no.zenriro.hvrc.vreng.room;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class LineStripType extends PropertyType {

  /**
   * Class of the strip values; the editor uses it to decide whether hole controls appear.
   */
  private final Class type;

  public LineStripType(Class type) {
    this.type = type;
  }

  public Class getType() {
    return type;
  }

  public XMLElement writeObject(Object value, XMLOut out) {
    XMLElement elm = XMLElement.create("lineStrip", "");
    // A value that is not a LineStrip, null included, yields an empty "lineStrip" element.
    if (value instanceof LineStrip) {
      elm.children.add(RoomIO.lineStripsToXml((LineStrip)value));
    }
    return elm;
  }

  @Override
  public void readObject(XMLElement elm, XMLIn in, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
    consumer.accept(RoomIO.lineStripFromXml(elm.getFirstChildWithName("LineStrip")));
  }

  public PropertyType fromValue(Object value) {
    // A null value keeps this type; otherwise the type follows the value's runtime class, so a
    // SimpleLineStrip value yields a type whose editor treats it as not a room.
    if (value == null)
      return this;
    else
      return new LineStripType(value.getClass());
  }

  public PropertyEditor createEditor(PropertyEditorListener lineStripListener, Object value, Property property) {
    // The value argument is unused; the editor reads from the property.
    return new LineStripEditor(lineStripListener, property, type);
  }
}
