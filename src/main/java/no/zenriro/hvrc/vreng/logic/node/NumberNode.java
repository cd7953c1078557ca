/*
 * Holds a number in numberProperty and exposes both the number and the node itself to other nodes.
 * A set signal copies the value input into the property and fires changed on a real change.
 * doPoll, called from outside as a Poller, catches changes made to the property by other means
 * while the value input is unlinked, such as SetNumber writing through the this output.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.Arrays;
import java.util.Objects;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link.Type;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;
import no.zenriro.hvrc.vreng.logic.ui.Poller;

public class NumberNode extends LogicNode implements Poller {
    public final InputPin setPin;
    public final InputPin valueInputPin;
    public final OutputPin outPin;
    public final OutputPin changedPin;
    public final OutputPin thisPin;
    public final OutputPin valueOutputPin;
    public Property<Double> numberProperty = new Property<>(null, null, "Number", new ObjectSetGet<>(Double.class, 1.0));

    /**
     * lastPolledValue starts at 1.0 to match the property's default, so the first poll does not
     * report a change from the default.
     */
    private double lastPolledValue=1.0;
    
    public NumberNode(double x, double y) {
        super(x, y);

        setPin = new InputPin(Type.SIGNAL, this, null, Integer.MAX_VALUE, "set");
        valueInputPin = new InputPin(Type.DATA, this, Number.class, 1, "value");
        inputPins.addAll(Arrays.asList(setPin, valueInputPin));
        inputPinPropertyMap.put(valueInputPin, numberProperty);
        outPin = new OutputPin(Type.SIGNAL, this, null, "out");
        changedPin = new OutputPin(Type.SIGNAL, this, null, "changed");
        thisPin = new OutputPin(Type.DATA, this, NumberNode.class, "this");
        valueOutputPin = new OutputPin(Type.DATA, this, Number.class, "value");
        outputPins.addAll(Arrays.asList(outPin, changedPin, thisPin,valueOutputPin));
    }

    @Override
    public void execute(Logic logic, InputPin clickedPin) {
        Number value = LogicUtils.getFrom(logic, valueInputPin, Number.class);
        // The input is converted to a Double before comparing, so Integer 2 against 2.0 is no change.
        Double newValue = value == null ? null : value.doubleValue();
        if (newValue != null && !Objects.equals(numberProperty.get(), newValue)) {
            numberProperty.set(newValue);
            logic.signal(changedPin);
        }
        // out fires after changed, and it also fires when nothing changed.
        logic.signal(outPin);
    }

    @Override
    public void doPoll(Logic logic) {
        // Only an unlinked node is polled. For example, after SetNumber writes 5.0 into a node
        // whose last polled value is 1.0, the next poll fires changed and records 5.0.
        if (!valueInputPin.hasLinks.get()) {
            Double number = numberProperty.get();
            if (!Objects.equals(number, lastPolledValue)) {
                lastPolledValue = number;
                logic.signal(changedPin);
            }
        }
    }

    @Override
    public Object getValue(Logic logic, OutputPin outputPin) {
        // thisPin hands out the node itself, which SetNumber's reference input accepts; every
        // other output gets the number.
        if(outputPin==thisPin){
            return this;
        }
        return numberProperty.get();
    }
}
