package no.zenriro.hvrc.vreng.logic.node;

import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link.Type;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

/**
 * Boolean AND of its two inputs, evaluated each time its output is read. The output is null while an input is unlinked
 * or gives no Boolean.
 */
public class And extends LogicNode {
    private final InputPin aPin;
    private final InputPin bPin;

    public And(double x, double y) {
        super(x, y);
        aPin = new InputPin(Type.DATA, this, Boolean.class, 1, "");
        bPin = new InputPin(Type.DATA, this, Boolean.class, 1, "");
        addInputPins(aPin, bPin);
        addOutputPins(new OutputPin(Type.DATA, this, Boolean.class, ""));
    }

    @Override
    public Object getValue(Logic logic, OutputPin outputPin) {
        Boolean a = LogicUtils.getFrom(logic, aPin, Boolean.class);
        Boolean b = LogicUtils.getFrom(logic, bPin, Boolean.class);
        if (a == null || b == null) {
            return null;
        }
        return a && b;
    }
}
