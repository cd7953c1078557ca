/*
 * Logic node that routes an incoming signal to its true or false output according to a Boolean
 * read from the condition pin at the moment of the signal.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.Arrays;

import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public class Branch extends LogicNode {
    public final InputPin inPin;
    public final InputPin conditionPin;
    public final OutputPin trueOutput;
    public final OutputPin falseOutput;

    public Branch(double x, double y) {
        super(x, y);
        inPin = new InputPin(Link.Type.SIGNAL, this, null, Integer.MAX_VALUE, "");
        conditionPin = new InputPin(Link.Type.DATA, this, Boolean.class, 1, "condition");
        inputPins.addAll(Arrays.asList(inPin, conditionPin));

        trueOutput = new OutputPin(Link.Type.SIGNAL, this, null, "true");
        falseOutput = new OutputPin(Link.Type.SIGNAL, this, null, "false");
        outputPins.addAll(Arrays.asList(trueOutput, falseOutput));
    }

    @Override
    public void execute(Logic logic, InputPin pin) {
        // Neither output is signalled when the condition pin is unlinked or its value does not
        // cast to Boolean, so the chain stops here; the triggering pin is not checked.
        Boolean condition = LogicUtils.getFrom(logic, conditionPin, Boolean.class);
        if (condition != null) {
            if (condition) {
                logic.signal(trueOutput);
            } else {
                logic.signal(falseOutput);
            }
        }

    }

}
