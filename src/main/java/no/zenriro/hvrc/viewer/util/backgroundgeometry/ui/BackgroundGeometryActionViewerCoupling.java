/*
 * Connects a BackgroundGeometryAction to a viewer so that every geometry the action broadcasts,
 * including null, is forwarded to the viewer's setBackgroundGeometry.
 */
package no.zenriro.hvrc.viewer.util.backgroundgeometry.ui;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.backgroundgeometry.BackgroundGeometryListener;

public class BackgroundGeometryActionViewerCoupling {
    private BackgroundGeometryAction backgroundAction = null;
    private GenericViewerInterface viewer = null;

    /**
     * Constructs a BackgroundGeometryActionViewerCoupling using the specified BackgroundGeometryAction ba and GenericViewerInterface gvi.
     */
    public BackgroundGeometryActionViewerCoupling(BackgroundGeometryAction ba, GenericViewerInterface gvi) {
	super();
	backgroundAction = ba;
	viewer = gvi;
	init();
    }

    private void init() {
	// If either argument is null, nothing is registered and the coupling has no effect; the
	// listener is never removed, so it stays for the action's lifetime.
	if(backgroundAction != null && viewer != null) {
	    backgroundAction.addBackgroundGeometryListener(new BackgroundGeometryListener() {
	            public void setBackgroundGeometry(Object backgroundGeometry) {
	        	viewer.setBackgroundGeometry(backgroundGeometry);
	            }
	    });
	}
    }
}
