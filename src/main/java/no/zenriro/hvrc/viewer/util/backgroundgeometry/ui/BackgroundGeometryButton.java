/*
 * Icon-only button driven by a BackgroundGeometryAction, which supplies its icon, tooltip and
 * click handling.
 */
package no.zenriro.hvrc.viewer.util.backgroundgeometry.ui;

import java.awt.Insets;

import javax.swing.JButton;

public class BackgroundGeometryButton extends JButton {
    
    private BackgroundGeometryAction backgroundAction = null;
    
    public BackgroundGeometryButton(BackgroundGeometryAction backgroundAction) {
	if(backgroundAction != null) {
	    this.backgroundAction = backgroundAction; 

	    setAction(backgroundAction);
	    // Removes the action's name text so only the icon shows; a null action leaves a plain,
	    // empty button.
	    setText("");
	    setSelected(false);
	    setMargin(new Insets(0,0,0,0));
	}
    }
    
    public BackgroundGeometryAction getBackgroundAction() {
	return backgroundAction;
    }
    
}
