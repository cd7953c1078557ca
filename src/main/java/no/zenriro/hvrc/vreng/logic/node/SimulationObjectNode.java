/*
 * Provides one fixed SimulationObject, set at construction, as a data source with no inputs;
 * getValue returns it for any output pin.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.Arrays;

import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.logic.Link.Type;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public class SimulationObjectNode extends LogicNode {
    public final OutputPin simulationObjectPin;
    public final SimulationObject simulationObject;

    public SimulationObjectNode(float x, float y, SimulationObject simulationObject) {
        super(x, y);
        this.simulationObject = simulationObject;

        // The node's text is the transform's name Property object itself, not a copy.
        textProperties.add(simulationObject.getTransform().name);
        simulationObjectPin = new OutputPin(Type.DATA, this, SimulationObject.class, "simObj");
        outputPins.addAll(Arrays.asList(simulationObjectPin));
    }

    @Override
    public Object getValue(Logic logic, OutputPin outputPin) {
        return simulationObject;
    }
}
