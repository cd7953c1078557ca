package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;

/**
 * A parametric object that can provide snap points
 */
public interface GetSnapPoints {

	/**
	 * Snap points keyed by name. The value types are left to each implementer.
	 */
	HashMap<String, Object> getSnapPoints();
}
