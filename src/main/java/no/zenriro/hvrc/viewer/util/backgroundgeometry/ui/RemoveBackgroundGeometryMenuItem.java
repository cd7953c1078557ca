/*
 * Menu entry driven by a RemoveBackgroundGeometryAction; choosing it clears the viewer background
 * through that action's listeners.
 */
package no.zenriro.hvrc.viewer.util.backgroundgeometry.ui;

import javax.swing.JMenuItem;

public class RemoveBackgroundGeometryMenuItem extends JMenuItem {
    
    private RemoveBackgroundGeometryAction removeBackgroundGeometryAction = null;
    
    public RemoveBackgroundGeometryMenuItem(RemoveBackgroundGeometryAction removeBackgroundGeometryAction) {
	super();
	if(removeBackgroundGeometryAction != null) {
            this.removeBackgroundGeometryAction = removeBackgroundGeometryAction; 

            setAction(removeBackgroundGeometryAction);
            // Clears any icon that setAction copied from the action; a null action leaves an empty
            // item that does nothing.
            setIcon(null);
	}
    }
    
    public RemoveBackgroundGeometryAction getRemoveBackgroundGeometryAction() {
	return removeBackgroundGeometryAction;
    }
    
}
