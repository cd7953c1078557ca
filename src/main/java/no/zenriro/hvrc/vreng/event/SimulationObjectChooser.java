/*
 * Lets the user pick one simulation object of the world from a Swing option dialog, with the first
 * object preselected; null is returned unless the dialog result is a SimulationObject, as when it
 * is cancelled.
 */
package no.zenriro.hvrc.vreng.event;

import java.util.List;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class SimulationObjectChooser {

    public static SimulationObject choose(Application application) {

	List<SimulationObject> simObjects = application.getWorld().getAllSimulationObjects();
	Object[] possibilities = simObjects.toArray();
	Object initial = simObjects.isEmpty() ? null : simObjects.get(0);
	
	Object result = JOptionPane.showInputDialog(application.getFrame(), "message", "title", JOptionPane.WARNING_MESSAGE, null, possibilities, initial);
	
	if (result instanceof SimulationObject) {
	    return (SimulationObject)result;
	}
	return null;
    }
    

    
}
