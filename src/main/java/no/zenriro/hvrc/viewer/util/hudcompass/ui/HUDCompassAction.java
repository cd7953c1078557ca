/*
 * A Swing action that owns a single on/off compass flag and broadcasts every change of it.
 * Triggering the action flips the flag, while setHUDCompassState changes it only when the new
 * value differs. Both paths then push the current value to the registered listeners, by index in
 * the order they were added. Toggle buttons, menu items and viewer couplings register here, so
 * they all mirror this one flag.
 */
package no.zenriro.hvrc.viewer.util.hudcompass.ui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.viewer.util.hudcompass.HUDCompassStateListener;

public class HUDCompassAction extends AbstractAction
        implements HUDCompassStateListener
{
    private static final String HUDCOMPASS_BUTTON =
            "no/zenriro/hvrc/viewer/util/hudcompass/ui/images/CompassButton.gif";

    boolean hudCompassState = false;
    Vector hudCompassStateListeners;

    public HUDCompassAction()
    {
        // The icon is looked up on the classpath through the thread's context class loader, and
        // the label comes from the "Compass" key of the util resource bundle.
        ClassLoader loader =
                Thread.currentThread().getContextClassLoader();
        ImageIcon compassIcon =
                new ImageIcon(loader.getResource(HUDCOMPASS_BUTTON));
        ResourceBundle labelStrings =
                ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util");

        String actionName = labelStrings.getString("Compass");
        // Alt+C triggers the action wherever a component installs its accelerator.
        KeyStroke actionAccelerator =
                KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK);

        putValue(NAME, actionName);
        putValue(SMALL_ICON, compassIcon);
        putValue(SHORT_DESCRIPTION, actionName);
        putValue(ACCELERATOR_KEY, actionAccelerator);

        // A fresh action starts with the flag off and no listeners.
        hudCompassStateListeners = new Vector();
    }

    public void actionPerformed(ActionEvent e)
    {
        // A user trigger always flips the flag and notifies, with no equality check.
        hudCompassState = !hudCompassState;
        notifyHUDCompassStateListeners();
    }

    public void addHUDCompassStateListener(HUDCompassStateListener listener)
    {
        hudCompassStateListeners.add(listener);
    }

    public void removeHUDCompassStateListener(HUDCompassStateListener listener)
    {
        hudCompassStateListeners.remove(listener);
    }

    public void setHUDCompassState(boolean hudCompassState)
    {
        // Setting the value the flag already holds notifies nobody, so repeated calls with the
        // same value cause no extra updates.
        if (hudCompassState != this.hudCompassState)
        {
            this.hudCompassState = hudCompassState;
            notifyHUDCompassStateListeners();
        }
    }

    public boolean getHUDCompassState()
    {
        return this.hudCompassState;
    }

    private void notifyHUDCompassStateListeners()
    {
        // size() is read again on each pass, so the loop sees listeners added or removed during
        // notification.
        for (int i=0; i<hudCompassStateListeners.size(); i++)
        {
            ((HUDCompassStateListener)
                    hudCompassStateListeners.elementAt(i)).
                    setHUDCompassState(hudCompassState);
        }
    }
}
