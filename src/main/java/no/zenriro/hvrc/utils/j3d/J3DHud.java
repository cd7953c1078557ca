package no.zenriro.hvrc.utils.j3d;

import no.zenriro.hvrc.utils.j3d.hud.TransformCalculator;
import no.zenriro.hvrc.utils.j3d.hud.ViewData;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;

/**
 * A head-up layer for a View: a group whose coordinates are canvas pixels (origin top left, y
 * down), kept on the focal plane in front of the viewer as the view or canvas changes. The parent
 * group must be in view platform space, for example the view platform's TransformGroup.
 */
public class J3DHud {

	private final View view;
	private final ViewTracker tracker;
	private final TransformGroup yDownScreenTG = SGUtils.createTransformGroup();

	public J3DHud(View view, Group viewPlatformGroup) {
		this.view = view;
		BranchGroup bg = SGUtils.wrapInBrancGroup(yDownScreenTG);
		viewPlatformGroup.addChild(bg);
		this.tracker = new ViewTracker(view, viewPlatformGroup);
		tracker.listeners.addListener((viewTracker, data) -> update(data));
		update(tracker.getViewData());
	}

	private void update(ViewData data) {
		TransformCalculator.setTransform(yDownScreenTG,
				TransformCalculator.calculate(data.getUpperLeft(), data.getLowerRight(), data.width, data.height, 0, 0));
	}

	/** Children are placed in pixels: x right and y down from the canvas' top left corner. */
	public Group getYDownScreenGroup() {
		return yDownScreenTG;
	}

	/** The point in view platform coordinates under canvas pixel (x, y). */
	public Vec3 getViewPlatformPos(int x, int y) {
		return tracker.getViewPlatformPos(x, y);
	}

	public View getView() {
		return view;
	}
}
