package no.zenriro.hvrc.viewer.util.ambientlight.ui;

import java.awt.Insets;

import javax.swing.JToggleButton;

import no.zenriro.hvrc.viewer.util.ambientlight.AmbientLightStateListener;

/**
 * Icon-only toggle button for the ambient light action.
 */
public class AmbientLightButton extends JToggleButton implements AmbientLightStateListener {

    public AmbientLightButton(AmbientLightAction action) {
        if (action != null) {
            this.setAction(action);
            // Clears the name so only the icon shows.
            this.setText("");
            this.setSelected(action.getAmbientLightState());
            this.setMargin(new Insets(0, 0, 0, 0));
            action.addAmbientLightStateListener(this);
        }
    }

    public void setAmbientLightState(boolean state) {
        this.setSelected(state);
    }
}
