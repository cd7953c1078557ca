/*
 * Opens a Swing window with a Java3D view of one branch group, shown over a grid with indoor
 * lights and a background, and orbited by an examine behavior. The constructor builds the universe
 * once. set may be called again to replace the shown content and refit the camera and clip planes
 * to the new bounding box.
 */
package no.zenriro.hvrc.utils.j3d;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.ColorCube;
import org.jogamp.java3d.utils.universe.SimpleUniverse;

public class ObjectViewer {

    /**
     * Show a color cube.
     *
     * @param args
     */
    public static void main(String[] args) {
        view(SGUtils.wrapInBrancGroup(new ColorCube()));
    }

    public static ObjectViewer view(BranchGroup bg) {
	try {
	    ObjectViewer objectMain = new ObjectViewer();
	    objectMain.set(bg);
	    objectMain.showInJFrame();
	    return objectMain;
	} catch (Exception ex) {
	    // Any setup failure is printed and null is returned, so callers must check the result.
	    ex.printStackTrace();
	}
        return null;
    }

    public Canvas3D canvas3D;
    public SimpleUniverse simpleUniverse;
    // default view - should be a class somewhere
    public final TransformGroup viewTG;
    public final ExamineBehavior examine;
    public final BranchGroup contentBG;

    public ObjectViewer() {
        canvas3D = createCanvas();
        simpleUniverse = new SimpleUniverse(canvas3D);
        // Transform group 0 of the viewing platform holds the camera pose; the examine behavior
        // moves it.
        viewTG = simpleUniverse.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
        examine = new ExamineBehavior(canvas3D, viewTG);
        contentBG = SGUtils.createBranchGroup();
        
        simpleUniverse.addBranchGraph(Grid.createVisibleGridNoText(10,10,1f));
        simpleUniverse.addBranchGraph(SGUtils.createIndoorLights());
        simpleUniverse.addBranchGraph(contentBG);
        simpleUniverse.addBranchGraph(SGUtils.wrapInBrancGroup(SGUtils.createBackground(0.8f, 0.8f, 1f)));
        simpleUniverse.addBranchGraph(SGUtils.wrapInBrancGroup(examine));
}

    public void set(BranchGroup bg) {
        BBox bbox = new BBox(BoundingBoxHelper.getBoundingBox(bg));
        // Camera distance is the bounding-box diagonal plus 0.1; a diagonal of 2 gives 2.1. The
        // view is centered on the box, tilted, then pushed back by that distance along its own z
        // axis.
        examine.distance = bbox.getSize().length() + 0.1f;
	viewTG.setTransform(new Mat4().translate(bbox.getCenter()).rotateEuler(-0.7f, -0.2f, 0).translate(0.0,0.0,examine.distance));
        // The back clip is three times the distance and the front clip is a ten-thousandth of
        // that, so a distance of 2.1 gives 6.3 and 0.00063.
        simpleUniverse.getCanvas().getView().setBackClipDistance(examine.distance * 3.0);
        simpleUniverse.getCanvas().getView().setFrontClipDistance(examine.distance * 3.0 / 10000.0);
        contentBG.removeAllChildren();
        contentBG.addChild(bg);
    }
    
    public void showInJFrame() {
        JFrame frame = new JFrame();
        // Closing the window exits the whole JVM.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.add(canvas3D, BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);
    }
    
    /**
     * Create an 800x600 canvas3D.
     */
    public static Canvas3D createCanvas() {
        Canvas3D canvas3D = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
        canvas3D.setSize(800, 600);
        return canvas3D;
    }
}
