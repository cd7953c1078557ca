package no.zenriro.hvrc.viewer.util.ambientlight.ui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.viewer.util.UtilI18N;
import no.zenriro.hvrc.viewer.util.ambientlight.AmbientLightStateListener;

/**
 * Holds the on/off state of the ambient light and pushes it to every registered listener. Buttons,
 * menu items and the viewer coupling can all share one instance.
 */
public class AmbientLightAction extends AbstractAction implements AmbientLightStateListener {

    private static final String AMBIENT_LIGHT_BUTTON = "no/zenriro/hvrc/viewer/util/ambientlight/ui/images/ButtonAmbientLight.png";

    /**
     * The ambient light starts off, like the viewer's ambient light.
     */
    private boolean ambientLightState = false;

    private Vector ambientLightStateListeners;

    public AmbientLightAction() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        ImageIcon icon = new ImageIcon(classLoader.getResource(AMBIENT_LIGHT_BUTTON));
        String actionName = UtilI18N.get("Ambient_Light");

        putValue(NAME, actionName);
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, actionName);
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.ALT_MASK));

        ambientLightStateListeners = new Vector();
    }

    public void actionPerformed(ActionEvent e) {
        // Each invocation flips the state, so every component bound to this action toggles.
        ambientLightState = !ambientLightState;
        notifyAmbientLightStateListeners();
    }

    public boolean getAmbientLightState() {
        return ambientLightState;
    }

    /**
     * Listeners are notified only when the state changes.
     */
    public void setAmbientLightState(boolean state) {
        if (state != ambientLightState) {
            ambientLightState = state;
            notifyAmbientLightStateListeners();
        }
    }

    public void addAmbientLightStateListener(AmbientLightStateListener listener) {
        ambientLightStateListeners.add(listener);
    }

    private void notifyAmbientLightStateListeners() {
        for (int i = 0; i < ambientLightStateListeners.size(); i++) {
            ((AmbientLightStateListener) ambientLightStateListeners.elementAt(i)).setAmbientLightState(ambientLightState);
        }
    }
}
