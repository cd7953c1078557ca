package no.zenriro.hvrc.viewer.util.headlight.ui;

import java.awt.Insets;

import javax.swing.JToggleButton;

import no.zenriro.hvrc.viewer.util.headlight.HeadlightStateListener;

/**
 * Icon-only toggle button for the headlight action.
 */
public class HeadlightButton extends JToggleButton implements HeadlightStateListener {

    public HeadlightButton(HeadlightAction action) {
        if (action != null) {
            this.setAction(action);
            // Clears the name so only the icon shows.
            this.setText("");
            this.setSelected(action.getHeadlightState());
            this.setMargin(new Insets(0, 0, 0, 0));
            action.addHeadlightStateListener(this);
        }
    }

    public void setHeadlightState(boolean state) {
        this.setSelected(state);
    }
}
