/*
 * Swing action that holds the seek on/off state shared by buttons, menu items and other listeners.
 * Triggering it flips the state; setSeekState sets it from outside. Either way the new state is
 * pushed to every registered SeekListener, which is how toggle buttons, menu items and the viewer
 * coupling stay in step.
 */
package no.zenriro.hvrc.navigation.tools.seek.ui;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import no.zenriro.hvrc.navigation.tools.seek.SeekListener;

public class SeekAction extends AbstractAction implements SeekListener
{
    public static final String SEEK_BUTTON = "no/zenriro/hvrc/navigation/tools/seek/ui/images/ButtonSeek24.gif";

    private boolean seekState = false;
    private Vector seekListeners;

    public SeekAction()
    {
        // create icons
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        URL url = cl.getResource(SEEK_BUTTON);
        ImageIcon seekIcon = new ImageIcon(url);
        
        // The label text comes from the tools resource bundle under the key Seek and is used both
        // as the name and as the tooltip.
        ResourceBundle strings = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools");
        String seek = strings.getString("Seek");

        putValue(Action.NAME, seek);
        putValue(Action.SMALL_ICON, seekIcon);
        putValue(Action.SHORT_DESCRIPTION, seek);
    
        seekListeners = new Vector();
    }

    public void actionPerformed(ActionEvent e)
    {
        // Each trigger inverts the state, so a toggle button or checkbox item bound to this action
        // switches seek on and off.
        seekState = !seekState;
        notifySeekListeners();
    }

    public void setSeekState(boolean state)
    {
        // The equality guard means a listener calling back with the state it just received
        // triggers no second round of notifications.
        if(state == seekState)
            return;

        seekState = state;

        notifySeekListeners();
    }

    public void addSeekListener(SeekListener seekListener)
    { seekListeners.add(seekListener); }

    /**
     * Removes every identical entry, rechecking the shifted slot after each removal.
     */
    public void removeSeekListener(SeekListener seekListener)
    {
        SeekListener listener;
        for(int i = 0; i < seekListeners.size(); i++) {
            listener = (SeekListener) seekListeners.elementAt(i);
            if(listener == seekListener)
                seekListeners.removeElementAt(i--);
        }
    }

    private void notifySeekListeners()
    {
        SeekListener listener;
        for(int i = 0; i < seekListeners.size(); i++) {
            listener = (SeekListener) seekListeners.elementAt(i);
            listener.setSeekState(seekState);
        }
    }
}
