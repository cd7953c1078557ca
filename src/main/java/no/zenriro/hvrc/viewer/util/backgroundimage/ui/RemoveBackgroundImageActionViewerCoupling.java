/*
 * Connects a RemoveBackgroundImageAction to a viewer by registering a listener that forwards what
 * the action sends, always null, to the viewer's setBackgroundImage, which removes the viewer's
 * background. If either argument is null, nothing is registered, and this class keeps no handle to
 * unregister the listener.
 */
package no.zenriro.hvrc.viewer.util.backgroundimage.ui;

import java.awt.image.BufferedImage;

import no.zenriro.hvrc.viewer.GenericViewerInterface;
import no.zenriro.hvrc.viewer.util.backgroundimage.BackgroundImageListener;

public class RemoveBackgroundImageActionViewerCoupling {

	private RemoveBackgroundImageAction removeBackgroundAction;
	private GenericViewerInterface viewer;
	
	public RemoveBackgroundImageActionViewerCoupling(RemoveBackgroundImageAction removeBackgroundAction, GenericViewerInterface viewer){
		this.removeBackgroundAction = removeBackgroundAction;
		this.viewer = viewer;
		
		init();
	}
	
	private void init() {
		if(removeBackgroundAction != null && viewer != null){
			removeBackgroundAction.addBackgroundImageListener(new BackgroundImageListener() {
				public void setBackgroundImage(BufferedImage backgroundImage) {
					viewer.setBackgroundImage(backgroundImage);
				}
			});
			
		}		
	}
}
