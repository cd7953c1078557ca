/*
 * Icon-only toggle button bound to the fog action that also listens to it, so its selected look
 * follows the action's state however that state changes.
 */
package no.zenriro.hvrc.viewer.util.fog.ui;

import java.awt.Insets;

import javax.swing.JToggleButton;

import no.zenriro.hvrc.viewer.util.fog.FogStateListener;

public class FogButton extends JToggleButton implements FogStateListener {

    private FogAction fogAction;

    public FogButton(FogAction action) {
        if (action != null) {
            this.fogAction = action;
            this.setAction(action);
            this.setText("");
            this.setSelected(false);
            this.setMargin(new Insets(0, 0, 0, 0));
            // As a listener, the button takes its final selected state from the action's
            // broadcast, not from the click alone.
            action.addFogStateListener(this);
        }
    }

    public void setFogState(boolean fogState) {
        this.setSelected(fogState);
    }

    public FogAction getFogAction() {
        return this.fogAction;
    }

}
