/*
 * Rebuilds keyboard and mouse state by replaying input events through processEvent. Mouse events
 * also refresh the modifier keys from their modifier masks. Presses record a start position per
 * button, and drags update both plain drag deltas and an accumulated delta for the most recently
 * pressed button still held. A separate lock-guarded list holds one frame's raw events for readers
 * on other threads.
 */
package no.zenriro.hvrc.viewer.util.input;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import javax.swing.KeyStroke;

public class InputState
{
    private final List<EventObject> lastFrameEvents = new ArrayList<>();

    /**
     * Indexed by key code; only codes 0..254 are tracked, and higher codes are ignored.
     */
    public boolean keyState[] = new boolean[255];

    /**
     * One bit per mouse button held, for buttons 0..14.
     */
    public BitSet mouseState = new BitSet(15);
    public int mouseX = 0;
    public int mouseY = 0;
    public boolean isMouseInside = false;
    // does mouseDelta have any meaning
    private boolean isMouseDeltaKnown = false;
    public int mouseDeltaX = 0;
    public int mouseDeltaY = 0;

    /**
     * Position where each button was last pressed, valid while it is held.
     */
    public int mousePressX[] = new int[15];
    public int mousePressY[] = new int[15];

    /**
     * Current position minus press position for each held button, updated on drags.
     */
    public int mouseDragDeltaX[] = new int[15];
    public int mouseDragDeltaY[] = new int[15];

    /**
     * Drag movement summed only while the button is on top of freezeStack.
     */
    public int mouseFreezeDragDeltaX[] = new int[15];
    public int mouseFreezeDragDeltaY[] = new int[15];

    /**
     * Buttons in press order; the last entry receives freeze drag deltas.
     */
    public ArrayList<Integer> freezeStack = new ArrayList<Integer>();

    public InputState() {}

    /**
     * Mouse position, isMouseInside, freezeStack and the frame event list are left as they were.
     */
    public void reset()
    {
        keyState = new boolean[255];

        mouseState.clear();

        mousePressX = new int[15];
        mousePressY = new int[15];

        mouseDragDeltaX = new int[15];
        mouseDragDeltaY = new int[15];

        mouseFreezeDragDeltaX = new int[15];
        mouseFreezeDragDeltaY = new int[15];

        isMouseDeltaKnown = false;
    }

    public boolean isMouseButtonDown(int button)
    {
        if (button >= 0) return mouseState.get(button);
        else return false;
    }

    public boolean isAnyMouseButtonsDown()
    {
        return !mouseState.isEmpty();
    }

    public Point getMousePos()
    {
        return new Point(mouseX, mouseY);
    }

    /**
     * button must be in 0..14, or the array access throws.
     */
    public Point getMousePressPos(int button)
    {
        return new Point(mousePressX[button], mousePressY[button]);
    }

    public Point getMouseDragDelta(int button)
    {
        return new Point(mouseDragDeltaX[button], mouseDragDeltaY[button]);
    }

    public Point getMouseFreezeDragDelta(int button)
    {
        return new Point(mouseFreezeDragDeltaX[button], mouseFreezeDragDeltaY[button]);
    }

    /**
     * The delta is that of the last move or drag event, and stays zero until one arrives after
     * construction or reset.
     */
    public Point getMouseDelta()
    {
        if (isMouseDeltaKnown)
            return new Point(mouseDeltaX, mouseDeltaY);
        else
            return new Point();
    }

    public boolean isKeyDown(int key)
    {
        if (key >= 0 && key < keyState.length)
            return keyState[key];
        else
            return false;
    }

    public boolean isAnyKeysDown(int... keys)
    {
        for (int key : keys)
        {
            if (isKeyDown(key))
                return true;
        }

        return false;
    }

