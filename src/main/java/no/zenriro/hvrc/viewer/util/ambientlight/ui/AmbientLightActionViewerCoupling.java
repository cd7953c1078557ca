package no.zenriro.hvrc.viewer.util.ambientlight.ui;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.ambientlight.AmbientLightStateListener;

/**
 * Forwards every ambient light state change from the action to the viewer.
 */
public class AmbientLightActionViewerCoupling {

    private AmbientLightAction ambientLightAction;
    private GenericViewerInterface viewer;

    public AmbientLightActionViewerCoupling(AmbientLightAction ambientLightAction, GenericViewerInterface viewer) {
        this.ambientLightAction = ambientLightAction;
        this.viewer = viewer;
        init();
    }

    /**
     * Nothing is wired if either side is null.
     */
    private void init() {
        if (ambientLightAction == null || viewer == null) return;

        ambientLightAction.addAmbientLightStateListener(new AmbientLightStateListener() {
            public void setAmbientLightState(boolean state) {
                viewer.setDefaultAmbientLightState(state);
            }
        });
    }
}
