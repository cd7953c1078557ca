package no.zenriro.hvrc.viewer.util.headlight.ui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.viewer.util.UtilI18N;
import no.zenriro.hvrc.viewer.util.headlight.HeadlightStateListener;

/**
 * Holds the on/off state of the headlight and pushes it to every registered listener. Buttons,
 * menu items and the viewer coupling can all share one instance.
 */
public class HeadlightAction extends AbstractAction implements HeadlightStateListener {

    private static final String HEADLIGHT_BUTTON = "no/zenriro/hvrc/viewer/util/headlight/ui/images/ButtonHeadlight.png";

    /**
     * The headlight starts off, like the viewer's headlight.
     */
    private boolean headlightState = false;

    private Vector headlightStateListeners;

    public HeadlightAction() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        ImageIcon icon = new ImageIcon(classLoader.getResource(HEADLIGHT_BUTTON));
        String actionName = UtilI18N.get("Headlight");

        putValue(NAME, actionName);
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, actionName);
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.ALT_MASK));

        headlightStateListeners = new Vector();
    }

    public void actionPerformed(ActionEvent e) {
        // Each invocation flips the state, so every component bound to this action toggles.
        headlightState = !headlightState;
        notifyHeadlightStateListeners();
    }

    public boolean getHeadlightState() {
        return headlightState;
    }

    /**
     * Listeners are notified only when the state changes.
     */
    public void setHeadlightState(boolean state) {
        if (state != headlightState) {
            headlightState = state;
            notifyHeadlightStateListeners();
        }
    }

    public void addHeadlightStateListener(HeadlightStateListener listener) {
        headlightStateListeners.add(listener);
    }

    private void notifyHeadlightStateListeners() {
        for (int i = 0; i < headlightStateListeners.size(); i++) {
            ((HeadlightStateListener) headlightStateListeners.elementAt(i)).setHeadlightState(headlightState);
        }
    }
}
