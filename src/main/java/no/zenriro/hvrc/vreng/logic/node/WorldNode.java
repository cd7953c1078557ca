/*
 * Source node that outputs an externally assigned World on a single data pin typed
 * SimulationObject. It has no inputs and stays null until world is set.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.Arrays;

import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public class WorldNode extends LogicNode {

	public final OutputPin worldPin
					= new OutputPin(Link.Type.DATA, this, SimulationObject.class, "World");

	/**
	 * Set from outside; returned on every output pin.
	 */
	public World world;

	public WorldNode(double x, double y) {
		super(x, y);
		outputPins.addAll(Arrays.asList(worldPin));
	}

	@Override
	public Object getValue(Logic logic, OutputPin outPin) {
		// Which pin is asked is ignored, since there is only one output.
		return world;
	}

}
