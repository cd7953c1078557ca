package no.zenriro.hvrc.viewer.util.headlight.ui;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.headlight.HeadlightStateListener;

/**
 * Forwards every headlight state change from the action to the viewer.
 */
public class HeadlightActionViewerCoupling {

    private HeadlightAction headlightAction;
    private GenericViewerInterface viewer;

    public HeadlightActionViewerCoupling(HeadlightAction headlightAction, GenericViewerInterface viewer) {
        this.headlightAction = headlightAction;
        this.viewer = viewer;
        init();
    }

    /**
     * Nothing is wired if either side is null.
     */
    private void init() {
        if (headlightAction == null || viewer == null) return;

        headlightAction.addHeadlightStateListener(new HeadlightStateListener() {
            public void setHeadlightState(boolean state) {
                viewer.setHeadlightState(state);
            }
        });
    }
}
