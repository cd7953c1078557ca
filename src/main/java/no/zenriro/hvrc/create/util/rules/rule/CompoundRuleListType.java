/*
 * Serialises a CompoundRuleList to XML and back, and supplies its editor. writeObject writes one
 * "rule" child per rule through PropertyOwnerIO. readObject reads each child back with the shared
 * io instance and keeps only the results that are Rule instances, so the two methods round-trip
 * through the same element layout.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.text.ParseException;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class CompoundRuleListType extends PropertyType {
    private PropertyOwnerIO io = new PropertyOwnerIO();

    public Class getType() {
        return CompoundRuleList.class;
    }

    @Override
    public XMLElement writeObject(Object obj, XMLOut out) {
        XMLElement element = XMLElement.create("compoundRuleList", "");
        if (obj instanceof CompoundRuleList) {
            CompoundRuleList ruleList = (CompoundRuleList) obj;
            for (Rule rule : ruleList.getAll()) {
                XMLElement rulElement = PropertyOwnerIO.getOwnerAsElement("rule", rule, out);
                element.children.add(rulElement);
            }
        }
        return element;
    }

    @Override
    public void readObject(XMLElement e, XMLIn in, XMLIn.ParsedObjectConsumer parsedObjectConsumer) throws ParseException {
        CompoundRuleList ruleList = new CompoundRuleList();
        for (XMLElement childEl : e.children) {
            Object obj = io.readObject(childEl, in);
            if (obj instanceof Rule) {
                ruleList.add((Rule) obj);
            }
        }
    
        parsedObjectConsumer.accept(ruleList);
    }

    /**
     * A null value returns this instance; any non-null value gets a fresh instance, whatever the
     * value's class.
     */
    public PropertyType fromValue(Object value) {
        if (value == null) {
            return this;
        }
        return new CompoundRuleListType();
    }
    
    public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property) {
        return new CompoundRuleListEditor(listener, property);
    }
    
}
