/*
 * Callback that receives the viewpoint whenever a selection changes.
 */
package no.zenriro.hvrc.navigation.tools.predefinedviewpoints;

public interface PredefinedViewpointListener {
	public void viewpointChanged(Viewpoint viewpoint);
}
