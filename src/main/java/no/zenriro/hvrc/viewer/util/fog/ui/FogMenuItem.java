/*
 * Checkbox menu entry for the fog action, shown without an icon, whose check mark follows the
 * action's state through the listener callback.
 */
package no.zenriro.hvrc.viewer.util.fog.ui;

import javax.swing.JCheckBoxMenuItem;

import no.zenriro.hvrc.viewer.util.fog.FogStateListener;

public class FogMenuItem extends JCheckBoxMenuItem implements FogStateListener {

    private FogAction fogAction;

    public FogMenuItem(FogAction action) {
        if (action != null) {
            this.fogAction = action;
            this.setAction(action);
            this.setIcon(null);
            action.addFogStateListener(this);
        }
    }

    public void setFogState(boolean fogState) {
        this.setSelected(fogState);
        // The icon is cleared again each time the state is pushed, keeping the item text-only.
        this.setIcon(null);
    }

    public FogAction getFogAction() {
        return this.fogAction;
    }

}
