/*
 * Logic node that holds a Boolean and reports changes to it. A signal on setPin pulls the linked
 * value into booleanProperty, signals changedPin if the value differs, and then signals outPin in
 * every case. When valueInputPin has no link, polling watches the property for changes made
 * elsewhere and signals changedPin for them. Any data output returns the stored value.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.Arrays;
import java.util.Objects;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.OutputPin;
import no.zenriro.hvrc.vreng.logic.ui.Poller;

public class BooleanNode extends LogicNode implements Poller {

    public final InputPin setPin;
    public final InputPin valueInputPin;
    public final OutputPin outPin;
    public final OutputPin changedPin;
    public final OutputPin valueOutputPin;
    public Property<Boolean> booleanProperty = new Property(null, null, "Boolean", new ObjectSetGet(Boolean.class, 1.0));
    /**
     * Last value seen by doPoll; it starts at false, so a property holding true counts as a change
     * on the first unlinked poll.
     */
    private Boolean lastPolledValue = false;

    public BooleanNode(double x, double y) {
        super(x, y);

        setPin = new InputPin(Link.Type.SIGNAL, this, null, Integer.MAX_VALUE, "set");
        valueInputPin = new InputPin(Link.Type.DATA, this, Boolean.class, 1, "value");
        inputPins.addAll(Arrays.asList(setPin, valueInputPin));
        inputPinPropertyMap.put(valueInputPin, booleanProperty);

        outPin = new OutputPin(Link.Type.SIGNAL, this, null, "");
        changedPin = new OutputPin(Link.Type.SIGNAL, this, null, "changed");
        valueOutputPin = new OutputPin(Link.Type.DATA, this, Boolean.class, "value");
        outputPins.addAll(Arrays.asList(outPin, changedPin, valueOutputPin));
    }

    @Override
    public void execute(Logic logic, InputPin pin) {
        // Only setPin may trigger this node; any other pin throws.
        if (pin != setPin) {
            throw new IllegalArgumentException("Not set pin");
        }
        if (!valueInputPin.getLinks().isEmpty()) {
            // Only the first link is read and its value is used without cast; a non-Boolean is
            // logged and leaves the property unchanged.
            Object value = logic.getValue(valueInputPin.getLinks().iterator().next());
            if (value instanceof Boolean) {
                if (!Objects.equals(booleanProperty.get(), (Boolean) value)) {
                    setValue((Boolean) value);
                    logic.signal(changedPin);
                }
            } else {
                System.err.println(this.getClass() + " valueInputPin do not contain a number " + value);
            }
        }
        logic.signal(outPin);
    }

    public void setValue(Boolean value) {
        booleanProperty.set(value);
    }

    @Override
    public void doPoll(Logic logic) {
        // Skipped while the value pin is linked, since execute already signals changes that arrive
        // through the link.
        if (!valueInputPin.hasLinks.get()) {
            Boolean value = booleanProperty.get();
            if (!Objects.equals(value, lastPolledValue)) {
                lastPolledValue = value;
                logic.signal(changedPin);
            }
        }
    }

    @Override
    public Object getValue(Logic logic, OutputPin pin) {
        return booleanProperty.get();
    }
}
