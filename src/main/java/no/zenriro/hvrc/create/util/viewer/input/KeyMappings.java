/*
 * AWT key codes for the viewer's shortcuts, with helpers that match events against them. Several
 * codes are shared by more than one action (Z, C, G and D each appear twice), so which action a
 * key triggers depends on the tool and mode checking it. The two platform-dependent modifiers are
 * chosen once, when the class is initialised.
 */
package no.zenriro.hvrc.create.util.viewer.input;

import java.awt.event.KeyEvent;

import no.zenriro.hvrc.utils.preferences.HostPlatform;

public class KeyMappings {

    // Key modifiers
    public final static int CONTROL = HostPlatform.isMacOSX() ? KeyEvent.VK_META : KeyEvent.VK_CONTROL;

    // Navigation mode keys
    public final static int TOGGLE_PREVIOUS_NAVIGATION_MODE = KeyEvent.VK_SHIFT;
    public final static int SELECTION = KeyEvent.VK_Q;
    public final static int ORBIT_MODE = KeyEvent.VK_W;
    public final static int FLY_MODE = KeyEvent.VK_E;

    public final static int ROTATE = KeyEvent.VK_R;
    public final static int STRAIGHTEN = KeyEvent.VK_SPACE;
    public final static int SEEK = KeyEvent.VK_T;
    public final static int FIND = KeyEvent.VK_F;

    // Model keys
    public final static int ABORT_CURRENT_ACTION = KeyEvent.VK_ESCAPE;
    public final static int UNDO = KeyEvent.VK_Z;
    public final static int LEGACY_REDO = KeyEvent.VK_Y;
    public final static int COPY = KeyEvent.VK_C;
    public final static int PASTE = KeyEvent.VK_V;
    public final static int HIDE = KeyEvent.VK_H;
    public final static int DUPLICATE = KeyEvent.VK_D;
    /**
     * META is not used here: on macOS duplication uses ALT, elsewhere CONTROL.
     */
    public final static int DUPLICATE_MODIFIER = HostPlatform.isMacOSX() ? KeyEvent.VK_ALT : KeyEvent.VK_CONTROL;
    public final static int GROUP = KeyEvent.VK_G;
    public final static int LEGACY_UNGROUP = KeyEvent.VK_U;
    public final static int LINK = KeyEvent.VK_L;

    public final static int TOGGLE_LOCK_POSITION = KeyEvent.VK_A;
    public final static int TOGGLE_LOCK_ROTATION = KeyEvent.VK_S;

    public final static int SWITCH_SELECTION_POLICY = KeyEvent.VK_Z;
    public final static int SWITCH_ROTATION_POLICY = KeyEvent.VK_X;

    public final static int SNAP_TO_GRID = KeyEvent.VK_C;
    public final static int GRID = KeyEvent.VK_G;

    public final static int EDIT = KeyEvent.VK_D;


    /**
     * Only static members, so no instances.
     */
    private KeyMappings() {}

    /**
     * True if the event's key code equals any listed key; with no keys it returns false.
     */
    public static boolean isKey(KeyEvent e, int... keys) {
        for (int key : keys) {
            if (isKey(key, e)) return true;
        }
        return false;
    }

    /**
     * Compares the key code alone, so modifiers held at the same time do not affect the match.
     */
    public static boolean isKey(int key, KeyEvent e) {
        return e.getKeyCode() == key;
    }

    /**
     * For VK_A to VK_Z and VK_0 to VK_9 the key code equals the ASCII code, so the cast yields the
     * matching uppercase letter or digit.
     */
    public static char getChar(int key) {
        return (char) key;
    }


}
