/*
 * Shows the animated lava surface alone in an applet window, viewed from straight above with
 * ambient light and keyboard navigation. An ElapsedTimeBehavior gets this applet as its listener.
 * Each tick increments a counter and hands it to lava.nextFrame, which regenerates the texture.
 */
package no.zenriro.hvrc.vreng.particlesystem.noise;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.applet.MainFrame;
import org.jogamp.java3d.utils.behaviors.keyboard.KeyNavigatorBehavior;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

public class LavaFieldEffect extends Applet implements IElapsedTimeListener {

    /** length of the side in meters */
	private static final float SIDE_LENGTH = 350.0f;
	
	/** number of subdivision in each direction */
	private static final int DIVISIONS = 8;
	
	private Lava lava;
	private int ticks = 0;

	
	public LavaFieldEffect(){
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
		// Rotating −90 degrees about X points the view straight down. The eye sits 350 units up at
		// x = 175 and z = −175, half the side length along x and −z.
		t3d.rotX(-Math.PI / 2.0);
		t3d.setTranslation(new Vector3f(SIDE_LENGTH / 2.0f, SIDE_LENGTH, -SIDE_LENGTH / 2.0f));
		tg.setTransform(t3d);
		BranchGroup scene = createSceneGraph(universe);
		universe.addBranchGraph(scene);
		// The clip range of 1 to 3000 leaves the 350-unit viewing height well inside.
		canvas.getView().setBackClipDistance(3000);
		canvas.getView().setFrontClipDistance(1);
	}
	
	/**
	 * Will be called by the behavior.
	 */
	@Override
	public void tick(){
		ticks += 1;
		// lava is assigned in createSceneGraph, which runs in the constructor before the scene
		// goes live, so it is set by the first tick.
		lava.nextFrame(ticks);
	}
	

    public BranchGroup createSceneGraph(SimpleUniverse universe) {

        // Create the root of the branch graph
        BranchGroup objRoot = new BranchGroup();

        // Eight divisions give a coarse 9 × 9 vertex grid. Since every height is zero, all visible
        // detail comes from the texture.
        lava = new Lava(SIDE_LENGTH, DIVISIONS);
        
        objRoot.addChild(lava);
        
        BoundingSphere bounds = new BoundingSphere();
		bounds.setRadius(10000);
		
		AmbientLight ambient = new AmbientLight();
        ambient.setColor(new Color3f(1.0f, 1.0f, 1.0f));
        ambient.setInfluencingBounds(bounds);
        objRoot.addChild(ambient);
        
        // add behavior
        ElapsedTimeBehavior timeBehavior = new ElapsedTimeBehavior(this, 67);
        // This behavior is added unconditionally, so the texture animates from startup.
        timeBehavior.setSchedulingBounds(bounds);
        objRoot.addChild(timeBehavior);

		// keyboard based motion 	
		// add keyboard motion
        TransformGroup tg = 
        	universe.getViewingPlatform().getViewPlatformTransform();
        KeyNavigatorBehavior keys = new KeyNavigatorBehavior(tg);
        keys.setSchedulingBounds(bounds);
        objRoot.addChild(keys);

		// Capabilities must be set before this call, because compilation may drop any access not
		// allowed. The lava texture update depends on that.
		objRoot.compile();

        return objRoot;
    }

	/**
	 * Main method for testing the 3D world from the command line
	 */
	public static void main(String[] args) {
		// Opens a 600 × 600 window. Unlike FractalWorld4, main sets no noise seed here.
		new MainFrame(new LavaFieldEffect(), 600, 600);
	}

}
