/*
 * Builds a gizmo of three coloured axis lines, red along x, green along y and blue along z, each
 * running from -SIZE to SIZE, under one transform group. Two copies are stacked: a solid 3-pixel
 * version drawn normally, and a faint copy drawn only where other geometry hides the axes.
 */
package no.zenriro.hvrc.vred.tools.navigation;

import no.zenriro.hvrc.utils.j3d.Widget3D;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

public class ExamineAndFlyWidget extends Widget3D {
	private static final float SIZE = 1f;
	public TransformGroup scaleTG = new TransformGroup();

	public ExamineAndFlyWidget() {
		// Needed so the transform can still be set once the group is live; Java 3D throws on
		// setTransform without this capability.
		scaleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		Appearance a = new Appearance();

		{
			a.setLineAttributes(new LineAttributes(3, LineAttributes.PATTERN_SOLID, false));
			scaleTG.addChild(create(a, new Color3f(1, 0, 0), new Color3f(0, 1, 0), new Color3f(0, 0, 1)));
		}

		{
			RenderingAttributes ra = new RenderingAttributes();
			// GREATER passes only fragments farther away than what is already in the depth buffer,
			// so this copy shows just the hidden parts of the axes, made faint by the 0.9
			// transparency.
			ra.setDepthTestFunction(RenderingAttributes.GREATER);
			TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.9f);
			a.setRenderingAttributes(ra);
			a.setTransparencyAttributes(ta);
			scaleTG.addChild(create(a, new Color3f(1, 0, 0), new Color3f(0, 1, 0), new Color3f(0, 0, 1)));
		}

		init(scaleTG);
	}

	private Shape3D create(Appearance appearance, Color3f... colors) {
		// Six vertices make three separate segments, one pair per axis.
		LineArray lines = new LineArray(3 * 2, LineArray.COORDINATES | LineArray.COLOR_3);
		lines.setCoordinates(0,
				new float[] { -SIZE, 0, 0, SIZE, 0, 0, 0, -SIZE, 0, 0, SIZE, 0, 0, 0, -SIZE, 0, 0, SIZE });
		// Each colour goes to both ends of its segment, so colors needs at least three entries.
		lines.setColors(0, new Color3f[] { colors[0], colors[0], colors[1], colors[1], colors[2], colors[2] });
		// The clone is taken at call time, so attributes set later on the shared Appearance, as
		// the second block does, do not reach the first shape.
		appearance = (Appearance) appearance.cloneNodeComponent(false);
		return new Shape3D(lines, appearance);
	}
}
