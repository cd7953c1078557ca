/*
 * Gathers what is needed to load a world on a signal at set: a path plus position, rotation and
 * scale vectors. The path comes from the path input or, failing that, from pathProperty, which is
 * also registered against that pin in inputPinPropertyMap.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.Arrays;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link.Type;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

import org.jogamp.vecmath.Tuple3f;

public class LoadWorld extends LogicNode {
    public final InputPin setPin;
    public final InputPin pathPin;
    public final InputPin positionPin;
    public final InputPin rotationPin;
    public final InputPin scalePin;
    public final OutputPin outPin;
    public Property<String> pathProperty = new Property<>(null, null, "Path", new ObjectSetGet<>(String.class, ""));

    public LoadWorld(double x, double y) {
        super(x, y);
        setPin = new InputPin(Type.SIGNAL, this, null, Integer.MAX_VALUE, "set");
        pathPin = new InputPin(Type.DATA, this, String.class, 1, "path");
        positionPin = new InputPin(Type.DATA, this, Tuple3f.class, 1, "position");
        rotationPin = new InputPin(Type.DATA, this, Tuple3f.class, 1, "rotation");
        scalePin = new InputPin(Type.DATA, this, Tuple3f.class, 1, "scale");
        inputPins.addAll(Arrays.asList(setPin, pathPin, positionPin, rotationPin, scalePin));
        inputPinPropertyMap.put(pathPin, pathProperty);
        outPin = new OutputPin(Type.SIGNAL, this, null, "out");
        outputPins.add(outPin);
    }

    @Override
    public void execute(Logic logic, InputPin clickedPin) {
        String path = LogicUtils.getFrom(logic, pathPin, String.class);
        // A null from the path input falls back to the stored property, so the property value is
        // used whenever the input yields null.
        if (path == null) {
            path = pathProperty.get();
        }
        if (path != null) {
            // The three vectors are read only once a path is known, and each of them may be null.
            Tuple3f position = LogicUtils.getFrom(logic, positionPin, Tuple3f.class);
            Tuple3f rotation = LogicUtils.getFrom(logic, rotationPin, Tuple3f.class);
            Tuple3f scale = LogicUtils.getFrom(logic, scalePin, Tuple3f.class);
        }
        // out fires whether or not a path was found.
        logic.signal(outPin);
    }
}
