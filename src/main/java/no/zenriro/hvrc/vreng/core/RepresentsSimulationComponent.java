/*
 * Implemented by objects that can report the simulation component they represent.
 */
package no.zenriro.hvrc.vreng.core;

public interface RepresentsSimulationComponent {
	
	public SimulationComponent getSimulationComponent();

}
