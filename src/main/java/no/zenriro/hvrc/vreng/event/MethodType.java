/*
 * Lists the standard handler shapes known to event dispatch, giving each a method name, a return
 * type and exact parameter types. All constants return void, and DEFAULT has an empty name and no
 * parameters. matchSignature tests a reflected method against a constant's return and parameter
 * types. toMethodSignature turns a constant into a MethodSignature that can be compared with
 * signatures built from handlers or queued calls.
 */
package no.zenriro.hvrc.vreng.event;

import java.lang.reflect.Method;
import java.util.Arrays;

import no.zenriro.hvrc.vreng.core.SimulationObject;

/**
 * A Enum of methods normally called by an object
 */
public enum MethodType {

    /**
     * The object variants take the same MouseEvent as their mouse counterparts, plus a
     * SimulationObject.
     */
    ON_MOUSE_EVENT, ON_MOUSE_PRESSED, ON_MOUSE_MOVED, ON_MOUSE_DRAGGED, ON_MOUSE_RELEASED,
    ON_MOUSE_CLICKED,
    ON_MOUSE_WHEEL, ON_KEY_PRESSED, ON_KEY_RELEASED, ON_KEY_TYPED, ON_UPDATE,
    ON_PROPERTY_CHANGE, ON_OBJECT_PRESSED, ON_OBJECT_DRAGGED, ON_OBJECT_RELEASED, ON_OBJECT_CLICKED,
    DEFAULT;

    /**
     * Names are not derived from the constant names, so each mapping must be listed here; e.g.
     * ON_MOUSE_WHEEL maps to mouseWheelMoved and ON_KEY_TYPED to keyTyped.
     */
    public String getMethodName() {
        switch (this) {
            case ON_MOUSE_EVENT:
                return "mouseEvent";
            case ON_MOUSE_PRESSED:
                return "mousePressed";
            case ON_MOUSE_MOVED:
                return "mouseMoved";
            case ON_MOUSE_DRAGGED:
                return "mouseDragged";
            case ON_MOUSE_RELEASED:
                return "mouseReleased";
            case ON_MOUSE_CLICKED:
                return "mouseClicked";
            case ON_MOUSE_WHEEL:
                return "mouseWheelMoved";
            case ON_KEY_PRESSED:
                return "keyPressed";
            case ON_KEY_RELEASED:
                return "keyReleased";
            case ON_KEY_TYPED:
                return "keyTyped";
            case ON_UPDATE:
                return "update";
            case ON_PROPERTY_CHANGE:
                return "propertyChange";
            case ON_OBJECT_PRESSED:
                return "objectPressed";
            case ON_OBJECT_DRAGGED:
                return "objectDragged";
            case ON_OBJECT_RELEASED:
                return "objectReleased";
            case ON_OBJECT_CLICKED:
                return "objectClicked";
            case DEFAULT:
                return "";
            // Reached only if a constant is added without a case above; it then logs, prints a
            // stack trace and returns a placeholder name.
            default:
                System.err.println("Unhandled MethodEnum in getMethodName() : " + this);
                Thread.dumpStack();
                return "methodNameNotFound";
        }
    }

    /**
     * Every constant yields void.class, so matchSignature accepts only methods declared void.
     */
    public Class getReturnType() {
        switch (this) {
            case ON_MOUSE_EVENT:
                return void.class;
            case ON_MOUSE_PRESSED:
                return void.class;
            case ON_MOUSE_MOVED:
                return void.class;
            case ON_MOUSE_DRAGGED:
                return void.class;
            case ON_MOUSE_RELEASED:
                return void.class;
            case ON_MOUSE_CLICKED:
                return void.class;
            case ON_MOUSE_WHEEL:
                return void.class;
            case ON_KEY_PRESSED:
                return void.class;
            case ON_KEY_RELEASED:
                return void.class;
            case ON_KEY_TYPED:
                return void.class;
            case ON_UPDATE:
                return void.class;
            case ON_PROPERTY_CHANGE:
                return void.class;
            case ON_OBJECT_PRESSED:
                return void.class;
            case ON_OBJECT_DRAGGED:
                return void.class;
            case ON_OBJECT_RELEASED:
                return void.class;
            case ON_OBJECT_CLICKED:
                return void.class;
            case DEFAULT:
                return void.class;
            default:
                System.err.println("Unhandled MethodEnum in getReturnType() : " + this);
        }
        return void.class;
    }

    /**
     * A new array is built on each call, so callers may change the result freely.
     */
    public Class[] getParameterTypes() {
        switch (this) {
            case ON_MOUSE_EVENT:
                return new Class[]{java.awt.event.MouseEvent.class};
            case ON_MOUSE_PRESSED:
                return new Class[]{java.awt.event.MouseEvent.class};
            case ON_MOUSE_MOVED:
                return new Class[]{java.awt.event.MouseEvent.class};
            case ON_MOUSE_DRAGGED:
                return new Class[]{java.awt.event.MouseEvent.class};
            case ON_MOUSE_RELEASED:
                return new Class[]{java.awt.event.MouseEvent.class};
            case ON_MOUSE_CLICKED:
                return new Class[]{java.awt.event.MouseEvent.class};
            case ON_MOUSE_WHEEL:
                // The wheel shape needs MouseWheelEvent exactly; a method taking plain MouseEvent
                // does not match it.
                return new Class[]{java.awt.event.MouseWheelEvent.class};
            case ON_KEY_PRESSED:
                return new Class[]{java.awt.event.KeyEvent.class};
            case ON_KEY_RELEASED:
                return new Class[]{java.awt.event.KeyEvent.class};
            case ON_KEY_TYPED:
                return new Class[]{java.awt.event.KeyEvent.class};
            case ON_UPDATE:
                // The primitive float class, so update(float) matches while update(Float) does
                // not.
                return new Class[]{float.class};
            case ON_PROPERTY_CHANGE:
                // Three parameters: a String followed by two Objects.
                return new Class[]{String.class, Object.class, Object.class};
            case ON_OBJECT_PRESSED:
                return new Class[]{java.awt.event.MouseEvent.class, SimulationObject.class};
            case ON_OBJECT_DRAGGED:
                return new Class[]{java.awt.event.MouseEvent.class, SimulationObject.class};
            case ON_OBJECT_RELEASED:
                return new Class[]{java.awt.event.MouseEvent.class, SimulationObject.class};
            case ON_OBJECT_CLICKED:
                return new Class[]{java.awt.event.MouseEvent.class, SimulationObject.class};
            case DEFAULT:
                return new Class[]{};
            default:
                System.err.println("Unhandled MethodEnum in getParemeterType() : " + this);
        }
        return new Class[0];
    }

    /**
     * The method name is not checked, and parameter classes must be identical rather than
     * assignable; e.g. void onDown(MouseEvent) matches ON_MOUSE_PRESSED and every other
     * single-MouseEvent constant.
     */
    public boolean matchSignature(Method method) {
        return method.getReturnType().equals(getReturnType()) && Arrays.equals(method.getParameterTypes(), getParameterTypes());
    }

    /**
     * E.g. ON_OBJECT_CLICKED gives objectClicked(MouseEvent, SimulationObject), which equals the
     * signature reflected from MouseTrigger.objectClicked.
     */
    public MethodSignature toMethodSignature() {
        return new MethodSignature(getMethodName(), getParameterTypes());
    }
}
