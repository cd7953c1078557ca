/*
 * Ties one fixed property of one fixed SimulationComponent, both given at construction, to the
 * logic graph. A set signal writes the value input into the property, and getValue reads it.
 * doPoll, called from outside as a Poller, signals changed when the value differs from the last
 * one polled or written.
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

public class PropertyNode extends LogicNode implements Poller {
    public final InputPin setPin;
    public final InputPin valueInputPin;
    public final OutputPin outPin;
    public final OutputPin changedPin;
    public final OutputPin valueOutputPin;
    public final SimulationComponent simulationComponent;
    public final Property property;
    private final Class type;
    private Object lastPollValue = null;

    public PropertyNode(SimulationComponent simulationComponent, Property property, float x, float y) {
        super(x, y);
        this.simulationComponent = simulationComponent;
        this.property = property;
        // Primitive property types are boxed, e.g. int becomes Integer, so the value pins and the
        // equality check work on wrapper types.
        type = Primitives.wrap(property.getType());
        // The component's own name Property object is added, not a copy, ahead of the
        // type-and-name label.
        Property<String> inheritedNameProperty = simulationComponent.name;
        textProperties.add(inheritedNameProperty);
        Property<String> nameProperty = new Property<>(null, null, "Name", new ObjectSetGet<>(String.class, type.getSimpleName() + " " + property.getName()));
        textProperties.add(nameProperty);
        setPin = new InputPin(Type.SIGNAL, this, null, Integer.MAX_VALUE, "set");
        valueInputPin = new InputPin(Type.DATA, this, type, 1, "value");
        inputPins.addAll(Arrays.asList(setPin, valueInputPin));
        outPin = new OutputPin(Type.SIGNAL, this, null, "out");
        changedPin = new OutputPin(Type.SIGNAL, this, null, "changed");
        valueOutputPin = new OutputPin(Type.DATA, this, type, "value");
        outputPins.addAll(Arrays.asList(outPin, changedPin, valueOutputPin));
    }

    @Override
    public void execute(Logic logic, InputPin clickedPin) {
        if (clickedPin == setPin) {
            Object value = LogicUtils.getFrom(logic, valueInputPin, type);
            // A null input or an equal value leaves the property untouched and skips changed.
            // Recording lastPollValue on a write stops the next poll from signalling the same
            // change twice.
            if (value != null && !Objects.equals(property.get(), value)) {
                property.set(value);
                lastPollValue = value;
                logic.signal(changedPin);
            }
        } else {
            // Any pin other than set throws, so out is not signalled.
            throw new IllegalArgumentException("Not set pin");
        }
        logic.signal(outPin);
    }

    @Override
    public Object getValue(Logic logic, OutputPin outputPin) {
        return property.get();
    }

    @Override
    public void doPoll(Logic logic) {
        Object value = property.get();
        // lastPollValue starts as null, so the first poll of a property holding a non-null value
        // fires changed.
        if (!Objects.equals(value, lastPollValue)) {
            lastPollValue = value;
            logic.signal(changedPin);
        }
    }
}
