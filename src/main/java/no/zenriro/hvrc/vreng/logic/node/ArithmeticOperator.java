/*
 * Logic node that combines two numbers with an arithmetic operator and offers the result on its
 * one data output. Each number comes from its pin's link when that link yields a Number, and
 * otherwise from the matching property; a linked value is also written back into that property.
 * The operator is always taken from operatorProperty, which is also mapped to the operator pin.
 */
package no.zenriro.hvrc.vreng.logic.node;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.Logic;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public class ArithmeticOperator extends LogicNode {

    public enum Operator {
        ADD, SUBTRACT, MULTIPLY, DIVIDE, REMAINDER;

        @Override
        public String toString() {
            switch (this) {
                case ADD:
                    return "+";
                case SUBTRACT:
                    return "-";
                case MULTIPLY:
                    return "*";
                case DIVIDE:
                    return "/";
                case REMAINDER:
                    return "%";
            }
            return "???";
        }
    }
    public final Property<Operator> operatorProperty = new Property(null, null, "Operator", new ObjectSetGet<>(Operator.class, Operator.ADD));
    private final InputPin number1Pin;
    public final Property<Number> number1Property = new Property(null, null, "Number1", new ObjectSetGet<>(Number.class, (Number) 1.0));
    private final InputPin number2Pin;
    public final Property<Number> number2Property = new Property(null, null, "Number2", new ObjectSetGet<>(Number.class, (Number) 1.0));


    public ArithmeticOperator(double x, double y) {
        super(x, y);

        // Input pins are added, and paired with their properties in inputPinPropertyMap, in the
        // order operator, number1, number2.
        InputPin operatorPin = new InputPin(Link.Type.DATA, this, Operator.class, 1, "");
        inputPins.add(operatorPin);
        inputPinPropertyMap.put(operatorPin, operatorProperty);

        number1Pin = new InputPin(Link.Type.DATA, this, Number.class, 1, "");
        inputPins.add(number1Pin);
        inputPinPropertyMap.put(number1Pin, number1Property);

        number2Pin = new InputPin(Link.Type.DATA, this, Number.class, 1, "");
        inputPins.add(number2Pin);
        inputPinPropertyMap.put(number2Pin, number2Property);

        // The single Number output; getValue computes the result without checking which output pin
        // is asked for.
        outputPins.add(new OutputPin(Link.Type.DATA, this, Number.class, ""));
    }

    @Override
    public Object getValue(Logic logic, OutputPin pin) {
        // A linked value overrides the property and is stored into it, so the property shows the
        // last value received; with no usable link the stored value is used instead.
        Number number1 = LogicUtils.getFrom(logic, number1Pin, Number.class);
        if (number1 == null) {
            number1 = number1Property.get();
        } else {
            number1Property.set(number1);
        }
        Number number2 = LogicUtils.getFrom(logic, number2Pin, Number.class);
        if (number2 == null) {
            number2 = number2Property.get();
        } else {
            number2Property.set(number2);
        }

        if (number1 != null && number2 != null) {
            return getResult(number1, number2);
        }
        return null;
    }

    /**
     * Every operator works in double, so integer inputs can give fractional results: Integer 7 and
     * 2 give 3.5 for DIVIDE and 1.0 for REMAINDER. Division by zero follows IEEE rules and yields
     * Infinity or NaN rather than throwing.
     */
    private Number getResult(Number number1, Number number2) {
        switch (operatorProperty.get()) {
            case ADD:
                return number1.doubleValue() + number2.doubleValue();
            case SUBTRACT:
                return number1.doubleValue() - number2.doubleValue();
            case MULTIPLY:
                return number1.doubleValue() * number2.doubleValue();
            case DIVIDE:
                return number1.doubleValue() / number2.doubleValue();
            case REMAINDER:
                return number1.doubleValue() % number2.doubleValue();
        }
        System.err.println(this.getClass() + " operator not handled");
        return 0.0;
    }

}
