package no.zenriro.hvrc.vreng.bullet;

/**
 * The PhysicsObject interface is used to notify components when simulation
 * starts and stops.
 * 
 * 
 */
public interface PhysicsObject
{

	/**
	 * Called from PhysicsSystem.start when simulation begins.
	 */
	void startPhysics();

	/**
	 * Called from PhysicsSystem.stop after bodies are halted.
	 */
	void stopPhysics();
}
