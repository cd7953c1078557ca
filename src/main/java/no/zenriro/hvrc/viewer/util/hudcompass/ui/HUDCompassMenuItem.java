/*
 * A check-box menu item that triggers the shared compass action and shows its flag as the check
 * mark. It updates through the action's notifications. A null action leaves an unlinked item.
 */
package no.zenriro.hvrc.viewer.util.hudcompass.ui;

import javax.swing.JCheckBoxMenuItem;

import no.zenriro.hvrc.viewer.util.hudcompass.HUDCompassStateListener;

public class HUDCompassMenuItem extends JCheckBoxMenuItem
        implements HUDCompassStateListener
{
    HUDCompassAction hudCompassAction;

    public HUDCompassMenuItem(HUDCompassAction hudCompassAction)
    {
        this.hudCompassAction = hudCompassAction;

        if (hudCompassAction != null)
        {
            hudCompassAction.addHUDCompassStateListener(this);
            setAction(hudCompassAction);
            // Drops the icon taken from the action, so the menu shows only the label and the
            // check.
            setIcon(null);
        }
    }

    public void setHUDCompassState(boolean hudCompassState)
    {
        setSelected(hudCompassState);
    }

    public HUDCompassAction getHUDCompassAction()
    {
        return hudCompassAction;
    }
}
