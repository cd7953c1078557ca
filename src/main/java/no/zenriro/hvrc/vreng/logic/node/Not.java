package no.zenriro.hvrc.vreng.logic.node;

import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link.Type;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

/**
 * Boolean negation of its input, evaluated each time its output is read. The output is null while
 * the input is unlinked or gives no Boolean.
 */
public class Not extends LogicNode {
    private final InputPin inPin;

    public Not(double x, double y) {
        super(x, y);
        inPin = new InputPin(Type.DATA, this, Boolean.class, 1, "");
        addInputPins(inPin);
        addOutputPins(new OutputPin(Type.DATA, this, Boolean.class, ""));
    }

    @Override
    public Object getValue(Logic logic, OutputPin outputPin) {
        Boolean in = LogicUtils.getFrom(logic, inPin, Boolean.class);
        return in == null ? null : !in;
    }
}
