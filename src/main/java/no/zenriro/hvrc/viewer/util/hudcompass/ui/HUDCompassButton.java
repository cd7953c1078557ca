/*
 * A toggle button that both triggers the shared compass action and mirrors its flag. Clicks go
 * through the action, and the action's notifications set the selected state. A null action leaves
 * a plain, unlinked button.
 */
package no.zenriro.hvrc.viewer.util.hudcompass.ui;

import java.awt.Insets;

import javax.swing.JToggleButton;

import no.zenriro.hvrc.viewer.util.hudcompass.HUDCompassStateListener;

public class HUDCompassButton extends JToggleButton
        implements HUDCompassStateListener
{
    private HUDCompassAction hudCompassAction;

    public HUDCompassButton(HUDCompassAction hudCompassAction)
    {
        this.hudCompassAction = hudCompassAction;

        if (hudCompassAction != null)
        {
            initButton();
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

    private void initButton()
    {
        hudCompassAction.addHUDCompassStateListener(this);

        setAction(hudCompassAction);

        // setAction copies the action's name into the button text, and clearing it leaves only the
        // icon.
        setText("");
        // The button starts unselected whatever the action's flag holds at this point.
        setSelected(false);
        setMargin(new Insets(0, 0, 0, 0));
    }
}
