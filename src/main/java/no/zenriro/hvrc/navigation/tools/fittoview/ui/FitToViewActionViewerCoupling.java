package no.zenriro.hvrc.navigation.tools.fittoview.ui;

import no.zenriro.hvrc.navigation.tools.fittoview.FitToViewListener;
import no.zenriro.hvrc.viewer.GenericViewerInterface;

/**
 * An instance of this class will couple the fittoview action to
 * the viewer. Through this instance, both the fittoview action
 * and the viewer can develop independently of each other in a
 * MVC type model.
 * 
 */
public class FitToViewActionViewerCoupling {

	private FitToViewAction fitToViewAction;
	private GenericViewerInterface viewer;

	/**
	 * When an instance of this class is constructed, the constructor will
	 * automatically wire the coupling by adding a listener in the fittoview 
	 * action that implements the fittoview method of the viewer.
	 * 
	 * @param fittoviewAction
	 * @param viewer
	 */
	public FitToViewActionViewerCoupling(FitToViewAction fittoviewAction,
			GenericViewerInterface viewer) {
		this.fitToViewAction = fittoviewAction;
		this.viewer = viewer;
		init();
	}

	/**
	 * This method is called by the constructor to initialise the coupling.
	 */
	private void init() {
		// If either one is null, nothing is registered and the coupling has no effect.
		if (fitToViewAction != null && viewer != null) {
			// This listener is never removed, so the action keeps the viewer reachable for as long
			// as the action lives.
			fitToViewAction.addFitToViewListener(new FitToViewListener() {
				public void fitToView() {
					if (viewer != null) {
						viewer.fitToView();
					}
				}
			});
		}
	}

}
