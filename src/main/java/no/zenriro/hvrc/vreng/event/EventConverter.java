/*
 * Translates AWT input events, frame ticks and property changes into lists of MethodCallData named
 * by MethodType signatures, for EventSystem to dispatch. Two pieces of state carry across calls.
 * One is the object picked on the last mouse press, which later drag, release and click events are
 * also reported against. The other is a per-key pressed flag, so a held key yields a single
 * key-pressed call until it is released. reset clears only the key flags.
 */
package no.zenriro.hvrc.vreng.event;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import no.zenriro.hvrc.vreng.application.FrameEvent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

/*
 * Converts low-level events to high level events which are returned as method calls.
 */
public class EventConverter
{
    private final EventSystem system;
    private SimulationObject pickedObject = null;
    /**
     * Indexed by key code; codes 255 and above are not tracked.
     */
    private boolean[] keyState = new boolean[255];

    public EventConverter(EventSystem system)
    {
        this.system = system;
    }

    public void reset()
    {
        // Leaves pickedObject as it is.
        keyState = new boolean[255];
    }

    /*
     * Converts some low level events to high level events.
     */
    public List<MethodCallData> convert(EventObject e)
    {
        List<MethodCallData> calls = new ArrayList<>();
        // Each mouse event gives its specific call, if any, followed by ON_MOUSE_EVENT, which is
        // emitted even for ids not listed in the switch.
        if (e instanceof MouseEvent)
        {
            MouseEvent me = (MouseEvent) e;
            switch (me.getID())
            {
            case MouseEvent.MOUSE_MOVED:
                calls.add(createCall(MethodType.ON_MOUSE_MOVED, me));
                break;
            case MouseEvent.MOUSE_DRAGGED:
                calls.add(createCall(MethodType.ON_MOUSE_DRAGGED, me));
                // pickedObject survives a release, so the following click still reports it; only
                // the next press replaces it.
                if (pickedObject != null)
                    calls.add(createCall(MethodType.ON_OBJECT_DRAGGED, me, pickedObject));
                break;
            case MouseEvent.MOUSE_PRESSED:
                calls.add(createCall(MethodType.ON_MOUSE_PRESSED, me));

                // Pick object and fire object pressed
                pickedObject = null;
                World world = system.getWorld();
                SceneGraphSystem sgSystem = world.getSystem(SceneGraphSystem.class);
                Pick pick = sgSystem.getViewer().pickObjectsAndHUD(me);
                if (pick.foundIntersection())
                {
                    pickedObject = world.getSimulationObject(pick.getNode());
                    calls.add(createCall(MethodType.ON_OBJECT_PRESSED, me, pickedObject));
                }
                break;
            case MouseEvent.MOUSE_RELEASED:
                calls.add(createCall(MethodType.ON_MOUSE_RELEASED, me));
                if (pickedObject != null)
                    calls.add(createCall(MethodType.ON_OBJECT_RELEASED, me, pickedObject));
                break;
            case MouseEvent.MOUSE_CLICKED:
                calls.add(createCall(MethodType.ON_MOUSE_CLICKED, me));
                if (pickedObject != null)
                    calls.add(createCall(MethodType.ON_OBJECT_CLICKED, me, pickedObject));
                break;
            // MouseWheelEvent extends MouseEvent, so wheel events reach this branch.
            case MouseWheelEvent.MOUSE_WHEEL:
                calls.add(createCall(MethodType.ON_MOUSE_WHEEL, me));
                break;
            }

            calls.add(createCall(MethodType.ON_MOUSE_EVENT, me));
        }
        else if (e instanceof KeyEvent)
        {
            KeyEvent ke = (KeyEvent) e;
            switch (ke.getID())
            {
            case KeyEvent.KEY_PRESSED:
                // Repeated presses while the flag is set produce nothing; untracked codes never
                // produce a pressed call.
                if (ke.getKeyCode() < keyState.length && !keyState[ke.getKeyCode()])
                {
                    keyState[ke.getKeyCode()] = true;
                    calls.add(createCall(MethodType.ON_KEY_PRESSED, e));
                }
                break;
            case KeyEvent.KEY_RELEASED:
                if (ke.getKeyCode() < keyState.length)
                    keyState[ke.getKeyCode()] = false;
                // Emitted for every release, including untracked codes.
                calls.add(createCall(MethodType.ON_KEY_RELEASED, e));
                break;
            case KeyEvent.KEY_TYPED:
                calls.add(createCall(MethodType.ON_KEY_TYPED, e));
                break;
            }
        }
        else if (e instanceof FrameEvent)
            calls.add(createCall(MethodType.ON_UPDATE, ((FrameEvent) e).durationSec));
        else if (e instanceof PropertyChangeEvent)
        {
            PropertyChangeEvent f = (PropertyChangeEvent) e;
            calls.add(createCall(MethodType.ON_PROPERTY_CHANGE, f.getPropertyName(), f.getOldValue(), f.getNewValue()));
        }
        return calls;
    }

    // Helper method
    public static MethodCallData createCall(MethodType type, Object... args)
    {
        // The varargs array becomes the call's argument list in order.
        return new MethodCallData(type.toMethodSignature(), args);
    }
}
