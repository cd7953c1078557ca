/*
 * Runs the shared headlight action from the menu and, as one of the action's listeners, keeps its
 * check mark matching the action's state after every toggle.
 */
package no.zenriro.hvrc.viewer.util.headlight.ui;

import javax.swing.JCheckBoxMenuItem;

import no.zenriro.hvrc.viewer.util.headlight.HeadlightStateListener;

/**
 * Check box menu item for the headlight action.
 */
public class HeadlightMenuItem extends JCheckBoxMenuItem implements HeadlightStateListener {

    public HeadlightMenuItem(HeadlightAction action) {
        if (action != null) {
            this.setAction(action);
            // The menu shows text only.
            this.setIcon(null);
            // Copies the current state once, because the action tells its listeners only about
            // later changes.
            this.setSelected(action.getHeadlightState());
            action.addHeadlightStateListener(this);
        }
    }

    public void setHeadlightState(boolean state) {
        this.setSelected(state);
    }
}
