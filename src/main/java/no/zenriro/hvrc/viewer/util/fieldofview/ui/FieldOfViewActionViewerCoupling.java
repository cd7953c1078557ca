/*
 * Connects the action's shared slider to the viewer so every value the slider broadcasts is passed
 * to viewer.setFieldOfView.
 */
package no.zenriro.hvrc.viewer.util.fieldofview.ui;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.fieldofview.FieldOfViewListener;

public class FieldOfViewActionViewerCoupling {

    private FieldOfViewAction fovAction;
    private GenericViewerInterface viewer;

    public FieldOfViewActionViewerCoupling(FieldOfViewAction fovAction, GenericViewerInterface viewer) {
        this.fovAction = fovAction;
        this.viewer    = viewer;
        init();
    }

    private void init() {
        // If either argument is null, no listener is registered and the coupling does nothing.
        if (fovAction == null || viewer == null) return;

        fovAction.getFieldOfViewSlider().addFieldOfViewListener(new FieldOfViewListener() {
            public void setFieldOfView(double fov) {
                viewer.setFieldOfView(fov);
            }
        });
    }
}
