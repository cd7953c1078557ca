/*
 * Connects a RemoveBackgroundGeometryAction to a viewer, so that triggering the action passes null
 * to the viewer's setBackgroundGeometry.
 */
package no.zenriro.hvrc.viewer.util.backgroundgeometry.ui;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.backgroundgeometry.BackgroundGeometryListener;

public class RemoveBackgroundGeometryActionViewerCoupling {

    private RemoveBackgroundGeometryAction removeBackgroundAction = null;
    private GenericViewerInterface viewer = null;

    /**
     * Constructs a RemoveBackgroundGeometryActionViewerCoupling.
     */
    public RemoveBackgroundGeometryActionViewerCoupling(RemoveBackgroundGeometryAction rba, GenericViewerInterface gvi) {
	super();
	removeBackgroundAction = rba;
	viewer = gvi;
	init();
    }

    private void init() {
	// Registers only when both arguments are non-null, otherwise the coupling has no effect; the
	// listener is never removed.
	if(removeBackgroundAction != null && viewer != null) {
	    removeBackgroundAction.addBackgroundGeometryListener(new BackgroundGeometryListener() {
	            public void setBackgroundGeometry(Object backgroundGeometry) {
	        	// Forwards the value unchanged; from this action it is always null.
	        	viewer.setBackgroundGeometry(backgroundGeometry);
	            }
	    });
	}
    }
}
