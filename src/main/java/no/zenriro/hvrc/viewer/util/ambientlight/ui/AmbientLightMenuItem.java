package no.zenriro.hvrc.viewer.util.ambientlight.ui;

import javax.swing.JCheckBoxMenuItem;

import no.zenriro.hvrc.viewer.util.ambientlight.AmbientLightStateListener;

/**
 * Check box menu item for the ambient light action.
 */
public class AmbientLightMenuItem extends JCheckBoxMenuItem implements AmbientLightStateListener {

    public AmbientLightMenuItem(AmbientLightAction action) {
        if (action != null) {
            this.setAction(action);
            // The menu shows text only.
            this.setIcon(null);
            this.setSelected(action.getAmbientLightState());
            action.addAmbientLightStateListener(this);
        }
    }

    public void setAmbientLightState(boolean state) {
        this.setSelected(state);
    }
}
