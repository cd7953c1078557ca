package no.zenriro.hvrc.utils.csg;

import java.text.ParseException;

import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

/**
 * XML form of a CSG tree: each node is a "csgNode" element holding its properties as written by
 * PropertyOwnerIO (the type attribute names the node class), followed by the "csgNode" elements
 * of an operation's children in order.
 */
public class CsgIO {

    public static final String NODE_ELEM = "csgNode";

    public static XMLElement toXMLElement(CsgNode node) {
        XMLElement element = PropertyOwnerIO.getOwnerAsElement(NODE_ELEM, node, new XMLOut());
        if (node instanceof CsgOperation) {
            for (CsgNode child : ((CsgOperation) node).getChildren()) {
                element.children.add(toXMLElement(child));
            }
        }
        return element;
    }

    /**
     * Builds the tree from a node element of any node class.
     *
     * @throws ParseException when the element does not describe a CSG node
     */
    public static CsgNode createFromUnknown(XMLElement element) throws ParseException {
        Object o = new PropertyOwnerIO().readObject(element, new XMLIn());
        if (!(o instanceof CsgNode)) {
            throw new ParseException("Not a CSG node: " + element.attributeValue(PropertyOwnerIO.TYPE_ATTR), 0);
        }
        CsgNode node = (CsgNode) o;
        if (node instanceof CsgOperation) {
            for (XMLElement child : element.getChildrenWithName(NODE_ELEM)) {
                ((CsgOperation) node).add(createFromUnknown(child));
            }
        }
        return node;
    }

    public static String toXml(CsgNode node) {
        return toXMLElement(node).toString();
    }

    /**
     * @throws IllegalArgumentException when the text is not the XML of a CSG tree
     */
    public static CsgNode fromXml(String xml) {
        try {
            return createFromUnknown(new XMLElement(xml).child(0));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to read CSG XML: " + e.getMessage(), e);
        }
    }
}
