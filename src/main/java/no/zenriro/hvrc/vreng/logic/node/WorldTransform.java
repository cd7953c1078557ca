/*
 * Reads a simulation object from its input and reports its world transform matrix, translation,
 * Euler rotation and scale. Every read recomputes from the object's current transform. When no
 * object arrives, each output gives a newly constructed Mat4 or Vec3 instead of null, and an
 * unknown pin gives null.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.Arrays;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Tuple3f;

public class WorldTransform extends LogicNode {

	public final InputPin referencePin;
	public final OutputPin transformPin;
	public final OutputPin positionPin;
	public final OutputPin rotationPin;
	public final OutputPin scalePin;

	public WorldTransform(double x, double y) {
		super(x, y);
		referencePin = new InputPin(Link.Type.DATA, this, SimulationObject.class, 1, "Simulation Object");
		inputPins.add(referencePin);
		transformPin = new OutputPin(Link.Type.DATA, this, Transform3D.class, "transform");
		positionPin = new OutputPin(Link.Type.DATA, this, Tuple3f.class, "position");
		rotationPin = new OutputPin(Link.Type.DATA, this, Tuple3f.class, "rotation");
		scalePin = new OutputPin(Link.Type.DATA, this, Tuple3f.class, "scale");
		outputPins.addAll(Arrays.asList(
						transformPin,
						positionPin,
						rotationPin,
						scalePin
		));
	}

	@Override
	public Object getValue(Logic logic, OutputPin outputPin) {
		// Fetched on each read, so the outputs follow the object as it moves.
		SimulationObject object = LogicUtils.getFrom(logic, referencePin, SimulationObject.class);

		if (outputPin == transformPin) {
			return object != null ? object.getTransform().getWorldTransform() : new Mat4();
		}
		else if (outputPin == positionPin) {
			return object != null ? object.getTransform().getWorldTranslation() : new Vec3();
		}
		else if (outputPin == rotationPin) {
			// Rotation is taken from the full world matrix and converted with Mat4.getEulerDeg.
			return object != null ? Mat4.getEulerDeg(object.getTransform().getWorldTransform()) : new Vec3();
		}
		else if (outputPin == scalePin) {
			// Scale is read from the world matrix, so it includes the scale of any parent
			// transforms.
			return object != null ? object.getTransform().getWorldTransform().getScale3() : new Vec3();
		}
		else {
			return null;
		}

	}
}
