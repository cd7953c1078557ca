/*
 * Property type for EventOut. It saves a value as a triggerMethod element holding the target's XML
 * id and the method name. It restores the value by resolving that id back to a component and
 * rebuilding the EventOut. It also supplies EventOutEditor as the editor.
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
import no.zenriro.hvrc.utils.xml.XMLUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.property.GetEditor;

public class EventOutType extends PropertyType {
   public Class getType() {
      return EventOut.class;
   }
   
   public XMLElement writeObject(Object obj, XMLOut xmlOut) {
      XMLElement xml = XMLElement.create("triggerMethod", "");
      // Anything other than an EventOut, null included, is written as an empty triggerMethod
      // element.
      if (obj instanceof EventOut) {
         EventOut eventOut = ((EventOut) obj);
         // Without an XMLOut, or with no id for the target, objectId is written as empty text.
         String objId = xmlOut == null ? null : xmlOut.getId(eventOut.target);
         if (objId == null)
            objId = "";
         
         xml.children.add(XMLElement.create("objectId", objId));
         xml.children.add(XMLElement.create("methodName", XMLUtils.escape(eventOut.methodName)));
      }
      return xml;
   }
   
   public void readObject(XMLElement element, XMLIn xmlIn, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
      XMLElement xml = element;
      XMLElement objectId = xml.getFirstChildWithName("objectId");
      XMLElement methodName = xml.getFirstChildWithName("methodName");
      // With no objectId child the consumer is never called.
      if (objectId == null)
         return;
      // Only results that are SimulationComponents are used. A method that no longer exists is
      // printed and the value is dropped.
      xmlIn.get(objectId.text, obj -> {
         if (obj instanceof SimulationComponent) {
            try {
               consumer.accept(new EventOut((SimulationComponent) obj, methodName.text));
            } catch (NoSuchMethodException ex) {
               ex.printStackTrace();
            }
         }
      });
   }
   
   public PropertyType fromValue(Object value) {
      if (value == null)
         return this;
      else
         return new EventOutType();
   }
   
   public PropertyEditor createEditor(PropertyEditorListener listener, Object obj, Property property) {
      // The application handed to the editor comes from GetEditor for the owning object.
      return new EventOutEditor(listener, GetEditor.get(obj), property);
   }
}
