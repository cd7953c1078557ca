/*
 * Menu entry driven by a BackgroundGeometryAction that shows its name and accelerator but not its
 * icon.
 */
package no.zenriro.hvrc.viewer.util.backgroundgeometry.ui;

import javax.swing.JMenuItem;

public class BackgroundGeometryMenuItem extends JMenuItem {
    
    private BackgroundGeometryAction backgroundGeometryAction = null;
    
    public BackgroundGeometryMenuItem(BackgroundGeometryAction backgroundGeometryAction) {
	super();
	if(backgroundGeometryAction != null) {
            this.backgroundGeometryAction = backgroundGeometryAction; 

            setAction(backgroundGeometryAction);
            // Must follow setAction, which copies the action's icon onto the item; a null action
            // leaves an empty item.
            setIcon(null);
	}
    }
    
    public BackgroundGeometryAction getBackgroundGeometryAction() {
	return backgroundGeometryAction;
    }
    
}
