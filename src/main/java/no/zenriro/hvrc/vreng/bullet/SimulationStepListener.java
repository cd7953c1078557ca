/*
 * Callbacks PhysicsSystem makes right before and after each physics step.
 */
package no.zenriro.hvrc.vreng.bullet;

public interface SimulationStepListener
{
	void beforeStepSimulation();
	void afterStepSimulation();
}
