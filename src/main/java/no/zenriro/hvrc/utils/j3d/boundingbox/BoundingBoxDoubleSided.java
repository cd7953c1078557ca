/*
 * Shows a bounding box as two overlaid wireframes built from an AlwaysVisibleAppearance pair. The
 * front copy draws normally and translucent; the back copy draws where other geometry hides the
 * box, so the box stays visible through it. Color changes and box updates are always applied to
 * both copies together.
 */
package no.zenriro.hvrc.utils.j3d.boundingbox;

import no.zenriro.hvrc.utils.j3d.appearance.AlwaysVisibleAppearance;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.vecmath.Color3f;

public class BoundingBoxDoubleSided extends BranchGroup {

	private final BoundingBoxWireFrame bboxVisFront;
	private final BoundingBoxWireFrame bboxVisBack;

	public BoundingBoxDoubleSided(final BoundingBox bb, final Color3f c) {
		AlwaysVisibleAppearance apr = new AlwaysVisibleAppearance();
		// One LineAttributes is shared by both appearances, and the width capability lets line
		// width change later.
		LineAttributes la1 = new LineAttributes();
		la1.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
		apr.getFrontAppearance().setLineAttributes(la1);
		apr.getBackAppearance().setLineAttributes(la1);
		// Both appearances hold the same ColoringAttributes, so these calls set one color object.
		apr.getFrontAppearance().getColoringAttributes().setColor(c);
		apr.getBackAppearance().getColoringAttributes().setColor(c);

		bboxVisFront = new BoundingBoxWireFrame(bb, c);
		bboxVisFront.setAppearance(apr.getFrontAppearance());
		bboxVisBack = new BoundingBoxWireFrame(bb, c);
		bboxVisBack.setAppearance(apr.getBackAppearance());
		
		// These capabilities let the group be detached from a live scene and its children changed
		// afterwards.
		setCapability(BranchGroup.ALLOW_DETACH);
		setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

		addChild(bboxVisFront);
		addChild(bboxVisBack);
	}
	
	public void setColor(Color3f c) {
		bboxVisFront.getAppearance().getColoringAttributes().setColor(c);
		bboxVisBack.getAppearance().getColoringAttributes().setColor(c);
	}
	
	public void update(BoundingBox bb) {
		bboxVisFront.update(bb);
		bboxVisBack.update(bb);
	}
}
