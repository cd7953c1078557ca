package no.zenriro.hvrc.lodtool;

import com.trapezium.factory.FactoryData;

/**
 * An interface for responding to asynchronous reduction completion.
 */
public interface ReduceResponseListener {
	/**
	 * Called once the reduced model is saved; LODToolEngine passes null.
	 */
	public void reductionDone(FactoryData data);
}
