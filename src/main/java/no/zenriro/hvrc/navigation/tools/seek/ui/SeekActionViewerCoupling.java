/*
 * Links a SeekAction to a viewer so that every change in the action's seek state enables or
 * disables the viewer's seek tool. The global flag and the action itself are passed along on each
 * call.
 */
package no.zenriro.hvrc.navigation.tools.seek.ui;

import no.zenriro.hvrc.navigation.tools.seek.SeekListener;
import no.zenriro.hvrc.viewer.GenericViewerInterface;

public class SeekActionViewerCoupling
{
    private SeekAction seekAction;
    private GenericViewerInterface viewer;
    private boolean global;

    public SeekActionViewerCoupling(SeekAction seekAction, GenericViewerInterface viewer,
                                    boolean global)
    {
        this.seekAction = seekAction;
        this.viewer = viewer;
        this.global = global;

        init();
    }

    private void init()
    {
        // With either argument null no listener is registered and the coupling has no effect.
        if(seekAction == null || viewer == null)
            return;

        seekAction.addSeekListener(new SeekListener()
                                     { public void setSeekState(boolean state)
                                         { 
                                             if(viewer != null)
                                                 viewer.setSeekToolEnabled(state, global, seekAction);
                                         }
            });
    }
}
