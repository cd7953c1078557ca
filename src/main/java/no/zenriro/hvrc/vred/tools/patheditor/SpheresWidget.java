/*
 * Draws one sphere per corner of a drag path and lets callers pick, exclude and highlight them by
 * index. The spheres are children of spheresBG, which is wrapped in bg and handed to the widget
 * base, and the picker searches spheresBG only. set must run whenever the path changes so that
 * child i stays the sphere for corner i. The index-based methods rely on that order.
 */
package no.zenriro.hvrc.vred.tools.patheditor;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.SlowPicker;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Color3f;

public class SpheresWidget extends Widget3D {
	View view;
	Node viewNode;
	
	private final SlowPicker spherePicker;
	
	public static final int SPHERE_PIXEL_RADIUS = 15;
	
	public static final Color3f blue = new Color3f(0f, 0f, 1f);
	public static final Color3f lightBlue = new Color3f(0.5f, 0.5f, 1f);
	
	public static final Appearance appTemplate = createAppearanceTemplate();
	
	/**
	 * Builds a shared appearance with depth testing off, so spheres draw whatever lies in front of
	 * them. Blended transparency is set at 0.0, which Java 3D treats as fully opaque.
	 */
	private static Appearance createAppearanceTemplate() {
		RenderingAttributes ra = new RenderingAttributes(); 
		ra.setDepthBufferEnable(false);
		TransparencyAttributes ta = 
			new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.0f);
		Appearance appTemplate = new Appearance();
		appTemplate.setRenderingAttributes(ra);
		appTemplate.setTransparencyAttributes(ta);
		PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, 0,0); 
		appTemplate.setPolygonAttributes(pa);
		return appTemplate;
	}

	BranchGroup spheresBG = SGUtils.createBranchGroup();
	BranchGroup bg = SGUtils.wrapInBrancGroup(spheresBG);
	
	public SpheresWidget(TrainingViewer tv) {
		view = tv.getView();
		viewNode = tv.getLegacyViewTG();
		// The widget is initialised with the wrapper group first, then the picker is bound to the
		// inner group holding only the spheres.
		init(bg);
		spherePicker = new SlowPicker(tv, spheresBG);
	}
	
	public void set(DragPathEditor.Path path) {
		// Trims from the end, then grows, so the first min(old, new) spheres are reused and only
		// their transforms are updated.
		while (spheresBG.numChildren() > path.corners.size()) {
			((BranchGroup)spheresBG.getChild(spheresBG.numChildren() - 1)).detach();
		}
		while (spheresBG.numChildren() < path.corners.size()) {
			spheresBG.addChild(new ScaledSphere());
		}
		// The view node's world transform is read once and shared by every sphere's update in the
		// loop.
		Mat4 lc2v = SGUtils.getWorldTransform(viewNode);
		for (int i = 0; i < spheresBG.numChildren(); i++) {
			ScaledSphere sphere = (ScaledSphere)spheresBG.getChild(i);
			sphere.translateAndScale(path.corners.get(i).getPosition(), lc2v, view);
		}
	}
	
	public Pick pickSphere(int x, int y) {
		return spherePicker.pickNode(x, y);
	}

	public Pick pickSphereExcept(int x, int y, int idx) {
		// When spheres exist, idx must be a valid index or the list lookup throws.
		@SuppressWarnings("rawtypes") List spheres = getScaledSpheres();
		if (spheres.isEmpty())
			return spherePicker.pickNode(x, y);
		else {
			@SuppressWarnings("rawtypes") Node sphere = (Node)spheres.get(idx);
			// Excludes the chosen sphere and every node beneath it, so a pick can land on another
			// sphere lying under the one being dragged.
			@SuppressWarnings("unchecked") Node[] except = SGUtils.getNodesByType(sphere, Node.class);
			return spherePicker.pickNodeExcept(x, y, except);
		}
	}
	
	public int indexOfSphere(Node n) {
		@SuppressWarnings("rawtypes")
		List spheres = getScaledSpheres();
		int idx = -1;
		// Climbs from a picked leaf through its parents until it meets a sphere. A leaf inside
		// sphere 2 returns 2, and a null or unrelated node returns -1.
		while (n != null) {
			idx = spheres.indexOf(n);
			if (idx != -1) break;
			n = n.getParent();
		}
		return idx;
	}

	public void highlightSphere(int idx) {
		@SuppressWarnings("rawtypes")
		List l = getScaledSpheres();
		// Only the matching index is highlighted, so passing -1 clears every highlight.
		for (int i = 0; i < l.size(); i++) {
			ScaledSphere tubb = (ScaledSphere)l.get(i);
			tubb.setHighlighted(i == idx);
		}
	}
	
    private List<ScaledSphere> getScaledSpheres() {
    	// Builds a fresh snapshot of the children on each call, and each child is cast to
    	// ScaledSphere.
    	List<ScaledSphere> tubes = new ArrayList<ScaledSphere>();
    	for (int i = 0; i < spheresBG.numChildren(); i++) {
    		tubes.add((ScaledSphere)spheresBG.getChild(i));
    	}
    	return tubes;
    }

}
