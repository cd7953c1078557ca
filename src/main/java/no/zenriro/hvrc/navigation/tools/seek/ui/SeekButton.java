/*
 * Toggle button bound to a SeekAction whose selection mirrors the action's seek state. It
 * registers itself as a listener so state changes from other controls update it too.
 */
package no.zenriro.hvrc.navigation.tools.seek.ui;

import java.awt.Insets;

import javax.swing.JToggleButton;

import no.zenriro.hvrc.navigation.tools.seek.SeekListener;

public class SeekButton extends JToggleButton implements SeekListener
{
    private SeekAction seekAction;

    public SeekButton(SeekAction seekAction)
    {
        // A null action leaves a plain, unbound toggle button.
        if(seekAction == null)
            return;

        this.seekAction = seekAction;

        setAction(seekAction);
        // Clearing the text leaves only the action's icon on the button.
        setText("");
        setSelected(false);
        setMargin(new Insets(0, 0, 0, 0));

        seekAction.addSeekListener(this);
    }

    public void setSeekState(boolean state)
    {
        // Skips setSelected when the selection already matches the state.
        if(state == isSelected())
            return;

        setSelected(state);
    }
}
