/*
 * Logic node bound to one named method of a simulation component: each signal on its input invokes
 * that method and then signals the out pin.
 */
package no.zenriro.hvrc.vreng.logic.node;

import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.MethodCall;
import no.zenriro.hvrc.vreng.event.MethodSignature;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public class ComponentMethod extends LogicNode {
    public final SimulationComponent simulationComponent;
    public final String methodName;
    private final MethodCall methodCall;

    public ComponentMethod(double x, double y, SimulationComponent simulationComponent, String methodName) {
        super(x, y);
        this.simulationComponent = simulationComponent;
        this.methodName = methodName;
        // Resolved once at construction by looking the name up in the component's method table;
        // the input pin is labelled with that call's display name.
        methodCall = simulationComponent.getMethods().get(new MethodSignature(methodName));

        inputPins.add(new InputPin(Link.Type.SIGNAL, this, null, Integer.MAX_VALUE, methodCall.getDisplayName()));
        outputPins.add(new OutputPin(Link.Type.SIGNAL, this, null, "out"));
    }

    @Override
    public void execute(Logic logic, InputPin pin) {
        // The call runs before out is signalled, so downstream nodes see its effects.
        methodCall.invoke();
        logic.signal(outputPins.get(0));
    }

}
