/*
 * Compares two numbers and offers the outcome as a Boolean on its single data output, computed
 * afresh on each getValue; it has no signal pins. The operator and the second number each come
 * from their input when that input yields a value, and otherwise from operatorProperty and
 * number2Property, which are also registered against those pins in inputPinPropertyMap. The first
 * number has no such fallback, so without it the result is null.
 */
package no.zenriro.hvrc.vreng.logic.node;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link.Type;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public class RelationalOperator extends LogicNode {
    /**
     * The defaults are EQUAL and 1.0, so a node with 1 on the first input and nothing on the
     * operator or second input yields true.
     */
    public final Property<Operator> operatorProperty = new Property<>(null, null, "Operator", new ObjectSetGet<>(Operator.class, Operator.EQUAL));
    public final Property<Number> number2Property = new Property<>(null, null, "Number2", new ObjectSetGet<>(Number.class, 1.0));
    private final InputPin operatorPin;
    private final InputPin number1Pin;
    private final InputPin number2Pin;

    public RelationalOperator(double x, double y) {
        super(x, y);

        operatorPin = new InputPin(Type.DATA, this, Operator.class, 1, "");
        inputPins.add(operatorPin);
        inputPinPropertyMap.put(operatorPin, operatorProperty);
        number1Pin = new InputPin(Type.DATA, this, Number.class, 1, "");
        inputPins.add(number1Pin);
        number2Pin = new InputPin(Type.DATA, this, Number.class, 1, "");
        inputPins.add(number2Pin);
        inputPinPropertyMap.put(number2Pin, number2Property);

        // The output pin is not kept in a field, and getValue ignores which pin is asked.
        outputPins.add(new OutputPin(Type.DATA, this, Boolean.class, ""));
    }

    @Override
    public Object getValue(Logic logic, OutputPin outputPin) {
        Number number1 = LogicUtils.getFrom(logic, number1Pin, Number.class);
        Number number2 = LogicUtils.getFrom(logic, number2Pin, Number.class);
        if (number2 == null) {
            number2 = number2Property.get();
        }
        // For example, first input 3 with the second and operator inputs empty gives 3 == 1.0, so
        // false; the operator is only looked up once both numbers exist.
        if (number1 != null && number2 != null) {
            Operator operator = LogicUtils.getFrom(logic, operatorPin, Operator.class);
            if (operator == null) {
                operator = operatorProperty.get();
            }
            return getResult(operator, number1, number2);
        } else {
            return null;
        }
    }

    /**
     * All cases compare doubleValue(), so Integer 1 and Double 1.0 are equal. A NaN operand makes
     * every case but NOT_EQUAL false.
     */
    private boolean getResult(Operator operator, Number number1, Number number2) {
        switch (operator) {
            case EQUAL:
                return number1.doubleValue() == number2.doubleValue();
            case NOT_EQUAL:
                return number1.doubleValue() != number2.doubleValue();
            case GREATER_THAN:
                return number1.doubleValue() > number2.doubleValue();
            case GREATER_THAN_OR_EQUAL:
                return number1.doubleValue() >= number2.doubleValue();
            case LESS_THAN:
                return number1.doubleValue() < number2.doubleValue();
            case LESS_THAN_OR_EQUAL:
                return number1.doubleValue() <= number2.doubleValue();
            default:
                // This branch cannot be reached with the six current constants; a constant without
                // a case here logs a message and yields false.
                System.err.println(getClass() + " operator not handled");
        }
        return false;
    }

    public enum Operator {
        EQUAL,
        NOT_EQUAL,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        LESS_THAN,
        LESS_THAN_OR_EQUAL;

        @Override
        public String toString() {
            // Each constant shows as its Java-style symbol, e.g. GREATER_THAN_OR_EQUAL prints >=,
            // and "???" covers a constant without a case.
            switch (this) {
                case EQUAL:
                    return "==";
                case NOT_EQUAL:
                    return "!=";
                case GREATER_THAN:
                    return ">";
                case GREATER_THAN_OR_EQUAL:
                    return ">=";
                case LESS_THAN:
                    return "<";
                case LESS_THAN_OR_EQUAL:
                    return "<=";
                default:
                    return "???";
            }
        }
    }
}
