/*
 * Callback that recomputes the orbit camera's distance.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

public interface OrbitCameraUpdater {

	void updateDistance();
}