    /**
     * Each modifier in the stroke must be held, but extra held modifiers do not fail the match, so
     * Ctrl+S matches while Ctrl+Shift+S is down.
     */
    public boolean isKeyStrokeDown(KeyStroke keyStroke)
    {
        if (!isKeyDown(keyStroke.getKeyCode()))
            return false;

        if (((keyStroke.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != 0) && !isKeyDown(KeyEvent.VK_SHIFT))
            return false;

        if (((keyStroke.getModifiers() & InputEvent.CTRL_DOWN_MASK) != 0) && !isKeyDown(KeyEvent.VK_CONTROL))
            return false;

        if (((keyStroke.getModifiers() & InputEvent.META_DOWN_MASK) != 0) && !isKeyDown(KeyEvent.VK_META))
            return false;

        if (((keyStroke.getModifiers() & InputEvent.ALT_DOWN_MASK) != 0) && !isKeyDown(KeyEvent.VK_ALT))
            return false;

        if (((keyStroke.getModifiers() & InputEvent.ALT_GRAPH_DOWN_MASK) != 0) && !isKeyDown(KeyEvent.VK_ALT_GRAPH))
            return false;

        return true;
    }

    public void processEvent(EventObject e)
    {
        if (e instanceof MouseEvent)
        {
            MouseEvent me = (MouseEvent) e;
            // Mouse events carry the modifier state, which corrects the four modifier keys even
            // when their key events were missed.
            applyModifiersToKeyState(me);

            // For moves and drags getButton is normally NOBUTTON (0).
            int button = me.getButton();

            switch (me.getID())
            {
                case MouseEvent.MOUSE_PRESSED:
                    // Buttons 15 and above are ignored, since the per-button arrays hold only 15
                    // slots.
                    if (me.getButton() < mousePressX.length)
                    {
                        mouseState.set(me.getButton());
                        mousePressX[button] = me.getX();
                        mousePressY[button] = me.getY();

                        mouseDragDeltaX[button] = 0;
                        mouseDragDeltaY[button] = 0;

                        mouseFreezeDragDeltaX[button] = 0;
                        mouseFreezeDragDeltaY[button] = 0;
                        freezeStack.add(button);
                    }
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    // Buttons 15 and above were never recorded on press.
                    if (button >= mousePressX.length)
                        break;
                    mouseState.clear(button);

                    // new Integer selects remove(Object) rather than remove(int index), and the
                    // loop removes every occurrence of the button.
                    while (freezeStack.remove(new Integer(button)))
                    {
                        ;
                    }

                    mouseDragDeltaX[button] = 0;
                    mouseDragDeltaY[button] = 0;

                    mouseFreezeDragDeltaX[button] = 0;
                    mouseFreezeDragDeltaY[button] = 0;
                    break;
                case MouseEvent.MOUSE_MOVED:
                    isMouseInside = true;
                    isMouseDeltaKnown = true;
                    // Example: mouseX 100 and an event at x 110 give mouseDeltaX 10.
                    mouseDeltaX = me.getX() - mouseX;
                    mouseDeltaY = me.getY() - mouseY;
                    mouseX = me.getX();
                    mouseY = me.getY();
                    break;
                case MouseEvent.MOUSE_ENTERED:
                    isMouseInside = true;
                    break;
                case MouseEvent.MOUSE_EXITED:
                    isMouseInside = false;
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                    isMouseDeltaKnown = true;
                    mouseDeltaX = me.getX() - mouseX;
                    mouseDeltaY = me.getY() - mouseY;
                    mouseX = me.getX();
                    mouseY = me.getY();

                    // length() is the highest set bit plus one, so the loop covers every held
                    // button.
                    for (int b = 0; b < mouseState.length(); b++)
                    {
                        if (mouseState.get(b))
                        {
                            // Example: pressed at (50,40) and dragged to (70,45) gives a drag
                            // delta of (20,5).
                            mouseDragDeltaX[b] = mouseX - mousePressX[b];
                            mouseDragDeltaY[b] = mouseY - mousePressY[b];
                        }
                    }

                    // Example: press left, then right; drags add only to right, and once right is
                    // released, left goes on accumulating from its stored value.
                    if (freezeStack.size() > 0)
                    {
                        int freezeButton = freezeStack.get(freezeStack.size() - 1);
                        if (freezeButton < mouseFreezeDragDeltaX.length)
                        {
                            mouseFreezeDragDeltaX[freezeButton] += mouseDeltaX;
                            mouseFreezeDragDeltaY[freezeButton] += mouseDeltaY;
                        }
                    }
                    break;
            }
        }
        else if (e instanceof KeyEvent)
        {
            KeyEvent ke = (KeyEvent) e;
            switch (ke.getID())
            {
                case KeyEvent.KEY_PRESSED:
                    // Codes of 255 and above are ignored, and auto-repeat presses leave the key
                    // true.
                    if (ke.getKeyCode() < keyState.length)
                    {
                        if (!keyState[ke.getKeyCode()])
                        {
                            keyState[ke.getKeyCode()] = true;
                        }
                    }
                    break;
                case KeyEvent.KEY_RELEASED:
                    if (ke.getKeyCode() < keyState.length)
                    {
                        // A release always clears the key, without checking that a press was seen.
                        keyState[ke.getKeyCode()] = false;
                    }
                    break;
            }
        }
    }

    private void applyModifiersToKeyState(MouseEvent me)
    {
        int modsEx = me.getModifiersEx();
        // AltGraph is not refreshed from mouse events.
        keyState[KeyEvent.VK_ALT] = (modsEx & MouseEvent.ALT_DOWN_MASK) != 0;
        keyState[KeyEvent.VK_CONTROL] = (modsEx & MouseEvent.CTRL_DOWN_MASK) != 0;
        keyState[KeyEvent.VK_META] = (modsEx & MouseEvent.META_DOWN_MASK) != 0;
        keyState[KeyEvent.VK_SHIFT] = (modsEx & MouseEvent.SHIFT_DOWN_MASK) != 0;
    }

    /**
     * Replaces the last frame events with the given collection (defensive copy).
     */
    public void replaceFrameEvents(Collection<EventObject> events)
    {
        // Locking the list keeps a reader from seeing it half replaced.
        synchronized (lastFrameEvents)
        {
            lastFrameEvents.clear();
            lastFrameEvents.addAll(events);
        }
    }

    /**
     * Returns a snapshot of the last frame events (defensive copy).
     */
    public Collection<EventObject> getFrameEvents()
    {
        synchronized (lastFrameEvents)
        {
            // The copy is made under the lock, so callers can iterate it while a replace runs.
            return new ArrayList<>(lastFrameEvents);
        }
        
    }
}
