/*
 * Splits the three-component float tuple on its single input into x, y and z outputs widened to
 * double. The tuple is fetched again on every read, so each output reflects the current input. A
 * missing tuple or an unknown pin yields null.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.Arrays;

import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

import org.jogamp.vecmath.Tuple3f;

public class Tuple3Splitter extends LogicNode {

	private final InputPin tuplePin;
	private final OutputPin xPin;
	private final OutputPin yPin;
	private final OutputPin zPin;

	public Tuple3Splitter(double x, double y) {
		super(x, y);
		tuplePin = new InputPin(Link.Type.DATA, this, Tuple3f.class, 1, "tuple");
		inputPins.add(tuplePin);

		xPin = new OutputPin(Link.Type.DATA, this, Double.class, "x");
		yPin = new OutputPin(Link.Type.DATA, this, Double.class, "y");
		zPin = new OutputPin(Link.Type.DATA, this, Double.class, "z");
		outputPins.addAll(Arrays.asList(xPin, yPin, zPin));
	}

	@Override
	public Double getValue(Logic logic, OutputPin outPin) {
		Tuple3f tuple3f = LogicUtils.getFrom(logic, tuplePin, Tuple3f.class);
		if (tuple3f != null) {
			if (outPin == xPin) {
				// The float component is widened to double; for example, 1.5f becomes 1.5.
				return (double) tuple3f.getX();
			}
			else if (outPin == yPin) {
				return (double) tuple3f.getY();
			}
			else if (outPin == zPin) {
				return (double) tuple3f.getZ();
			}
		}

		return null;
	}
}
