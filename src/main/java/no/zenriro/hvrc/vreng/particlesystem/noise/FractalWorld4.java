/*
 * Builds and shows a 3D scene inside an applet canvas: a fractal terrain, a water surface, three
 * lights, a sky-blue background and keyboard navigation. The constructor runs initialize, which
 * sets the viewer pose and then calls createSceneGraph. createSceneGraph stores the terrain and
 * the water in fields. When animateWater is true, an ElapsedTimeBehavior receives this applet as
 * its listener, and tick then advances a shared counter and passes it to water.nextFrame.
 */
package no.zenriro.hvrc.vreng.particlesystem.noise;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.applet.MainFrame;
import org.jogamp.java3d.utils.behaviors.keyboard.KeyNavigatorBehavior;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

public class FractalWorld4 extends Applet implements IElapsedTimeListener {

    /** length of the side in meters */
	private static final float SIDE_LENGTH = 700.0f;
	
	/** number of subdivision in each direction */
	private static final int DIVISIONS = 350; // to give 350 x 350 squares
	
	private RidgedFractalTerrain terrain;
	
	private Water water;
	private int ticks = 0;
	private boolean animateWater = false;
	
	/**
	 * The flag must be stored before initialize runs, because createSceneGraph reads it to choose
	 * the water mesh and to decide whether to add the time behavior.
	 */
	public FractalWorld4(boolean animateWater){
		this.animateWater = animateWater;
		initialize();
	}
	
	private void initialize(){
		this.setLayout(new BorderLayout());
		GraphicsConfiguration config = 
			SimpleUniverse.getPreferredConfiguration();
		Canvas3D canvas = new Canvas3D(config);
		this.add("Center", canvas);
		SimpleUniverse universe = new SimpleUniverse(canvas);
		TransformGroup tg = 
			universe.getViewingPlatform().getViewPlatformTransform();
		Transform3D t3d = new Transform3D();
		// The view starts turned 45 degrees about the vertical axis and raised 100 units. The key
		// navigator added later drives this same transform, so movement starts from this pose.
		t3d.rotY(-45.0 * Math.PI / 180.0);
		t3d.setTranslation(new Vector3f(0, 100, 0));
		tg.setTransform(t3d);
		BranchGroup scene = createSceneGraph(universe);
		universe.addBranchGraph(scene);
		// Geometry nearer than 1 or farther than 3000 from the eye is clipped, and the 700-unit
		// square fits well inside that range.
		canvas.getView().setBackClipDistance(3000);
		canvas.getView().setFrontClipDistance(1);
	}
	
	/**
	 * Will be called by the behavior.
	 */
	@Override
	public void tick(){
		ticks += 1;
		// water is assigned in createSceneGraph before the time behavior is added, so it exists
		// whenever that behavior drives tick.
		water.nextFrame(ticks);
	}
	

    public BranchGroup createSceneGraph(SimpleUniverse universe) {

        // Create the root of the branch graph
        BranchGroup objRoot = new BranchGroup();

        terrain = new RidgedFractalTerrain(SIDE_LENGTH, DIVISIONS);
        
        objRoot.addChild(terrain);
        
        // A sphere of radius 10000 at the origin serves as influence, application and scheduling
        // bounds. Lights reach only objects within it, and the behaviors run only while the
        // viewer's activation region overlaps it.
        BoundingSphere bounds = new BoundingSphere();
		bounds.setRadius(10000);
		
		AmbientLight ambient = new AmbientLight();
        ambient.setColor(new Color3f(1.0f, 1.0f, 1.0f));
        ambient.setInfluencingBounds(bounds);
        objRoot.addChild(ambient);
        
		// create sunlight
		DirectionalLight sunlight = new DirectionalLight();
		sunlight.setDirection(0.0f, -1.0f, 1.0f);
		sunlight.setColor(new Color3f(0.5f, 0.5f, 0.5f));
		sunlight.setInfluencingBounds(bounds);
		objRoot.addChild(sunlight);
		
		DirectionalLight fill = new DirectionalLight();
		fill.setDirection(0.4f, -0.6f, -1.0f);
		fill.setColor(new Color3f(1.0f, 1.0f, 1.0f));
		fill.setInfluencingBounds(bounds);
		objRoot.addChild(fill);

		int waterDivisions;
		if (animateWater) {
			// The animated water uses a coarser grid: round(350 × 0.33) gives 116 divisions,
			// against (int)(350 × 1.5) = 525 in the static branch.
			waterDivisions = Math.round(DIVISIONS * 0.33f);
			water = new Water(SIDE_LENGTH, waterDivisions, 
					1.5f, 0.15f, 30f, 0.31f, 0.4f, 0.33f);

			// add behavior
	        ElapsedTimeBehavior timeBehavior = new ElapsedTimeBehavior(this,100);
	        // The time behavior is added only in this branch, so with static water nothing drives
	        // tick.
	        timeBehavior.setSchedulingBounds(bounds);
	        objRoot.addChild(timeBehavior);

		} else {
			waterDivisions = (int)(DIVISIONS * 1.5f);
			water = new Water(SIDE_LENGTH, waterDivisions, 
					0.5f, 0.15f, 30f, 0.31f, 0.4f, 0.33f);

		}
        objRoot.addChild(water);

        Background background = new Background();
		background.setApplicationBounds(bounds);
		// color for bright blue sky
		background.setColor(0.53f, 0.81f, 0.92f);
		objRoot.addChild(background);

		// keyboard based motion 	
		// add keyboard motion
        TransformGroup tg = universe.getViewingPlatform().getViewPlatformTransform();
        KeyNavigatorBehavior keys = new KeyNavigatorBehavior(tg);
        keys.setSchedulingBounds(bounds);
        objRoot.addChild(keys);

		// Compiling lets Java 3D optimise the branch. It must come after every child is added, and
		// only capabilities set before it stay available.
		objRoot.compile();

        return objRoot;
    }

	/**
	 * Main method for testing the 3D world from the command line
	 */
	public static void main(String[] args) {
		// Sets a fixed seed on ImprovedNoise before the applet is constructed, since construction
		// builds the whole scene. main passes false, so the water stays static and no time
		// behavior is added.
		long seed = 1098059964617L;
		ImprovedNoise.reinitialize(seed);
		System.out.println("Seed: " + seed);

		new MainFrame(new FractalWorld4(false), 800, 400);
		
	}

}
