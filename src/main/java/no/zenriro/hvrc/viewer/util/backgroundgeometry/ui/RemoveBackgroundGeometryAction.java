/*
 * Swing action that clears the background: each trigger sends null to every registered listener in
 * registration order. It keeps no geometry of its own, so it has nothing to restore later.
 */
package no.zenriro.hvrc.viewer.util.backgroundgeometry.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

import no.zenriro.hvrc.viewer.util.backgroundgeometry.BackgroundGeometryListener;

public class RemoveBackgroundGeometryAction extends AbstractAction {
    private ArrayList<BackgroundGeometryListener> backgroundGeometryListeners = null;
    
    public RemoveBackgroundGeometryAction() {
	super();
        
	// The localized name serves as both label and tooltip; no icon or accelerator is set.
	String name = ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util").getString("Remove_Background_Geometry");
	            
	putValue(Action.NAME, name);
	putValue(Action.SHORT_DESCRIPTION, name);
	
	backgroundGeometryListeners = new ArrayList<BackgroundGeometryListener>();
    }
    
    public void actionPerformed(ActionEvent e) {
	notifyBackgroundGeometryListeners();
    }
    
    public void addBackgroundGeometryListener(BackgroundGeometryListener listener) {
	// Duplicates are allowed: a listener added twice receives null twice, and remove drops only
	// its first occurrence.
	backgroundGeometryListeners.add(listener);
    }
    
    public void removeBackgroundGeometryListener(BackgroundGeometryListener listener) {
	backgroundGeometryListeners.remove(listener);
    }
    
    private void notifyBackgroundGeometryListeners() {
        // Iterates the live list, so changing the listeners from inside a callback can throw
        // ConcurrentModificationException.
        Iterator<BackgroundGeometryListener> i = backgroundGeometryListeners.iterator();
        while(i.hasNext()) {
            BackgroundGeometryListener listener = i.next();
            listener.setBackgroundGeometry(null);
        }
    }
}
