/*
 * Toggle action for fog, labeled and iconed from the util resource bundle, that owns the on/off
 * state and broadcasts it to FogStateListeners such as the button, menu item and viewer coupling.
 * Invoking the action flips the state and notifies every time. setFogState notifies only on a real
 * change, so a listener that echoes the state back causes no extra round.
 */
package no.zenriro.hvrc.viewer.util.fog.ui;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import no.zenriro.hvrc.viewer.util.fog.FogStateListener;

public class FogAction extends AbstractAction implements FogStateListener {

    private final static String HEADLIGHT_BUTTON = "no/zenriro/hvrc/viewer/util/fog/ui/images/ButtonFog.png";

    /**
     * Starts off, matching the button, which its constructor sets unselected.
     */
    private boolean fogState = false;

    private Vector fogStateListeners;

    public FogAction() {

        // Define the icon

        ClassLoader    classLoader = Thread.currentThread().getContextClassLoader();
        java.net.URL   imgURL = classLoader.getResource(HEADLIGHT_BUTTON);
        ImageIcon      icon = new ImageIcon(imgURL);


        // Define action name
        ResourceBundle resources =  ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util");
        String         actionName = resources.getString("Fog");

        this.putValue(AbstractAction.NAME, actionName);
        this.putValue(AbstractAction.SMALL_ICON, icon);
        this.putValue(AbstractAction.SHORT_DESCRIPTION, actionName);


        this.fogStateListeners = new Vector();
    }

    public void actionPerformed(ActionEvent e) {
        // The flip happens before notification, so every listener, including the control that was
        // clicked, receives the new state.
        fogState = !fogState;

        notifyFogStateListeners();
    }

    public boolean getFogState() {
        return fogState;
    }

    // set the state of the fog (off/on). Only notify listeners if the state
    // has changed
    public void setFogState(boolean state) {
        if (state != this.fogState) {
            this.fogState = state;
            notifyFogStateListeners();
        }
    }

    public void addFogStateListener(FogStateListener actL) {
        this.fogStateListeners.add(actL);
    }

    public void removeFogStateListener(FogStateListener actL) {
        // Vector.remove drops only the first equal occurrence.
        this.fogStateListeners.remove(actL);
    }

    // notify listeners of a change in fog state

    private void notifyFogStateListeners() {
        // Listeners are called by index in registration order, each with the same current state.
        for (int i=0; i<this.fogStateListeners.size(); i++) {
            ((FogStateListener)this.fogStateListeners.elementAt(i)).setFogState(fogState);
        }
    }
}
