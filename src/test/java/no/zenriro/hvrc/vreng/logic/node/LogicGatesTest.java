/*
 * Checks logic nodes as Logic evaluates them, by reading the value along a link out of a node's
 * output pin, with Boolean constant nodes feeding the gate inputs. Further tests cover replacing
 * the link on a data input, a NumberNode run alone, reading nodes back from XML, and comparing an
 * integer output with a default number input.
 */
package no.zenriro.hvrc.vreng.logic.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.property.ChangeCounter;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.OutputPin;
import no.zenriro.hvrc.vreng.logic.StaticLogicMethods;
import no.zenriro.hvrc.vreng.logic.ui.LogicUIListType;

/** And, Or and Not read from Boolean nodes through links, as Logic evaluates them; other nodes run alone. */
class LogicGatesTest {

    private final Logic logic = new Logic(ChangeCounter.global);

    /**
     * Registers the link on both pins, so the input side can find its source and the output side
     * lists its targets.
     */
    private static Link link(OutputPin from, InputPin to) {
        Link link = new Link(from, to);
        from.addLink(link);
        to.addLink(link);
        return link;
    }

    private static BooleanNode bool(boolean value) {
        BooleanNode node = new BooleanNode(0, 0);
        node.setValue(value);
        return node;
    }

    /**
     * Input i goes to the gate's pin i; the Not exists only to give the gate's first output a link
     * for Logic to read.
     */
    private Object eval(LogicNode gate, boolean... inputs) {
        for (int i = 0; i < inputs.length; i++) {
            link(bool(inputs[i]).valueOutputPin, gate.getInputPins().get(i));
        }
        OutputPin out = gate.getOutputPins().get(0);
        return logic.getValue(link(out, new Not(0, 0).getInputPins().get(0)));
    }

    @Test
    void truthTables() {
        boolean[][] cases = { { false, false }, { false, true }, { true, false }, { true, true } };
        for (boolean[] c : cases) {
            assertEquals(c[0] && c[1], eval(new And(0, 0), c));
            assertEquals(c[0] || c[1], eval(new Or(0, 0), c));
        }
        assertEquals(false, eval(new Not(0, 0), true));
        assertEquals(true, eval(new Not(0, 0), false));
    }

    @Test
    void unlinkedInputGivesNoValueAndNewLinkReplacesOld() {
        And and = new And(0, 0);
        link(bool(true).valueOutputPin, and.getInputPins().get(0));
        Link result = link(and.getOutputPins().get(0), new Not(0, 0).getInputPins().get(0));
        // Only the first input of And is linked, so the result has no value rather than false.
        assertNull(logic.getValue(result));

        InputPin b = and.getInputPins().get(1);
        BooleanNode first = bool(false);
        link(first.valueOutputPin, b);
        assertEquals(false, logic.getValue(result));
        link(bool(true).valueOutputPin, b); // a data input takes one link
        assertEquals(1, b.getLinks().size());
        // The replaced link is gone from its source pin as well as from the input.
        assertTrue(first.valueOutputPin.getLinks().isEmpty());
        assertTrue(b.hasLinks.get());
        assertEquals(true, logic.getValue(result));
        // Destroying the last link clears the pin's hasLinks flag.
        b.getLinks().get(0).destroy();
        assertFalse(b.hasLinks.get());
    }

    @Test
    void numberSetWithUnlinkedValueKeepsNumber() {
        NumberNode number = new NumberNode(0, 0);
        // Running the set pin with nothing linked to the value leaves the number at 1.0.
        number.execute(logic, number.setPin);
        assertEquals(1.0, number.numberProperty.get());
    }

    @Test
    void staticMethodKeepsParameterNameThroughXml() throws Exception {
        StaticMethod print = new StaticMethod(0, 0, true, StaticLogicMethods.class.getMethod("print", String.class),
                new StaticMethod.Parameter("text", String.class, false));
        XMLIn in = new XMLIn();
        List<LogicNode> read = new ArrayList<>();
        // Writes the node to XML and reads it back; nodes are collected and links ignored.
        LogicUIListType.readNodesAndLinks(in, LogicUIListType.nodesAndLinksToXml(new XMLOut(), List.of(print)), read::add, l -> {});
        // The parameter is checked only after the reader's post-processing step has run.
        in.doPostProcess();
        assertEquals("text", ((StaticMethod) read.get(0)).parameters[0].name);
    }

    @Test
    void integerEqualsDefaultDoubleNumber2() {
        LogicNode one = new LogicNode(0, 0) {
            @Override
            public Object getValue(Logic logic, OutputPin outputPin) {
                return 1;
            }
        };
        // The output is typed Number, but the node's getValue returns the Integer 1.
        one.addOutputPins(new OutputPin(Link.Type.DATA, one, Number.class, ""));
        RelationalOperator equal = new RelationalOperator(0, 0);
        // Only the second input is linked; the first keeps its default, and the integer 1 must
        // compare equal to it.
        link(one.getOutputPins().get(0), equal.getInputPins().get(1));
        assertEquals(true, logic.getValue(link(equal.getOutputPins().get(0), new Not(0, 0).getInputPins().get(0))));
    }

    @Test
    void nodeThatFailsToParseLeavesTheOthers() throws Exception {
        StaticMethod print = new StaticMethod(0, 0, true, StaticLogicMethods.class.getMethod("print", String.class),
                new StaticMethod.Parameter("text", String.class, false));
        XMLElement xml = LogicUIListType.nodesAndLinksToXml(new XMLOut(), List.of(print, new Not(0, 0)));
        // Points the first node, the print method, at a class that does not exist.
        xml.getFirstChildWithName("nodes").children.get(0).getFirstChildWithName("class").text = "no.such.Class";
        XMLIn in = new XMLIn();
        List<LogicNode> read = new ArrayList<>();
        LogicUIListType.readNodesAndLinks(in, xml, read::add, l -> {});
        in.doPostProcess();
        // The bad node is skipped and the Not after it is still read.
        assertEquals(1, read.size());
        assertTrue(read.get(0) instanceof Not);
    }
}
