/*
 * Forwards each fog state the action broadcasts to viewer.setBackClipPlaneFogState, linking the
 * toggle to the viewer's fog.
 */
package no.zenriro.hvrc.viewer.util.fog.ui;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.fog.FogStateListener;

public class FogActionViewerCoupling {

    private FogAction fogAction;
    private GenericViewerInterface viewer;

    public FogActionViewerCoupling(FogAction fogAction, GenericViewerInterface viewer) {
        this.fogAction   = fogAction;
        this.viewer     = viewer;
        init();
    }

    private void init() {
        // If either argument is null, nothing is registered.
        if (fogAction == null || viewer == null) return;

        fogAction.addFogStateListener(new FogStateListener() {
            public void setFogState(boolean flag) {
                viewer.setBackClipPlaneFogState(flag);
            }
        });
    }
}
