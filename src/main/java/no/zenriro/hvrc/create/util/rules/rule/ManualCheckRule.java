package no.zenriro.hvrc.create.util.rules.rule;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;

/**
 * Allows the user to manually say if a rule should be OK or not. Pass/fail must be set manually and there are
 *  no data visualisations for this. It is only possible to change the pass/fail state of the rule.
 */
public class ManualCheckRule extends Rule
{
    /** Set the status of this rule. */
    public final Property<Boolean> manuallyChecked = addObjectProperty("ManuallyChecked", Boolean.FALSE);
    /**
     * Connections in insertion order; one property may appear in several pairs.
     */
    private final List<PropertyPair> propertyPairs = new ArrayList<>();
    @Override
    public Status evaluate(NeoWorld world) {
        status.forceSet(Status.UNKNOWN);
        ruleResultNode = new RuleResultNode(this, world);

        // Manual checked result
        String displayMsg = manuallyChecked.get().booleanValue() ? "This have been manually checked." : "This must be manually set as checked.";
        // Set result to the result of the manuallyChecked property
        addRuleResultComponent(manuallyChecked.get(), new NeoRuleData(), displayMsg);

        // ---------- Properties ------------
        List<Property> checkedProperties = new ArrayList<>();
        // Adds one line per distinct watched property, even when it is connected to several
        // targets. Each line takes the manual check's status, not a status of its own.
        for(PropertyPair pp : propertyPairs){
            if (!checkedProperties.contains(pp.first)){
                // Add all other values
                displayMsg = "Value \"" + pp.first.getName() + "\" set to value " + pp.first.get();
                addRuleResultComponent(manuallyChecked.get(), new NeoRuleData(), displayMsg);
                checkedProperties.add(pp.first);
            }
        }

        // Set rule status
        status.forceSet(manuallyChecked.get() ? Status.GREEN : Status.RED);

        return status.get();
    }

    /**
     * Registers the property in publicFields with this rule's property listener. It is returned
     * for use with addPropertyConnection.
     */
    public Property createAndAddPropertyToRule(Class clazz, Object defaultValue, String propertyName){
        ObjectSetGet osg = new ObjectSetGet(clazz, defaultValue);
        Property p = new Property(this, getPropertyListener(), propertyName, osg);
        publicFields.add(p);
        return p;
    }

    /**
     * Adds a connection between property1 and property2 for the manual rule. When property1 changes value,
     * copyMethod is used to copy it to property2.
     * @param property1 The property whose changes are watched.
     * @param property2 The property that receives the copied value.
     */
    public void addPropertyConnection(Property property1, Property property2, PropertyChangeCopyMethod copyMethod){
        PropertyPair pp = new PropertyPair(property1, property2, copyMethod);
        propertyPairs.add(pp);
    }

    /**
     * Every pair whose first property is the event source copies its value. A property in several
     * pairs copies to each target in insertion order.
     */
    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        if (propertyPairs != null) {
            for(PropertyPair pp : propertyPairs){
                Object source = evt.getSource();
                if (source.equals(pp.first))
                    pp.copyMethod.copyValue(pp.first, pp.second);
            }
        }
    }

    private static class PropertyPair{
        public Property first;
        public Property second;
        public PropertyChangeCopyMethod copyMethod;

        public PropertyPair(Property first, Property second, PropertyChangeCopyMethod copyMethod) {
            this.first = first;
            this.second = second;
            this.copyMethod = copyMethod;
        }
    }

    public interface PropertyChangeCopyMethod {
        void copyValue(Property first, Property second);
    }
}
