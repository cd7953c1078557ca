package no.zenriro.hvrc.vreng.core;

/**
 * Helper class so that only some methods need to be overridden in a StructureListener implementation.
 *
 */
public class StructureAdapter implements StructureListener
{
	/**
	 * Every callback is empty, so a subclass that overrides none of them ignores all structure
	 * events.
	 */
	public void componentAttached(SimulationObject simObject, SimulationComponent component) {}
	public void componentWillBeDetached(SimulationObject simObject, SimulationComponent component) {}
	public void componentDetached(SimulationObject simObject, SimulationComponent component) {}
	public void objectsAdded(SimulationObject ... objects) {}
	public void objectsRemoved(SimulationObject ... objects) {}
	public void propertyListChanged(SimulationComponent component) {}
}
