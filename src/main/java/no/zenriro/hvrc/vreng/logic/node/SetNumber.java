/*
 * Writes a number into another NumberNode on a set signal. The value input gives the number, and
 * the reference input gives the target node, such as one from NumberNode's this output.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.Arrays;

import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link.Type;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public class SetNumber extends LogicNode {
    public final InputPin setPin;
    public final InputPin valueInputPin;
    public final InputPin referencePin;
    public final OutputPin outPin;

    public SetNumber(double x, double y) {
        super(x, y);

        setPin = new InputPin(Type.SIGNAL, this, null, Integer.MAX_VALUE, "set");
        valueInputPin = new InputPin(Type.DATA, this, Number.class, 1, "value");
        referencePin = new InputPin(Type.DATA, this, NumberNode.class, 1, "reference");
        inputPins.addAll(Arrays.asList(setPin, valueInputPin, referencePin));
        outPin = new OutputPin(Type.SIGNAL, this, null, "out");
        outputPins.add(outPin);
    }

    @Override
    public void execute(Logic logic, InputPin clickedPin) {
        Number value = LogicUtils.getFrom(logic, valueInputPin, Number.class);
        NumberNode reference = LogicUtils.getFrom(logic, referencePin, NumberNode.class);
        if (value != null && reference != null) {
        	System.out.println("bbbbbbbbb setting number "+value.doubleValue());
            // The value is stored as a double, e.g. Integer 4 becomes 4.0. The target's changed is
            // not fired here but by its own doPoll, and only when its value input is unlinked.
            reference.numberProperty.set(value.doubleValue());
        } else {
            System.err.println("aaaaaaaa Null! " +  value+" "+reference );
        }
        // out fires even when a value or reference was missing.
        logic.signal(outPin);
    }
}
