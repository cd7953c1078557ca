/*
 * Reads and writes a named property on whatever SimulationComponent is wired to the component
 * input, and getProperty looks the property up by name again on every call. A signal on set copies
 * the value input into that property. getValue reports the property's current value. doPoll,
 * called from outside as a Poller, reports changes made elsewhere. execute and doPoll share
 * lastPollValue, so a change written by set is signalled on changed once and not again by the next
 * poll.
 */
package no.zenriro.hvrc.vreng.logic.node;

import com.google.common.primitives.Primitives;

import java.util.Arrays;
import java.util.Objects;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link.Type;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;
import no.zenriro.hvrc.vreng.logic.ui.Poller;

public class ExternalProperty extends LogicNode implements Poller {
    public final InputPin setPin;
    public final InputPin componentPin;
    public final InputPin valueInputPin;
    public final OutputPin outPin;
    public final OutputPin changedPin;
    public final OutputPin valueOutputPin;
    public final String propertyName;
    public final Class propertyType;
    private Object lastPollValue = null;


    public ExternalProperty(double x, double y, String propertyName, Class propertyClass) {
        super(x, y);
        this.propertyName = propertyName;
        // Primitive classes become their wrappers, e.g. int gives Integer, so the data pins carry
        // boxed types; other classes pass through unchanged.
        propertyType = Primitives.wrap(propertyClass);
        // The label uses the class as given, not the wrapped one, so int and speed give "int
        // speed".
        Property<String> nameProperty = new Property<>(null, null, "Name", new ObjectSetGet<>(String.class, propertyClass.getSimpleName() + " " + propertyName));
        textProperties.add(nameProperty);
        setPin = new InputPin(Type.SIGNAL, this, null, Integer.MAX_VALUE, "set");
        componentPin = new InputPin(Type.DATA, this, SimulationComponent.class, 1, "component");
        valueInputPin = new InputPin(Type.DATA, this, propertyType, 1, "value");
        inputPins.addAll(Arrays.asList(setPin, componentPin, valueInputPin));
        outPin = new OutputPin(Type.SIGNAL, this, null, "out");
        changedPin = new OutputPin(Type.SIGNAL, this, null, "changed");
        valueOutputPin = new OutputPin(Type.DATA, this, propertyType, "value");
        outputPins.addAll(Arrays.asList(outPin, changedPin, valueOutputPin));
    }

    @Override
    public void execute(Logic logic, InputPin clickedPin) {
        if (clickedPin == setPin) {
            Property property = getProperty(logic);
            Object value = LogicUtils.getFrom(logic, valueInputPin, propertyType);
            // Nothing is written and changed is not signalled when no component or property is
            // found, when the value input yields null, or when the value equals the current one;
            // out still fires in all these cases.
            if (property != null && value != null && !Objects.equals(property.get(), value)) {
                property.set(value);
                lastPollValue = value;
                logic.signal(changedPin);
            }
        } else {
            // Only set may trigger this node; any other pin throws before out is signalled.
            throw new IllegalArgumentException("Not set pin");
        }
        logic.signal(outPin);
    }

    @Override
    public Object getValue(Logic logic, OutputPin outputPin) {
        Property property = getProperty(logic);
        // The outputPin argument is not checked, so any query gets the live property value, or
        // null when no component or property is found.
        return property != null ? property.get() : null;
    }

    @Override
    public void doPoll(Logic logic) {
        Property property = getProperty(logic);
        if (property != null) {
            Object value = property.get();
            // lastPollValue starts as null, so the first poll of a property holding a non-null
            // value fires changed.
            if (!Objects.equals(value, lastPollValue)) {
                lastPollValue = value;
                logic.signal(changedPin);
            }
        }
    }

    public Property getProperty(Logic logic) {
        SimulationComponent component = LogicUtils.getFrom(logic, componentPin, SimulationComponent.class);
        // A missing component and a component without a property of this name both give null.
        return component != null ? component.getProperty(propertyName) : null;
    }
}
