/*
 * Turns a simulation object from the simobj input into its component of the class chosen at
 * construction. execute only checks that such a component exists and fires success. getValue
 * repeats the same lookup to hand the component out, so the value read after success comes from a
 * fresh lookup on the object pin.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.Arrays;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link.Type;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public class GetComponent extends LogicNode {
    public final InputPin setPin;
    public final InputPin objectPin;
    public final OutputPin componentPin;
    public final OutputPin successPin;
    public final Class componentType;

    public GetComponent(double x, double y, Class componentType) {
        super(x, y);
        this.componentType = componentType;
        // The label is "to " plus the simple class name, e.g. a class named Camera gives "to
        // Camera".
        Property<String> nameProperty = new Property<>(null, null, "Name", new ObjectSetGet<>(String.class, "to " + componentType.getSimpleName()));
        textProperties.add(nameProperty);
        setPin = new InputPin(Type.SIGNAL, this, null, Integer.MAX_VALUE, "");
        objectPin = new InputPin(Type.DATA, this, Object.class, 1, "simobj");
        inputPins.addAll(Arrays.asList(setPin, objectPin));
        successPin = new OutputPin(Type.SIGNAL, this, componentType, "success");
        componentPin = new OutputPin(Type.DATA, this, componentType, "component");
        outputPins.addAll(Arrays.asList(successPin, componentPin));
    }

    @Override
    public void execute(Logic logic, InputPin clickedPin) {
        SimulationObject object = LogicUtils.getFrom(logic, objectPin, SimulationObject.class);
        // No other pin is signalled, so when the object is missing or lacks the component, flow
        // stops at this node.
        if (object != null && object.getComponent(componentType) != null) {
            logic.signal(successPin);
        }
    }

    @Override
    public Object getValue(Logic logic, OutputPin outputPin) {
        // The outputPin argument is not checked, so any query returns the component or null.
        SimulationObject object = LogicUtils.getFrom(logic, objectPin, SimulationObject.class);
        if (object != null) {
            Object componentInstance = object.getComponent(componentType);
            if (componentInstance != null) {
                return componentInstance;
            }
        }
        return null;
    }
}
