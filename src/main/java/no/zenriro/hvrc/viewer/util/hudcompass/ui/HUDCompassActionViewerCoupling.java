/*
 * Forwards each change of a compass action's flag to a viewer by calling setCompassState with the
 * new value. Wiring happens once in the constructor. If either argument is null, no listener is
 * registered and the coupling does nothing.
 */
package no.zenriro.hvrc.viewer.util.hudcompass.ui;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.hudcompass.HUDCompassStateListener;

public class HUDCompassActionViewerCoupling
{
    private HUDCompassAction hudCompassAction;
    private GenericViewerInterface viewer;

    public HUDCompassActionViewerCoupling(HUDCompassAction hudCompassAction,
                                         GenericViewerInterface viewer)
    {
        this.hudCompassAction = hudCompassAction;
        this.viewer = viewer;

        init();
    }

    private void init()
    {
        if ((hudCompassAction != null) &&
            (viewer != null))
        {
            // The anonymous listener reads this coupling's viewer field at each notification.
            hudCompassAction.addHUDCompassStateListener(new HUDCompassStateListener()
                {
                    public void setHUDCompassState(boolean hudCompassState)
                    {
                        viewer.setCompassState(hudCompassState);
                    }
                });
        }
    }
}
