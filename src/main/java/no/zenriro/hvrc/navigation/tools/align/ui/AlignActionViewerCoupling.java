/*
 * Connects an AlignAction to a viewer by registering a listener that forwards both align callbacks
 * to the viewer's matching methods.
 */
package no.zenriro.hvrc.navigation.tools.align.ui;

import no.zenriro.hvrc.navigation.tools.align.AlignListener;
import no.zenriro.hvrc.viewer.GenericViewerInterface;

/**
 * AlignActionViewerCoupling class.
 */
public class AlignActionViewerCoupling {

	/**
	 * the source of events
	 */
	private AlignAction alignAction;
	
	/**
	 * the listener
	 */
	private GenericViewerInterface viewer;

	public AlignActionViewerCoupling(AlignAction alignAction, GenericViewerInterface viewer) {
		this.alignAction = alignAction;
		this.viewer = viewer;
		init();
	}

	private void init() {
		// If either argument is null, nothing is registered, so the action reaches no viewer.
		if(alignAction != null && viewer != null) {
			alignAction.addAlignListener(new AlignListener() {
				public void alignWithCamera() {
					viewer.alignWithCamera();
				}

				public void alignWithAvatar() {
					viewer.alignWithAvatar();
				}
			});
		}
	}
}
