package no.zenriro.hvrc.vreng.particlesystem.noise;

public interface IElapsedTimeListener {

	/**
	 * Hook for notifications.
	 * 
	 */
	public void tick();
}
