/*
 * Lets the property system store a RuleList. writeObject builds one element through static
 * PropertyOwnerIO calls. readObject rebuilds a fresh list from that element's children through the
 * io instance and passes it to the consumer instead of returning it.
 */
package no.zenriro.hvrc.create.util.rules.io;

import java.text.ParseException;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleList;
import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

/**
 * Converts a RuleList to and from XML, writing each rule of the list as a "rule" child element.
 */
public class RuleListType extends PropertyType {
    private final PropertyOwnerIO io = new PropertyOwnerIO();

    public Class getType() {
        return RuleList.class;
    }

    @Override
    public XMLElement writeObject(Object obj, XMLOut out) {
        XMLElement element = XMLElement.create("ruleList", "");
        // Any other object, including null, yields an empty ruleList element.
        if (obj instanceof RuleList) {
            for (Rule rule : ((RuleList) obj).getAll()) {
                element.children.add(PropertyOwnerIO.getOwnerAsElement("rule", rule, out));
            }
        }
        return element;
    }

    @Override
    public void readObject(XMLElement e, XMLIn in, XMLIn.ParsedObjectConsumer parsedObjectConsumer) throws ParseException {
        RuleList ruleList = new RuleList();
        for (XMLElement childEl : e.children) {
            Object obj = io.readObject(childEl, in);
            // Rules of unknown types are left out.
            if (obj instanceof Rule) {
                ruleList.add((Rule) obj);
            }
        }
        // Called once after the loop, with an empty list if no child yields a Rule; a
        // ParseException from any child skips this call.
        parsedObjectConsumer.accept(ruleList);
    }
}
