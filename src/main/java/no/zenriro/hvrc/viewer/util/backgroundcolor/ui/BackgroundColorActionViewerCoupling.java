package no.zenriro.hvrc.viewer.util.backgroundcolor.ui;

import java.awt.Color;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.backgroundcolor.BackgroundColorListener;

/**
 * Forwards every color from the action to the viewer.
 */
public class BackgroundColorActionViewerCoupling {

	private BackgroundColorAction backgroundColorAction;
	private GenericViewerInterface viewer;

	public BackgroundColorActionViewerCoupling(BackgroundColorAction backgroundColorAction, GenericViewerInterface viewer) {
		this.backgroundColorAction = backgroundColorAction;
		this.viewer = viewer;

		init();
	}

	private void init() {
		// If either the action or the viewer is null, nothing is registered.
		if (backgroundColorAction != null && viewer != null) {
			backgroundColorAction.addBackgroundColorListener(new BackgroundColorListener() {
				public void setBackgroundColor(Color backgroundColor) {
					viewer.setBackgroundColor(backgroundColor);
				}
			});
		}
	}

}
