/*
 * Connects a BackgroundImageAction to a viewer: construction registers an anonymous listener that
 * hands every image the action publishes, including null, to the viewer's setBackgroundImage. If
 * either argument is null, nothing is registered. This class keeps no handle to the listener, so
 * it cannot unregister it.
 */
package no.zenriro.hvrc.viewer.util.backgroundimage.ui;

import java.awt.image.BufferedImage;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.backgroundimage.BackgroundImageListener;

public class BackgroundImageActionViewerCoupling {

	private BackgroundImageAction backgroundAction;
	private GenericViewerInterface viewer;
	
	public BackgroundImageActionViewerCoupling(BackgroundImageAction backgroundAction, GenericViewerInterface viewer){
		this.backgroundAction = backgroundAction;
		this.viewer = viewer;
		
		init();
	}
	
	private void init() {		
		if(backgroundAction != null && viewer != null){
			backgroundAction.addBackgroundImageListener(new BackgroundImageListener() {
				public void setBackgroundImage(BufferedImage backgroundImage) {									
					viewer.setBackgroundImage(backgroundImage);
				}
			});						
		}
	}

}
