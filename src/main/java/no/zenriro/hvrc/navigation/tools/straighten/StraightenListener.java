/*
 * Callback interface invoked when the user asks for the view to be straightened.
 */
package no.zenriro.hvrc.navigation.tools.straighten;

public interface StraightenListener {
	/**
	 * Called once per straighten request; implementations level the view or forward the request.
	 */
	void straighten();
}
