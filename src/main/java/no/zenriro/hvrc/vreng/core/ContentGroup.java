/*
 * Java 3D branch group that keeps a reference to the simulation component it belongs to, so
 * scene-graph nodes can be traced back to that component.
 */
package no.zenriro.hvrc.vreng.core;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;

public class ContentGroup extends BranchGroup implements RepresentsSimulationComponent {

	private final SimulationComponent component;

	public ContentGroup(SimulationComponent component, Node... children) {
		super();
		this.component = component;
		
		// These capabilities let the group be detached and have children added or replaced after
		// it has gone live.
		setCapability(BranchGroup.ALLOW_DETACH);
		setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

		for (Node child : children) addChild(child);
	}

	@Override
	public SimulationComponent getSimulationComponent() {
		return component;
	}

}
