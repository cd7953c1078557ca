package no.zenriro.hvrc.utils.j3d.hud;

import java.util.EnumMap;
import java.util.Map;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.TransformGroup;

/**
 * One group per screen anchor (corners, edge middles and centre). Inside a group, coordinates are
 * pixels from the anchor point, x to the right and y down. Hang {@link #getRootBG()} in view
 * platform space and call {@link #update(ViewData)} when the view changes, for example through an
 * AnchorGroupViewBinding.
 */
public class AnchorGroups {

	/** A point on the screen as fractions of the canvas width and height from the top left. */
	public enum Anchor {
		TOP_LEFT(0, 0), TOP_CENTER(0.5f, 0), TOP_RIGHT(1, 0),
		LEFT(0, 0.5f), CENTER(0.5f, 0.5f), RIGHT(1, 0.5f),
		BOTTOM_LEFT(0, 1), BOTTOM_CENTER(0.5f, 1), BOTTOM_RIGHT(1, 1);

		public final float x;
		public final float y;

		private Anchor(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	private final BranchGroup rootBG = SGUtils.createBranchGroup();
	private final Map<Anchor, TransformGroup> groups = new EnumMap<>(Anchor.class);

	public AnchorGroups() {
		for (Anchor anchor : Anchor.values()) {
			TransformGroup tg = SGUtils.createTransformGroup();
			groups.put(anchor, tg);
			rootBG.addChild(tg);
		}
	}

	public BranchGroup getRootBG() {
		return rootBG;
	}

	public Group getGroup(Anchor anchor) {
		return groups.get(anchor);
	}

	/** Moves every anchor group to its place on the view's focal plane. */
	public void update(ViewData data) {
		if (data.width <= 0 || data.height <= 0) {
			return;
		}
		Mat4 pixels = TransformCalculator.calculate(data.getUpperLeft(), data.getLowerRight(), data.width, data.height, 0, 0);
		for (Anchor anchor : Anchor.values()) {
			Mat4 m = new Mat4(pixels).translate(anchor.x * data.width, anchor.y * data.height, 0);
			TransformCalculator.setTransform(groups.get(anchor), m);
		}
	}
}
