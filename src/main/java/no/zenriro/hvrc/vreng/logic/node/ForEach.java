/*
 * Runs a loop body once per element of the list on the list input, then fires completed. While the
 * body runs, getValue hands out the current element, kept in the element field, so nodes wired to
 * the element output read the item of the current pass.
 */
package no.zenriro.hvrc.vreng.logic.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link.Type;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public class ForEach extends LogicNode {
    public final InputPin execPin = new InputPin(Type.SIGNAL, this, null, Integer.MAX_VALUE, "exec");
    public final InputPin listPin = new InputPin(Type.DATA, this, List.class, 1, "list");
    public final OutputPin loopBodyPin;
    public final OutputPin completedPin;
    public final OutputPin elementPin;

    private Object element;

    public ForEach(double x, double y) {
        super(x, y);
        inputPins.addAll(Arrays.asList(execPin, listPin));
        loopBodyPin = new OutputPin(Type.SIGNAL, this, null, "loopBody");
        completedPin = new OutputPin(Type.SIGNAL, this, null, "completed");
        elementPin = new OutputPin(Type.DATA, this, Object.class, "element");
        outputPins.addAll(Arrays.asList(loopBodyPin, elementPin, completedPin));
    }

    @Override
    public void execute(Logic logic, InputPin clickedPin) {
        List list = LogicUtils.getFrom(logic, listPin, List.class);
        if (list != null) {
            // The loop iterates a copy, so adding to or removing from the source list during a
            // pass does not change which elements are visited.
            for (Object o : new ArrayList(list)) {
                element = o;
                logic.signalAndRun(loopBodyPin);
            }
        }
        // element is cleared before completed fires, so reading it after the loop, or when the
        // list is null or empty, gives null.
        element = null;
        logic.signal(completedPin);
    }

    @Override
    public Object getValue(Logic logic, OutputPin outputPin) {
        return element;
    }
}
