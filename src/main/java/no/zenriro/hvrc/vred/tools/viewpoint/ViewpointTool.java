/*
 * Holds ten numbered viewpoint slots and animates the user's view between poses. A transition
 * records the current pose as the start and resets the interpolator to 0. Each update call then
 * advances it by the elapsed time and pushes the blended pose to the user until it reaches 1.
 */
package no.zenriro.hvrc.vred.tools.viewpoint;

import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Mat4;

public class ViewpointTool {
	private final Viewpoint[] viewpoints = new Viewpoint[10];
	private final static float INTERPOLATE_TIME = 1.0f;
	public final User user;
	/**
	 * A value of 1 means idle.
	 */
	private float interpolator = 1.0f;
	private Viewpoint from, to;

	public ViewpointTool(User user) {
		this.user = user;
	}

	public boolean update(float dt) {
		if (interpolator < 1) {
			// With a one-second transition, four updates of 0.25 s finish it; the last step is
			// clamped to exactly 1 so the target pose is reached.
			interpolator = Math.min(1, interpolator + dt / INTERPOLATE_TIME);
			Viewpoint curr = from.interpolate(to, interpolator);
			user.setViewTransform(curr.transform, curr.distance);
			// True tells the caller the view changed this frame.
			return true;
		}
		return false;
	}

	public void saveViewpoint(int idx) {
		if (validIndex(idx)) {
			viewpoints[idx] = createViewpoint();
		}
	}

	public void transitionToViewpoint(int idx) {
		if (canTransitionTo(idx)) {
			transitionToViewpoint(viewpoints[idx]);
		}
	}

	public void transitionToViewpoint(Viewpoint viewpoint) {
		to = viewpoint;
		from = createViewpoint();
		interpolator = 0;
	}

	public boolean canTransitionTo(int idx) {
		return idx >= 0 && idx < viewpoints.length && viewpoints[idx] != null;
	}

	public Viewpoint createViewpoint() {
		Viewpoint vp = new Viewpoint();
		vp.transform = user.getViewTransform();
		vp.distance = user.getDistanceToTarget();
		return vp;
	}

	private boolean validIndex(int idx) {
		return idx >= 0 && idx < viewpoints.length;
	}

	public List<Viewpoint> getViewpoints() {
		return Arrays.asList(viewpoints);
	}

	public void clear() {
		Arrays.fill(viewpoints, null);
	}

	public interface User {
		void setViewTransform(Mat4 transform, double distance);

		Mat4 getViewTransform();

		double getDistanceToTarget();
	}
}
