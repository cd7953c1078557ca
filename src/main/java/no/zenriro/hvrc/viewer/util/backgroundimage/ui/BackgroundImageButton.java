/*
 * Icon-only button driven by a BackgroundImageAction, taking the action's icon, tooltip and
 * behaviour. Given null, it stays an unconfigured button whose getter returns null.
 */
package no.zenriro.hvrc.viewer.util.backgroundimage.ui;

import java.awt.Insets;

import javax.swing.JButton;

public class BackgroundImageButton extends JButton {
	private BackgroundImageAction backgroundAction;
	
	public BackgroundImageButton(BackgroundImageAction backgroundAction){
		if(backgroundAction != null){
			this.backgroundAction = backgroundAction;
			
			setAction(backgroundAction);
			// Cleared after setAction, which copies the action's name into the text.
			setText("");
			setSelected(false);
			setMargin(new Insets(0,0,0,0));
		}
	}
	
	public BackgroundImageAction getBackgroundAction(){
		return backgroundAction;
	}

}
