/*
 * Logic node that, on a signal, removes a referenced simulation object and all its descendants
 * from its world, then signals out.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public class Destroy extends LogicNode {

    public final InputPin setPin;
    public final InputPin referencePin;
    public final OutputPin outPin;

    public Destroy(double x, double y) {
        super(x, y);

        setPin = new InputPin(Link.Type.SIGNAL, this, null, Integer.MAX_VALUE, "set");
        // Declared as Object, but execute only acts on a value that getFrom returns as a
        // SimulationObject; anything else reads as null and nothing is removed.
        referencePin = new InputPin(Link.Type.DATA, this, Object.class, 1, "reference");
        inputPins.addAll(Arrays.asList(setPin, referencePin));

        outPin = new OutputPin(Link.Type.SIGNAL, this, null, "out");
        outputPins.add(outPin);
    }

    @Override
    public void execute(Logic logic, InputPin pin) {
        SimulationObject reference = LogicUtils.getFrom(logic, referencePin, SimulationObject.class);
        if (reference != null) {
            World world = reference.getWorld();
            List<SimulationObject> selectableTree = reference.getTransform().getChildObjectsInTree(); // get list of children and grandchildren
            // Adds the reference itself so that it is removed along with its children and
            // grandchildren.
            selectableTree.add(0, reference);

            if (world != null) {
                world.removeSimulationObjects(selectableTree);
            }
        }
        // Signalled whether or not anything was removed.
        logic.signal(outPin);
    }
}
