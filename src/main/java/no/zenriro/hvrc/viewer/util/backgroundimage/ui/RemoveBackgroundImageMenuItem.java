/*
 * Menu item bound to a RemoveBackgroundImageAction that shows its name but no icon. Given null, it
 * stays unconfigured and its getter returns null.
 */
package no.zenriro.hvrc.viewer.util.backgroundimage.ui;

import javax.swing.JMenuItem;

public class RemoveBackgroundImageMenuItem extends JMenuItem {
	
	private RemoveBackgroundImageAction removeBackgroundImageAction;
	
	public RemoveBackgroundImageMenuItem(RemoveBackgroundImageAction removeBackgroundImageAction){
		if(removeBackgroundImageAction != null){			
			this.removeBackgroundImageAction = removeBackgroundImageAction;
			
			setAction(removeBackgroundImageAction);		
			
			// Cleared after setAction, which would otherwise copy any icon the action carries.
			setIcon(null);
		}		
	}	
	
	public RemoveBackgroundImageAction getRemoveBackgroundImageAction(){
		return removeBackgroundImageAction;
	}

}
