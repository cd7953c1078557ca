package no.zenriro.hvrc.vred.tools.patheditor;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.SlowPicker;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;

/** 
 * Screen space scaled spheres.
 * <p>
 * A sphere can be highlighted by invoking {@link #highlight(int)}.
 */
public class MovePathEditorWidget extends Widget3D {
	
	/**
	 * The size of the sphere in pixels.
	 */
	private static final int WIDGET_PIXEL_SIZE = 15;
	
	private static final Color3f blue = new Color3f(0f, 0f, 1f);
	private static final Color3f lightBlue = new Color3f(0.5f, 0.5f, 1f);
	private View view;
	Node viewNode;
	
	private final Appearance appTemplate = createAppearanceTemplate();
	
	BranchGroup bg = SGUtils.createBranchGroup();
	
    private final SlowPicker spherePicker;
    
	public MovePathEditorWidget(TrainingViewer viewer) {
		this.view = viewer.getView();
		this.viewNode = viewer.getLegacyViewTG();
		init(bg);
		
		spherePicker = new SlowPicker(viewer, bg);
	}
	
	private Appearance createAppearanceTemplate() {
		RenderingAttributes ra = new RenderingAttributes();
		// Spheres are drawn without depth testing, so they stay visible through scene geometry.
		ra.setDepthBufferEnable(false);
		
		TransparencyAttributes transpAttr = new TransparencyAttributes(2, 0);
		
		Appearance appearance = new Appearance();
		appearance.setRenderingAttributes(ra);
		appearance.setTransparencyAttributes(transpAttr);
		
		return appearance;
	}

	/**
	 * Renders the positions at a constant size on screen.
	 * 
	 * @param positions list of "nub" positions, the ones you move around with your mouse in the VR
	 */
	public void set(List<Vec3> positions) {
		// Add ScaledSpheres if necessary
		if (bg.numChildren() != positions.size()) {
			// Spheres are only rebuilt when the count changes; otherwise the existing ones are
			// repositioned, keeping their colors.
			bg.removeAllChildren();
			System.out.println("patth.size "+positions.size());
			for (Vec3 p : positions)
				bg.addChild(new ScaledSphere());
		}

        Mat4 viewWorld = SGUtils.getWorldTransform(viewNode);
		// Position and scale the nubs
        for (int i=0; i<bg.numChildren(); i++) {
			ScaledSphere nub = (ScaledSphere) bg.getChild(i);
			nub.setTransform(new Mat4().translate(positions.get(i)));

			// Set scale to screen size
            float di = Mat4.distance(nub.getTransform(), viewWorld);
            // For example, if one pixel spans 0.01 world units at that distance, the radius is
            // 0.15.
            float r = WIDGET_PIXEL_SIZE * SGUtils.getPixelWorldSize(view, di);
            nub.setScale(r);
		}
	}

	/**
	 * @return the pick against the widget spheres
	 */
    public Pick pickWidget(int mouseX, int mouseY) {    	
    		return spherePicker.pickNode(mouseX, mouseY);
    }

	/**
	 * @return the index of the ScaledSphere having the picked node or <code>-1</code> if not found
	 */
	public int indexOf(Node pickedNode) {
    	List<ScaledSphere> spheres = getScaledSpheres();
    	
    	int result = -1;
    	Node n = pickedNode;
    	// Walks up from the picked leaf to the ScaledSphere child. It returns -1 for null or for
    	// nodes outside this widget.
    	while (n != null) {
    		result = spheres.indexOf(n);
    		if (result != -1) {
    			break;
    		} else
    			n = n.getParent();
    	}
    	
    	return result;
	}
	
	/**
	 * The sphere having the specified index will get the color of the
	 * other spheres set to default. Set<code>selectedKnot</code> to -1 in order to turn 
	 * off the highlighting.
	 */
	public void highlight(int selectedKnot) {
		List<ScaledSphere> spheres = getScaledSpheres();
		// An index of -1 matches no sphere, so all spheres turn blue.
		for (int i=0; i<spheres.size(); i++)
			spheres.get(i).setHighlighted(i == selectedKnot);
	}
	
	/**
	 * Creates a list with all ScaledSphere nodes.
	 */
	private List<ScaledSphere> getScaledSpheres() {
		List<ScaledSphere> tempList = new ArrayList<ScaledSphere>();
    	for (int i=0; i<bg.numChildren(); i++)
    		tempList.add((ScaledSphere)bg.getChild(i));
    	return tempList;
	}
	
    /** 
     * Scaled sphere.
     */
    class ScaledSphere extends Widget3D {

        TransformGroup scaleTG;
        ColoringAttributes colorAttr;

        ScaledSphere() {
            scaleTG = SGUtils.createTransformGroup();
            colorAttr = new ColoringAttributes(new Color3f(0, 0, 1), ColoringAttributes.SHADE_FLAT);
            // This capability is required to change the color after the sphere is live.
            colorAttr.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
            
            // Clone
            Appearance appearance = (Appearance) appTemplate.cloneNodeComponent(false);
            appearance.setColoringAttributes(colorAttr);
            
            // This is a unit sphere, so the scale equals its world radius.
            Sphere sphere = new Sphere(1, appearance);
            scaleTG.addChild(sphere);
            
            init(scaleTG);
        }
        
        /**
         * Turns on a default highlight if <code>true</code> or turns off any other 
         * color setting if <code>false</code>.
         */
        void setHighlighted(boolean h) {
            colorAttr.setColor(h ? lightBlue : blue);
        }

        /**
         * Set screen scale, capped at 1. 
         */
        void setScale(double s) {
            // The radius is capped at 1 world unit, so distant spheres shrink on screen below
            // WIDGET_PIXEL_SIZE.
            s = Math.min(1f, s);
            scaleTG.setTransform(new Mat4().setScale_(s));
        }
    }
}
