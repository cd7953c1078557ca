package no.zenriro.hvrc.create.layouttool.application.model;

import java.util.concurrent.atomic.AtomicLong;

import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.utils.xml.XMLWriter;

/**
 * XMLWriter for TransformObjects.
 * <br/>
 * Layout files consist of TransformObjects which are the main data objects handled by the layout
 * tool. A TransformObject consists of nested LTComponent objects which again contain nested
 * PropertyOwner objects.
 * <br/>
 * This class creates the XMLElement representation of a TransformObject, with one child element
 * per savable LTComponent.
 */
public class TransformObjectWriter {

    private static final XMLWriter writer = new XMLWriter() {

        // Shared by every write through this single writer, so the change attribute increases
        // across all TransformObjects, not per object. It starts at 1 on each class load and is
        // not read back from files. AtomicLong keeps values distinct under concurrent writes.
        private final AtomicLong CHANGE_COUNTER = new AtomicLong(1);

        // Components are not registered as separate references.
        @Override
        public void addReferences(Object object, XMLOut xMLOut) {
            // Only the object itself is registered.
            xMLOut.addObject(object);
        }

        @Override
        public XMLElement writeObject(Object object, XMLOut xMLOut) {
            XMLElement xMLElement = new XMLElement();
            // Any other object yields an empty XMLElement rather than null.
            if (object instanceof TransformObject) {
                TransformObject transformObject = (TransformObject)object;
                XMLElement xMLTransformObject = XMLElement.create(TransformObjectXMLKeywords.TRANSFORM_OBJECT_ELEM, "");
                if (xMLTransformObject == null) {
                    return null;
                }
                xMLTransformObject.addAttribute(new XMLAttribute(TransformObjectXMLKeywords.UUID_ATTR,
                        transformObject.getUUID()));
                xMLTransformObject.addAttribute(new XMLAttribute(TransformObjectXMLKeywords.NAME_ATTR,
                        transformObject.getName()));
                xMLTransformObject.addAttribute(new XMLAttribute(TransformObjectXMLKeywords.CHANGE_ATTR,
                        "" + CHANGE_COUNTER.getAndIncrement()));
                xMLTransformObject.addAttribute(new XMLAttribute(TransformObjectXMLKeywords.OBJECT_TYPE_ATTR,
                        "" + transformObject.getType()));
                for (LTComponent component : transformObject.getComponents(LTComponent.class)) {
                    // Components that do not support saving are left out, and reading this XML
                    // back into the same object removes them there.
                    if (component.supportsSave()) {
                        XMLElement xMLComponent = PropertyOwnerIO.getOwnerAsElement(
                                TransformObjectXMLKeywords.LT_COMPONENT_ELEM, component, xMLOut);
                        xMLComponent.addAttribute(new XMLAttribute(TransformObjectXMLKeywords.UNIQUE_ID_ATTR,
                                "" + component.uniqueId));
                        // ltCompId is the key the reader matches existing components on.
                        xMLComponent.addAttribute(new XMLAttribute(TransformObjectXMLKeywords.LT_COMP_ID_ATTR,
                                "" + component.ltCompId.get()));
                        xMLTransformObject.children.add(xMLComponent);
                    }
                }
                xMLElement = xMLTransformObject;
            }

            return xMLElement;
        }
    };

    public static XMLWriter getWriter() {
        return writer;
    }

    /**
     * Returns the contents of the given TransformObject as an XMLElement instance.
     *
     * @param model the TransformObject to write.
     * @return the XML representation, or null if the given object is null.
     */
    public static XMLElement getAsXML(TransformObject model) {
        if (model != null) {
            return new XMLOut().write(model, writer);
        }
        return null;
    }

    private TransformObjectWriter() {
    }
}
