/*
 * Animates a TransformGroup from its current transform to a target matrix over a given number of
 * milliseconds, using a behavior that runs once per frame. The constructor attaches the behavior
 * under a parent group and leaves it disabled. transitionTo records the start matrix, the end
 * matrix and the deadline, then enables it. Each frame writes an interpolated matrix and stops the
 * transition early if something else has changed the group in the meantime.
 */
package no.zenriro.hvrc.utils.j3d;

import no.zenriro.hvrc.utils.util.ThreadUtils;

import org.jogamp.java3d.Group;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.ColorCube;

public class TransformGroupTransition {

	public interface FrameUpdateListener {
		public void transitionEnded(Transform3D transform);

		public void transformGroupUpdated(Transform3D transform);
	}

	private TransformGroup tg;
	private int totalTimeMS;
	private long endTime;
	private Mat4 currentTransform = new Mat4();
	private Mat4 nextTransform = new Mat4();
	private final Mat4 startTransform = new Mat4();
	private final Mat4 endTransform = new Mat4();
	private final FrameUpdateListener updateListener;
	/**
	 * The per-frame behavior; it stays disabled except while a transition is running.
	 */
	private final WakeupOnElapsedFrames0Behavior elapsedFrames0Behavior;

	/**
	 * Demo: after one second, moves a viewer's view group to a translation of 10 along z over two
	 * seconds.
	 */
	public static void main(String[] args) {
		ObjectViewer view = ObjectViewer.view(SGUtils.wrapInBrancGroup(new ColorCube()));
		TransformGroupTransition tgt = new TransformGroupTransition(view.viewTG, null);
		ThreadUtils.sleep(1000);
		tgt.transitionTo(view.viewTG, new Mat4().translate(0, 0, 10), 2000);
	}

	public TransformGroupTransition(Group parentTG, FrameUpdateListener updateListener) {
		this.updateListener = updateListener;
		this.elapsedFrames0Behavior = new WakeupOnElapsedFrames0Behavior(new Runnable() {
			@Override
			public void run() {
				tg.getTransform(currentTransform);
				double progress = 0.;
				// Only advance if nobody else has changed the transform since the last frame
				if (nextTransform.equals(currentTransform)) {
					// Progress is the elapsed share of the total time, capped at 1; with 2000 ms
					// total and 500 ms left it is 1 - 500/2000 = 0.75.
					progress = Math.min(1.0, 1.0 - ((double) (endTime - System.currentTimeMillis())) / totalTimeMS);
					try {
						nextTransform.set(Mat4.interpolate(startTransform, endTransform, progress));
						tg.setTransform(nextTransform);
					} catch (Exception e) {
						// If interpolation throws, the group jumps straight to the end matrix and
						// any value of 1 or more ends the transition.
						tg.setTransform(endTransform);
						progress = 9;
					}
					if (updateListener != null) {
						updateListener.transformGroupUpdated(nextTransform);
					}
				} else {
					// The group was changed elsewhere, so the transition gives up and the listener
					// still gets transitionEnded.
					progress = 9;
				}
				if (progress >= 1.0) {
					elapsedFrames0Behavior.setEnable(false);
					if (updateListener != null) {
						updateListener.transitionEnded(nextTransform);
					}
				}
			}
		});
		parentTG.addChild(SGUtils.wrapInBrancGroup(elapsedFrames0Behavior));
		elapsedFrames0Behavior.setEnable(false);
	}

	public void transitionTo(TransformGroup tg, Transform3D endTG, int totalTimeMS) {
		this.tg = tg;
		this.endTransform.set(endTG);
		this.totalTimeMS = totalTimeMS;
		tg.getTransform(this.startTransform);
		// Seeding nextTransform with the start lets the first frame pass the external-change
		// check.
		this.nextTransform.set(this.startTransform);
		this.endTime = System.currentTimeMillis() + this.totalTimeMS;
		elapsedFrames0Behavior.setEnable(true);
	}
}
