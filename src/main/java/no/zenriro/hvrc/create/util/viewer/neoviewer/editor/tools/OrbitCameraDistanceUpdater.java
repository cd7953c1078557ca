package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.utils.j3d.Mat4;

/**
 * The Class OrbitCameraDistanceUpdater is just a listener to Frame updates in
 * the Scene Graph, it fires the update of camera distances once the view is not
 * moving any more.
 */
public class OrbitCameraDistanceUpdater implements FrameUpdateListener {

	/**
	 * Per-frame updates are ignored; the distance is only updated once a view transition has
	 * ended.
	 */
	public OrbitCameraUpdater updater;

	public OrbitCameraDistanceUpdater(OrbitCameraUpdater updater) {
		this.updater = updater;
	}

	@Override
	public void viewerPositionUpdated(Mat4 currentTransform) {
	}

	@Override
	public void transitionEnded(Mat4 finalTransform, double duration) {
		updater.updateDistance();
	}
}
