package no.zenriro.hvrc.vred.tools.dragpoints;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;

/**
 * Displays a collection of translating 3D handles which are editable. Note that
 * size of widgets may vary by distance from {@link #viewNode}.
 * 
 * 
 */
public class DragPointsWidget extends Widget3D {
	/**
	 * Target handle size in pixels. It is multiplied by the world size of one pixel at the
	 * handle's distance, so handles keep about the same size on screen until the cap in setScale
	 * is reached.
	 */
	private static final int WIDGET_PIXEL_SIZE = 15;
	
    private static final Color3f blue = new Color3f(0,0,1);
    private static final Color3f lightBlue = new Color3f(0.5f,0.5f,1);
    
    private View view;
	Node viewNode;
    
    List<ScaledSphere> spheres = new ArrayList<>();
    private BranchGroup bg = SGUtils.createBranchGroup();

    
    /**
     * @param view used for size of handles.
     * @param viewNode is used to calculate distance from handle to view.
     */
    public DragPointsWidget(View view, Node viewNode) {
        this.view = view;
        this.viewNode = viewNode;
        init(bg);
    }
    
    
    /**
     * Will recreate its handles if points size mismatch.
     * 
     * @param points Removes spheres, keeps points.
     */
    public void set(List<Vec3> points) {
    	// Handles are rebuilt only when the point count changes. Otherwise they are reused and
    	// only moved and rescaled. Sphere i always belongs to point i.
    	if (spheres.size() != points.size()) {
    		spheres.clear();
    		bg.removeAllChildren();
    		// i.next() only advances the iterator, giving one sphere per point.
    		for (Iterator<Vec3> i = points.iterator(); i.hasNext(); i.next()) {
        		ScaledSphere sphere = new ScaledSphere();
        		bg.addChild(sphere);
        		spheres.add(sphere);
    		}
    	}
    	
    	// The scale depends on the view position, so set() must be called again whenever the view
    	// moves.
    	Mat4 viewWorld = SGUtils.getWorldTransform(viewNode);
    	
        for (int i = 0; i < points.size(); i++) {
        	ScaledSphere sphere = spheres.get(i);
        	
            Mat4 pointToTrans = new Mat4().setTranslation_(points.get(i));
            sphere.setTransform(pointToTrans);
            
            // If one pixel spans 0.01 world units at this distance, the radius becomes 15 * 0.01 =
            // 0.15.
            float dist = Mat4.distance(pointToTrans, viewWorld);
	        sphere.setScale(WIDGET_PIXEL_SIZE * SGUtils.getPixelWorldSize(view, dist));
        }
    }
    
    /**
     * Useful for search for parents of returned shape from pick method, where
     * parent may be a part of this widget.
     * 
     * @param node
     * @return index of {@code node} in the internal collection, or -1 if {@code node} is not a part of it. 
     */
    public int indexOf(Node node) {
    	int idx = -1;
        // A pick usually returns a shape inside the Sphere, so this walks up the parents until it
        // reaches a ScaledSphere. A null node gives -1.
        for (; node != null; node = node.getParent()) {
            idx = spheres.indexOf(node);
            if (idx != -1) {
                break;
            }
    	}
    	return idx;
    }
    
    /**
     * @param idx The sphere which is to be highlighted. All others are unhighlighted.
     */
    public void highlight(int idx) {
    	for (int i = 0; i < spheres.size(); i++) {
    		boolean showHighlight = i == idx;
    		ScaledSphere sphere = spheres.get(i);
    		sphere.setHighlighted(showHighlight);
    	}
    }
    
    
    /**
     * A sphere handle with a changeable scale and highlight color.
     */
    static class ScaledSphere extends Widget3D {
        TransformGroup scaleTG;
        ColoringAttributes colorAttr;
        
        ScaledSphere() {
	        scaleTG = new TransformGroup();
	        colorAttr = new ColoringAttributes(new Color3f(0, 0, 1), ColoringAttributes.SHADE_FLAT);
	        // Without this capability bit, the color cannot be changed once the sphere is live.
	        colorAttr.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
	        
	        Appearance appear = new Appearance();
	        appear.setColoringAttributes(colorAttr);

	        // Required so the scale can be rewritten after the handle is live.
	        scaleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	        
	        scaleTG.addChild(new Sphere(1, appear));
	        
	        init(scaleTG);
        }

        void setHighlighted(boolean enable) {
        	colorAttr.setColor(enable ? lightBlue : blue);
        }
        
        void setScale(double scale) {
            // The radius is capped at 1 world unit, so handles far away stop growing.
            Mat4 scaleTrans = new Mat4().setScale_(Math.min(1, scale));
            scaleTG.setTransform(scaleTrans);
        }
    }

}
