/*
 * Connects the simulation loop to a Net that is set from outside. Once a Net is set, it is given
 * the world when the simulation starts and is updated every frame. With no Net, both do nothing.
 */
package no.zenriro.hvrc.vreng.net;

import no.zenriro.hvrc.vreng.core.SimulationSystem;

public class NetworkSystem extends SimulationSystem {

	private Net net = null;

	/**
	 * The name the user identifies themselves in the network session
	 */
	public static String userName = NetI18N.get("Username");
	
	
	@Override
	public synchronized void simulationStarted() {
		if (net != null) {
			net.setWorld(getWorld(),true);
		}
	}

	@Override
	public synchronized void simulationStopped() {
	}

	
	@Override
	public void update(float deltaTime) {
		if (net != null) {
			net.update(deltaTime);
		}
		
	}
	
	public void setNet(Net net) {
		this.net = net;
	}	
	
	
	public Net getNet() {
		return net;
	}

}
