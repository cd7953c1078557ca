/*
 * Static helpers shared by the logic graph: checks for whether two pins may be linked, value
 * conversion across a link, reading an input through its first link, and small JavaFX builders for
 * node visuals. isAssignable is the check made between two pins, while cast and getFrom carry a
 * value across a link when a node reads it. Pin colours group value types the same way, with
 * primitives wrapped first.
 */
package no.zenriro.hvrc.vreng.logic;

import com.google.common.primitives.Primitives;

import javafx.application.Platform;
import javafx.scene.paint.Color;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.jogamp.vecmath.Tuple3f;

public class LogicUtils {

    /**
     * Runs the task at once on the JavaFX application thread and otherwise queues it with
     * Platform.runLater, so a caller on another thread cannot assume it has run when this returns.
     */
    public static void runInFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * Both pins must share a link type, and signal links always match, while data links match on
     * value type. Example: int to double fails the raw check, wraps to Integer and Double, fails
     * again, then passes because both extend Number.
     */
    public static boolean isAssignable(OutputPin fromPin, InputPin toPin) {
        if (fromPin.getLinkType() != toPin.getLinkType())
            return false;
        if (fromPin.getLinkType() == Link.Type.SIGNAL)
            return true;
        // link type is not signal.

        Class fromType = fromPin.getType();
        Class toType = toPin.getType();

        if (toType.isAssignableFrom(fromType))
            return true;
        // Any value type may feed a String input, because cast turns every value into text.
        if (toType.equals(String.class))
            return true;  // any to string

        if (fromType.isPrimitive())
            fromType = Primitives.wrap(fromType);
        if (toType.isPrimitive())
            toType = Primitives.wrap(toType);

        if (toType.isAssignableFrom(fromType))
            return true;

        if (Number.class.isAssignableFrom(toType) && Number.class.isAssignableFrom(fromType))
            return true;

        return false;
    }

    /**
     * String targets are handled before the null check, so null becomes the text "null"; for other
     * targets null stays null. A Number bound for a primitive or boxed numeric type goes through
     * the Number accessors, e.g. Double 2.7 to int gives 2. Any other pairing returns the object
     * unchanged, leaving getFrom to reject it.
     */
    public static Object cast(Object object, Class objectType, Class<?> toType) {
        if (String.class.equals(toType))
            return "" + object;
        if (object == null)
            return null;
        if (toType.isAssignableFrom(objectType))
            return object;

        if (object instanceof Number) {
            Number n = (Number) object;
            if (toType.isPrimitive()) {
                if (byte.class.equals(toType)) {
                    return n.byteValue();
                }
                if (double.class.equals(toType)) {
                    return n.doubleValue();
                }
                if (float.class.equals(toType)) {
                    return n.floatValue();
                }
                if (int.class.equals(toType)) {
                    return n.intValue();
                }
                if (long.class.equals(toType)) {
                    return n.longValue();
                }
                if (short.class.equals(toType)) {
                    return n.shortValue();
                }
            } else {
                if (Byte.class.equals(toType)) {
                    return n.byteValue();
                }
                if (Double.class.equals(toType)) {
                    return n.doubleValue();
                }
                if (Float.class.equals(toType)) {
                    return n.floatValue();
                }
                if (Integer.class.equals(toType)) {
                    return n.intValue();
                }
                if (Long.class.equals(toType)) {
                    return n.longValue();
                }
                if (Short.class.equals(toType)) {
                    return n.shortValue();
                }
            }
        }

        return object;
    }

    public static Rectangle createRectangle() {
        Rectangle element = new Rectangle();
        element.setFill(Color.LIGHTGRAY);
        element.setArcWidth(4.0);
        element.setArcHeight(4.0);
        element.setStroke(Color.DARKGRAY);
        return element;
    }

    /**
     * True only for a Path with no elements; every other Shape gives false.
     */
    public static boolean isPathEmpty(Shape shape) {
        return shape instanceof Path && ((Path) shape).getElements().isEmpty();
    }


    /**
     * Gray for a null pin or a signal pin; primitive types are wrapped first, so an int pin is
     * green like Integer.
     */
    public static Color getPinColor(Pin pin) {
        if (pin == null || pin.getLinkType() == Link.Type.SIGNAL)
            return Color.GRAY;

        Class valueType = pin.getType();
        if (valueType.isPrimitive())
            valueType = Primitives.wrap(valueType);

        if (Boolean.class.equals(valueType))
            return Color.RED;
        if (String.class.equals(valueType))
            return Color.MAGENTA;
        if (Number.class.isAssignableFrom(valueType))
            return Color.GREEN;
        if (Tuple3f.class.isAssignableFrom(valueType))
            return Color.ORANGE;

        return Color.DARKCYAN;
    }

    /**
     * Reads only the first link and converts its value with cast from the linked output pin's
     * type. Returns null when there is no link, the value is null, or the converted value is not
     * an instance of type, so callers fall back to their own defaults.
     */
    public static <T> T getFrom(Logic logic, InputPin pin, Class<T> type) {
        if (!pin.getLinks().isEmpty()) {
            Link link = pin.getLinks().get(0);
            Object value = logic.getValue(link);
            Object castValue = cast(value, link.getOutputPin().getType(), type);
            if (type.isInstance(castValue))
                return (T) castValue;
        }
        return null;
    }

    public static Text createText(Rectangle rectangle, String string, double yOffset, Font font) {
        // Starts at x 0 on the given baseline y and is shifted 10 right; ignoring the mouse lets
        // clicks reach the shapes underneath.
        Text text = new Text(0, yOffset, string);
        text.setMouseTransparent(true);
        text.setFont(font);
        text.setTranslateX(10);
        return text;
    }

}
