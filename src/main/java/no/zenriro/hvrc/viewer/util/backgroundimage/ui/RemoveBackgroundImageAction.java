/*
 * Swing action that clears the background: each invocation sends null to every registered
 * listener, in registration order. It keeps no image of its own and has no icon or accelerator.
 * Its label and tooltip come from the same resource bundle that BackgroundImageAction uses.
 */
package no.zenriro.hvrc.viewer.util.backgroundimage.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

import no.zenriro.hvrc.viewer.util.backgroundimage.BackgroundImageListener;

public class RemoveBackgroundImageAction extends AbstractAction {
	private ArrayList<BackgroundImageListener> backgroundImageListeners;	
	
	public RemoveBackgroundImageAction(){
		String string = ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util").getString("Remove_Background_Image");		
		putValue(Action.NAME, string);			
		putValue(Action.SHORT_DESCRIPTION, string);		
		
		backgroundImageListeners = new ArrayList<BackgroundImageListener>();	
	}
	
	/**
	 * The event's contents are ignored, so any trigger clears.
	 */
	public void actionPerformed(ActionEvent e) {
		notifyBackgroundImageListeners();
	}	
	
	public void addBackgroundImageListener(BackgroundImageListener backgroundImageListener){		
		backgroundImageListeners.add(backgroundImageListener);
	}

	public void removeBackgroundImageListener(BackgroundImageListener backgroundImageListener){
		backgroundImageListeners.remove(backgroundImageListener);
	}

	private void notifyBackgroundImageListeners(){
		for(BackgroundImageListener backgroundImageListener: backgroundImageListeners){
			backgroundImageListener.setBackgroundImage(null);
		}
	}	

}
