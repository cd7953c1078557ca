/*
 * Wraps a loaded scene and clips all its Shape3D nodes against a convex volume. The constructor
 * gathers every Shape3D under the root once, turns off culling on each and wraps it in a
 * CutAwayShape; each cut then passes the volume, the root's world transform and the two flags to
 * every shape. The static debug group is shared by all instances: main adds it to the viewer, and
 * Contour adds coloured line strips to it. main builds a standalone viewer for a model file, with
 * a slider that cuts again with a horizontal plane.
 */
package no.zenriro.hvrc.vreng.cutaway;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.navigation.tools.examine.j3d.ExamineBehavior;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.tools.ConvexVolume;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

public class CutAwayModel {
	public static BranchGroup debugBG = SGUtils.createBranchGroup();
	
	private BranchGroup modelRoot;
	
	/**
	 * Filled once in the constructor, so shapes added under the root later are not clipped.
	 */
	private final List<CutAwayShape> shapes = new ArrayList<CutAwayShape>();
	
	public CutAwayModel(BranchGroup modelRoot) {
		this.modelRoot = modelRoot;
		createShapes(modelRoot);		
	}
	
	private void createShapes(BranchGroup modelRoot) {
		for (Shape3D shape3D : SGUtils.getNodesByType(modelRoot, Shape3D.class)) {
			// Culling is set to none on the Shape3D before it is wrapped.
			CutAwayShape.setCullNone(shape3D);
			shapes.add(new CutAwayShape(shape3D));
		}
	}
	
	public void cut(ConvexVolume cv, boolean fixEdges, boolean keepInside) {
		for (CutAwayShape shape: shapes) {
			// The root's world transform is fetched again for every shape on every call, and it is
			// the same value for all shapes.
			shape.clip(cv, SGUtils.getWorldTransform(modelRoot), fixEdges, keepInside);
		}
	}
	
	public static void main(String[] args) {
    	try {
    		Scene scene = SGUtils.loadFile("C:\\TEMP\\sign_hazard_general.wrl");
    		TransformGroup tg = SGUtils.createTransformGroup(new Mat4(), new Node[]{scene.getSceneGroup()});
    		
        	BranchGroup rootBG = SGUtils.wrapInBrancGroup(new Node[]{tg});
        	
    		// The model is built on the scene group after it has been put under the
    		// TransformGroup, so its world transform includes that transform.
    		final CutAwayModel cutAway = new CutAwayModel(scene.getSceneGroup());
    		ConvexVolume volume = new ConvexVolume();
    		// One plane at y = 0.2 with an upward normal, cut with fixEdges on and keepInside off.
    		volume.planes.add(new Plane(new Vec3(0,0.2f, 0),new Vec3(0,1,0)));
    		cutAway.cut(volume, true, false);
    		
    		Behavior cutAnimation = new Behavior() {
    			long start=System.currentTimeMillis();
    			@Override
    			public void initialize() {
    				setSchedulingBounds(SGUtils.infiniteSphere);
    				wakeupOn(new WakeupOnElapsedFrames(0));
    			}
    			@Override
    			public void processStimulus(Iterator<WakeupCriterion> criteria) {
    				// y swings between 0 and 1.8, since sin ranges from -1 to 1, with a period of
    				// about 6.28 seconds.
    				float y = 0.9f+(float)(Math.sin((System.currentTimeMillis()-start)/1000f))*0.9f;
    				// The volume is built but not applied to the model
    				ConvexVolume volume = new ConvexVolume();
    				volume.planes.add(new Plane(new Vec3(), new Vec3(0,0,1)));
    				volume.planes.add(new Plane(new Vec3(), new Vec3(1,0,0)));
    				volume.planes.add(new Plane(new Vec3(0, y, 0), new Vec3(0,1,0)));
    				// Asks to be woken again on the next frame, so it runs every frame.
    				wakeupOn(new WakeupOnElapsedFrames(0));
    			}
    		};
    		
    		
    		Canvas3D canvas3D = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
        	canvas3D.setSize(640,480);
    		SimpleUniverse simpleUniverse = new SimpleUniverse(canvas3D);
    		// A front clip distance of 0.01 lets the camera come close to the model without it
    		// disappearing.
    		simpleUniverse.getCanvas().getView().setFrontClipDistance(0.01);
    		
    		// Move camera a little back
    		TransformGroup camTG = simpleUniverse.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
    		// Places the camera 7 units along +z.
    		camTG.setTransform(new Mat4().translate(0f,0f,7f));
    		
    		// Mouse camera control
    		ExamineBehavior eb = new ExamineBehavior(canvas3D, camTG);
    		eb.setCenterPoint(new Point3d(0,1,0));
    		eb.setEnable(true);
    		
    		// Background
    		Background bg = new Background(new Color3f(0.5f,0.6f,0.8f));
    		bg.setApplicationBounds(SGUtils.infiniteSphere);
    		
    		
    		simpleUniverse.addBranchGraph(SGUtils.wrapInBrancGroup(new Node[]{cutAnimation}));
    		simpleUniverse.addBranchGraph(SGUtils.wrapInBrancGroup(new Node[]{eb}));
    		simpleUniverse.addBranchGraph(SGUtils.wrapInBrancGroup(new Node[]{rootBG}));
    		simpleUniverse.addBranchGraph(SGUtils.wrapInBrancGroup(new Node[]{bg}));
    		simpleUniverse.addBranchGraph(SGUtils.createIndoorLights());
    		// debugBG is live once added here, so geometry added to it later appears in this view.
    		simpleUniverse.addBranchGraph(debugBG);
    		
    		
    		
    		final JSlider slider = new JSlider(SwingConstants.VERTICAL);
    		
    		slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					// JSlider's default range is 0 to 100, so a value of 50 gives y = 1.6 and the
					// full range spans 0 to 3.2.
					float y = 3.2f*slider.getValue()/slider.getMaximum();
					ConvexVolume volume = new ConvexVolume();
					volume.planes.add(new Plane(new Vec3(0, y, 0), new Vec3(0,1,0)));
					System.out.println("y: "+y);
					// Each slider change cuts again on the Swing event thread.
					cutAway.cut(volume, true, false);
				}});
    		
    		JFrame frame = new JFrame();
    		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    		frame.setLayout(new BorderLayout());
    		frame.add(BorderLayout.CENTER, canvas3D);
    		frame.add(BorderLayout.EAST, slider);
    		frame.pack();
    		frame.setVisible(true);
    	} catch (Exception exn) {
    		exn.printStackTrace();
    		System.exit(0);
    	}
    }
}
