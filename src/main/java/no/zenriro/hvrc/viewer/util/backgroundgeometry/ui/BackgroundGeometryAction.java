/*
 * Swing action that lets the user pick a VRML file, loads its scene group and keeps it as the
 * current background geometry. It then pushes that geometry to every registered listener. The same
 * broadcast runs when setBackgroundGeometry is called directly, so this action can itself listen
 * to another source. Listeners are notified in registration order, and each receives the same
 * stored object, including null.
 */
package no.zenriro.hvrc.viewer.util.backgroundgeometry.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.viewer.util.backgroundgeometry.BackgroundGeometryListener;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;

public class BackgroundGeometryAction extends AbstractAction implements BackgroundGeometryListener {
    /**
     * Classpath resource path for the button icon, resolved through the thread's context class
     * loader.
     */
    private static final String BACKGROUND_GEOMETRY_BUTTON = "no/zenriro/hvrc/viewer/util/backgroundgeometry/ui/images/ButtonBackgroundGeometry.png";
    
    private Object backgroundGeometry = null;
    private ArrayList<BackgroundGeometryListener> backgroundGeometryListeners;
    
    public BackgroundGeometryAction() {
	super();
	ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	ImageIcon backgroundGeometryButton = new ImageIcon(classLoader.getResource(BACKGROUND_GEOMETRY_BUTTON));
	            
	// The localized label gets an ellipsis because choosing the action opens a dialog; the same
	// text serves as the tooltip.
	String name = ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util").getString("Set_Background_Geometry") + "...";
	// Alt+G.
	KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.ALT_MASK); 
	            
	putValue(Action.NAME, name);
	putValue(Action.SMALL_ICON, backgroundGeometryButton); 
	putValue(Action.SHORT_DESCRIPTION, name); 
	putValue(Action.ACCELERATOR_KEY, accelerator);
	
	backgroundGeometryListeners = new ArrayList<BackgroundGeometryListener>();
    }
    
    public void actionPerformed(ActionEvent e) {
	JFileChooser backgroundGeometryChooser = new JFileChooser();
	backgroundGeometryChooser.setFileFilter(new GeometryFileFilter());
        backgroundGeometryChooser.setDialogTitle(ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util").getString("Select_Background_Geometry"));
	// The event source is cast to Component to parent the dialog, so firing the action from a
	// non-Component source throws ClassCastException.
	int result = backgroundGeometryChooser.showOpenDialog((Component) e.getSource());
	if(result == JFileChooser.APPROVE_OPTION) {
	    File file = backgroundGeometryChooser.getSelectedFile();
	    
	    VrmlLoader loader = new VrmlLoader();
	    try {
		// Listeners are notified only after a successful load. For the two caught exceptions the
		// trace is printed, the user is shown an error and the stored geometry stays as it was.
		backgroundGeometry = loader.load(file.toURI().toURL()).getSceneGroup();
		notifyBackgroundGeometryListeners();
	    } catch (MalformedURLException | FileNotFoundException ex) {
		ex.printStackTrace();
		JOptionPane.showMessageDialog((Component) e.getSource(), file.getPath() + "\n" + ex.toString(),
			backgroundGeometryChooser.getDialogTitle(), JOptionPane.ERROR_MESSAGE);
	    }
	}
    }

    public void setBackgroundGeometry(Object backgroundGeometry) {
	// Stores the value and then broadcasts it; listeners get the same reference, null included.
	this.backgroundGeometry = backgroundGeometry;
	notifyBackgroundGeometryListeners();
    }

    public Object getBackgroundGeometry() {
	return backgroundGeometry;
    }

    public void addBackgroundGeometryListener(BackgroundGeometryListener listener) {
	// Duplicates are allowed: a listener added twice is notified twice, and remove drops only its
	// first occurrence.
	backgroundGeometryListeners.add(listener);
    }
    
    public void removeBackgroundGeometryListener(BackgroundGeometryListener listener) {
	backgroundGeometryListeners.remove(listener);
    }
    
    private void notifyBackgroundGeometryListeners() {
        // Iterates the live list, so a listener that adds or removes listeners during its callback
        // can make the iterator throw ConcurrentModificationException.
        Iterator<BackgroundGeometryListener> i = backgroundGeometryListeners.iterator();
        while(i.hasNext()) {
            BackgroundGeometryListener listener = i.next();
            listener.setBackgroundGeometry(backgroundGeometry);
        }
    }
}
