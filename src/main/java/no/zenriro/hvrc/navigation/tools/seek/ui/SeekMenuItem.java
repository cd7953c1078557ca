/*
 * Checkbox menu item bound to a SeekAction that shows the action's name without its icon. It
 * listens to the action so its check mark follows seek state changes made elsewhere.
 */
package no.zenriro.hvrc.navigation.tools.seek.ui;

import javax.swing.JCheckBoxMenuItem;

import no.zenriro.hvrc.navigation.tools.seek.SeekListener;

public class SeekMenuItem extends JCheckBoxMenuItem implements SeekListener
{
    private SeekAction seekAction;

    public SeekMenuItem(SeekAction seekAction)
    {
        this.seekAction = seekAction;
        
        // A null action leaves an unbound, unlistened menu item.
        if(seekAction != null) {
            setAction(seekAction);
            setIcon(null);

            seekAction.addSeekListener(this);
        }
    }

    public void setSeekState(boolean state)
    {
        // Skips setSelected when the check mark already matches the state.
        if(state == isSelected())
            return;

        setSelected(state);
    }
    
    public SeekAction getSeekAction() { return(seekAction); }
}
