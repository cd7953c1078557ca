/*
 * Wraps a DistanceFieldImage in a scene-graph node that stays stable, so a viewer can hold onto
 * getObject() while the image changes. Each setter passes its value to the shared dfi and then
 * calls update(). update() empties rootBG and adds a freshly wrapped copy of dfi's node. Color,
 * outline, soft-edge and outline-width setters skip the rebuild when the value is unchanged. The
 * threshold, smoothing, soften-outline and adaptive-filtering setters always rebuild.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.net.MalformedURLException;
import java.net.URL;

import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.distancefieldtext.DistanceFieldImage;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector2f;

public class PODistanceImage implements ParametricObject {

	final DistanceFieldImage dfi = new DistanceFieldImage();

	/**
	 * Relies on declaration order: dfi is initialized above, so getRotated() can already read it
	 * here.
	 */
	final BranchGroup rootBG = SGUtils.wrapInBrancGroup(getRotated());

	public void setImageColor(Color3f color) {
		if (!dfi.getColor().equals(color)) {
			dfi.setColor(color);
			update();
		}
	}

	public Color3f getImageColor() {
		return dfi.getColor();
	}

	public void setOutline(boolean outline) {
		if (dfi.getOutline() != outline) {
			dfi.setOutline(outline);
			update();
		}
	}

	public boolean getOutline() {
		return dfi.getOutline();
	}

	public Color3f getOutlineColour() {
		return dfi.getOutlineColor();
	}

	public void setOutlineColour(Color3f colour) {
		if (!dfi.getOutlineColor().equals(colour)) {
			dfi.setOutlineColor(colour);
			update();
		}
	}

	public float getOutlineWidth() {
		return dfi.getOutlineWidth();
	}

	public void setOutlineWidth(float width) {
		// Floats are compared through MathUtils.isEqual rather than !=, so tiny rounding
		// differences do not trigger a rebuild.
		if (!MathUtils.isEqual(dfi.getOutlineWidth(), width)) {
			dfi.setOutlineWidth(width);
			update();
		}
	}

	public void setSoftEdges(boolean enabled) {
		if (dfi.getSoftEdges() != enabled) {
			dfi.setSoftEdges(enabled);
			update();
		}
	}

	public boolean getSoftEdges() {
		return dfi.getSoftEdges();
	}

	public String getImageUrl() {
		return dfi.getURL().toExternalForm();
	}

	public void setImageUrl(String url) {
		try {
			URL imageURL = URLUtils.createURL(url);
			// A null URL from createURL leaves the image unchanged. A malformed one is only
			// printed, and the old URL stays in place.
			if (imageURL != null) {
				dfi.setURL(imageURL);
				update();
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
	}

	public Vec3 getImageSize() {
		Vector2f imageSize = dfi.getImageSize();
		// The 2D size is exposed as x/z with y fixed at 0, so the image lies in the x-z plane for
		// dimension editing.
		return new Vec3(imageSize.x, 0f, imageSize.y);
	}

	public void setImageSize(Vec3 imageSize) {
		// A negative width or height is silently ignored. The y component is never read.
		if (imageSize.x >= 0 && imageSize.z >= 0) {
			dfi.setImageSize(new Vector2f(imageSize.x, imageSize.z));
			update();
		}
	}

	public float getOuterEdgeThreshold() {
		return dfi.getOuterEdgeThreshold();
	}

	/**
	 * Unlike the boolean and color setters, this and the setters below rebuild even when the value
	 * is unchanged.
	 */
	public void setOuterEdgeThreshold(float sigma) {
		dfi.setOuterEdgeThreshold(sigma);
		update();
	}

	public float getOuterSmoothPercentage() {
		return dfi.getOuterSmoothPercentage();
	}

	public void setOuterSmoothPercentage(float percent) {
		dfi.setOuterSmoothPercentage(percent);
		update();
	}

	public float getInnerSmoothPercentage() {
		return dfi.getInnerSmoothPercentage();
	}

	public void setInnerSmoothPercentage(float percent) {
		dfi.setInnerSmoothPercentage(percent);
		update();
	}

	public boolean getSoftenOutline() {
		return dfi.getSoftenOutline();
	}

	public void setSoftenOutline(boolean smooth) {
		dfi.setSoftenOutline(smooth);
		update();
	}

	public boolean getAdaptiveFiltering() {
		return dfi.getAdaptiveFiltering();
	}

	public void setAdaptiveFiltering(boolean adaptive) {
		dfi.setAdaptiveFiltering(adaptive);
		update();
	}

	private void update() {
		// Dropping the old wrapper before adding the new one keeps rootBG at exactly one child.
		rootBG.removeAllChildren();
		rootBG.addChild(getRotated());
	}

	private BranchGroup getRotated() {
		// Java 3D refuses to add a node that already has a parent, so dfi's node is detached from
		// its previous wrapper before being rewrapped under an identity transform.
		dfi.getObject().detach();
		return SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(new Mat4(), dfi.getObject()));
	}

	@Override
	public BranchGroup getObject() {
		return rootBG;
	}

	public static void main(String[] args) {
		// The DistanceFieldImage canvas must be configured before the viewer instantiates this
		// class.
		DistanceFieldImage.configure(ObjectViewer.createCanvas());
		ParametricObjectViewer.view(PODistanceImage.class);
	}

}
