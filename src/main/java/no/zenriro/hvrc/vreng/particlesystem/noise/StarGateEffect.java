/*
 * Shows an animated Water surface in an applet window. The constructor creates a canvas and
 * universe and places the camera above the surface looking down. It then attaches a scene that
 * holds the water, three lights, a keyboard navigator and an ElapsedTimeBehavior. That behavior is
 * built with this listener and 50, and it drives tick, which counts frames and passes the count to
 * water.nextFrame.
 */
package no.zenriro.hvrc.vreng.particlesystem.noise;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.SpotLight;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.applet.MainFrame;
import org.jogamp.java3d.utils.behaviors.keyboard.KeyNavigatorBehavior;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A StarGate event horizon effect-type animation
 * 
 */
public class StarGateEffect extends Applet implements IElapsedTimeListener {
	private static final float SIDE_LENGTH = 350.f;
	private static final int DIVISIONS = 100;
	private static final float WAVE_SIZE = 2.f;

	private Water water;
	private int ticks = 0;

	public StarGateEffect() {
		initialize();
	}

	private void initialize() {
		setLayout(new BorderLayout());

		GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
		Canvas3D canvas3D = new Canvas3D(config);
		add("Center", canvas3D);

		SimpleUniverse simpleU = new SimpleUniverse(canvas3D);

		TransformGroup viewTG = simpleU.getViewingPlatform().getViewPlatformTransform();
		Transform3D transform3D = new Transform3D();
		// Rotating -90 degrees about X turns the view's default -Z gaze straight down the -Y axis.
		transform3D.rotX(-Math.PI / 2.0d);
		// Places the eye 350 units up, over the point (175, -175). That point is the centre of a
		// grid that runs 0..350 in x and 0..-350 in z.
		transform3D.setTranslation(new Vector3f(0.5f * SIDE_LENGTH, SIDE_LENGTH, -0.5f * SIDE_LENGTH));
		viewTG.setTransform(transform3D);

		BranchGroup scene = createSceneGraph(simpleU);
		simpleU.addBranchGraph(scene);

		// Both clip distances are set on the view. Geometry up to 3000 units away stays visible,
		// and geometry closer than 1 unit is dropped.
		canvas3D.getView().setBackClipDistance(3000.0);
		canvas3D.getView().setFrontClipDistance(1.0);
	}

	/* interface methods */
	public void tick() {
		ticks++;
		// water is assigned in createSceneGraph, which the constructor runs before the
		// elapsed-time behavior is live.
		water.nextFrame(ticks);
	}

	public BranchGroup createSceneGraph(SimpleUniverse u) {
		BranchGroup objRoot = new BranchGroup();

		water = new Water(SIDE_LENGTH, DIVISIONS, WAVE_SIZE);
		objRoot.addChild(water);

		BoundingSphere bounds = new BoundingSphere();
		// Lights and behaviors only act inside their bounds. The 10000 radius makes these reach
		// the whole scene.
		bounds.setRadius(10000.0);

		// add ambient light
		AmbientLight ambientLight = new AmbientLight();
		ambientLight.setColor(new Color3f(1.0f, 1.0f, 1.0f));
		ambientLight.setInfluencingBounds(bounds);
		objRoot.addChild(ambientLight);

		SpotLight spotlight = new SpotLight();
		spotlight.setDirection(0.f, -1.f, 0.f);
		// The spotlight hangs four side lengths above the grid centre, points down and spreads
		// over a 45-degree half-angle.
		spotlight.setPosition(0.5f * SIDE_LENGTH, 4.f * SIDE_LENGTH, -0.5f * SIDE_LENGTH);
		spotlight.setSpreadAngle((float) Math.PI / 4.0f);
		spotlight.setConcentration(70.f);
		spotlight.setInfluencingBounds(bounds);
		objRoot.addChild(spotlight);

		// add directional light
		DirectionalLight directLight = new DirectionalLight();
		directLight.setDirection(0.f, -1.f, 0.f);
		directLight.setColor(new Color3f(0.4f, 0.4f, 0.4f));
		directLight.setInfluencingBounds(bounds);
		objRoot.addChild(directLight);

		ElapsedTimeBehavior elapsedBeh = new ElapsedTimeBehavior(this, 50);
		elapsedBeh.setSchedulingBounds(bounds);
		objRoot.addChild(elapsedBeh);

		TransformGroup viewTG = u.getViewingPlatform().getViewPlatformTransform();
		// The keyboard navigator drives the same view transform that initialize positioned, so the
		// keys move the camera from that start pose.
		KeyNavigatorBehavior keyNavBeh = new KeyNavigatorBehavior(viewTG);
		keyNavBeh.setSchedulingBounds(bounds);
		objRoot.addChild(keyNavBeh);

		// compile is called only after every child has been added.
		objRoot.compile();

		return objRoot;
	}

	public static void main(String[] args) {
		new MainFrame(new StarGateEffect(), 300, 300);
	}
}
