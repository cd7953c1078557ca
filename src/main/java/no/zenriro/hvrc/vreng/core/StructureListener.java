package no.zenriro.hvrc.vreng.core;

/**
 * Structure listener.
 * Listens to SimulationObject structure as well as SimulationComponents.
 *
 */
public interface StructureListener 
{
	
	public void componentAttached(SimulationObject simObject, SimulationComponent component);	
	
	public void componentWillBeDetached(SimulationObject simObject, SimulationComponent component);
	
	public void componentDetached(SimulationObject simObject, SimulationComponent component);
	
	/**
	 * Objects are passed as varargs, so one call may report several objects.
	 */
	public void objectsAdded(SimulationObject ... objects);
	
	public void objectsRemoved(SimulationObject ... objects);
	
	/**
	 * A component has changed its property list. 
	 * 
	 * @param component the component whose property list changed
	 */
	public void propertyListChanged(SimulationComponent component);

}
