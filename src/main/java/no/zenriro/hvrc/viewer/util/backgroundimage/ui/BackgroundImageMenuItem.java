/*
 * Menu item bound to a BackgroundImageAction that shows its name and accelerator without the icon;
 * given null, it stays unconfigured.
 */
package no.zenriro.hvrc.viewer.util.backgroundimage.ui;

import javax.swing.JMenuItem;

public class BackgroundImageMenuItem extends JMenuItem {
	private BackgroundImageAction backgroundImageAction;
	
	public BackgroundImageMenuItem(BackgroundImageAction backgroundImageAction){
		if(backgroundImageAction != null){
			this.backgroundImageAction = backgroundImageAction;
			
			setAction(backgroundImageAction);
			
			// Cleared after setAction, which copies the action's small icon onto the item.
			setIcon(null);						
		}		
	}
	
	public BackgroundImageAction getBackgroundImageAction(){
		return backgroundImageAction;
	}

}
