package no.zenriro.hvrc.viewer.util.hudcompass.j3d;

import java.util.Iterator;

import no.zenriro.hvrc.viewer.util.hudcompass.HUDCompass;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.View;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;

/**
 * Java3D HUD compass: a needle, red to the north and white to the south, placed below the view
 * TransformGroup in the lower left corner of the view. Every frame it is turned against the
 * heading of the view and tilted towards the viewer. It starts hidden.
 */
public class J3DHUDCompass extends HUDCompass {

	/** Tilt of the needle plane towards the viewer, in radians */
	private static final double TILT = Math.toRadians(60.0);

	private final TransformGroup viewTG;
	private final View view;
	private final Switch compassSwitch;
	private final TransformGroup compassTG;
	private final Behavior updater;

	/**
	 * @param viewTG the view TransformGroup; if it is live it must allow reading its transform
	 *        and extending its children
	 * @param view the view, giving the field of view and the front clip distance
	 */
	public J3DHUDCompass(TransformGroup viewTG, View view) {
		this.viewTG = viewTG;
		this.view = view;

		compassTG = new TransformGroup();
		compassTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		compassTG.addChild(createNeedle());

		compassSwitch = new Switch(Switch.CHILD_NONE);
		compassSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		compassSwitch.addChild(compassTG);

		updater = new Behavior() {
			private final WakeupCondition everyFrame = new WakeupOnElapsedFrames(0);

			public void initialize() {
				wakeupOn(everyFrame);
			}

			public void processStimulus(Iterator<WakeupCriterion> criteria) {
				update();
				wakeupOn(everyFrame);
			}
		};
		updater.setSchedulingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
		updater.setEnable(false);

		BranchGroup compassBG = new BranchGroup();
		compassBG.addChild(compassSwitch);
		compassBG.addChild(updater);
		viewTG.addChild(compassBG);
	}

	public void setHUDCompassState(boolean hudCompassState) {
		if (hudCompassState)
			update();
		compassSwitch.setWhichChild(hudCompassState ? Switch.CHILD_ALL : Switch.CHILD_NONE);
		updater.setEnable(hudCompassState);
	}

	/**
	 * Places the compass in the lower left corner just behind the front clip plane and turns it
	 * against the heading of the view.
	 */
	private void update() {
		Transform3D viewT3D = new Transform3D();
		viewTG.getTransform(viewT3D);
		Vector3d forward = new Vector3d(0.0, 0.0, -1.0);
		viewT3D.transform(forward);
		double heading = Math.atan2(-forward.x, -forward.z);

		double distance = view.getFrontClipDistance() * 4.0;
		double halfWidth = distance * Math.tan(view.getFieldOfView() / 2.0);
		double halfHeight = halfWidth * 0.75;
		Canvas3D canvas = view.numCanvas3Ds() > 0 ? view.getCanvas3D(0) : null;
		if (canvas != null && canvas.getWidth() > 0)
			halfHeight = halfWidth * canvas.getHeight() / canvas.getWidth();
		double size = halfHeight * 0.12;

		Transform3D tilt = new Transform3D();
		tilt.rotX(TILT);
		Transform3D turn = new Transform3D();
		turn.rotY(-heading);
		tilt.mul(turn);
		tilt.setScale(size);
		tilt.setTranslation(new Vector3d(-halfWidth + 1.5 * size, -halfHeight + 1.5 * size, -distance));
		compassTG.setTransform(tilt);
	}

	/**
	 * A unit needle in the xz plane: red towards -z, white towards +z, drawn over the scene.
	 */
	private static Shape3D createNeedle() {
		Point3f west = new Point3f(-0.3f, 0.0f, 0.0f);
		Point3f east = new Point3f(0.3f, 0.0f, 0.0f);
		TriangleArray needle = new TriangleArray(6, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		needle.setCoordinates(0, new Point3f[] {west, east, new Point3f(0.0f, 0.0f, -1.0f),
				east, west, new Point3f(0.0f, 0.0f, 1.0f)});
		Color3f red = new Color3f(1.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		needle.setColors(0, new Color3f[] {red, red, red, white, white, white});

		Appearance appearance = new Appearance();
		appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
				PolygonAttributes.CULL_NONE, 0.0f));
		RenderingAttributes rendering = new RenderingAttributes();
		rendering.setDepthBufferEnable(false);
		rendering.setDepthBufferWriteEnable(false);
		appearance.setRenderingAttributes(rendering);
		// Transparent shapes are drawn after the opaque ones, so the needle stays in front.
		appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.0f));
		return new Shape3D(needle, appearance);
	}
}
