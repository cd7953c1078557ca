/*
 * Fades every shape under a node with one factor by changing their TransparencyAttributes. Each
 * attribute object keeps its original transparency as a floor, and the factor moves it from that
 * floor toward fully transparent. prepareAppearances has to run on the shapes before they become
 * live, because setNode and later updates write attributes and modes.
 */
package no.zenriro.hvrc.utils.j3d;

import java.util.HashMap;
import java.util.Map;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransparencyAttributes;

public class Transparency {

	private float transparency = 0;
	/**
	 * Maps each managed attribute object to its original transparency; these are the only objects
	 * applyTransparency touches.
	 */
	private final Map<TransparencyAttributes, Float> minTransparency = new HashMap<TransparencyAttributes, Float>();
	private final Map<TransparencyAttributes, Integer> origTransparencyMode = new HashMap<TransparencyAttributes, Integer>();

	public Transparency() {
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;
		applyTransparency();
	}

	public float getTransparency() {
		return this.transparency;
	}

	public void setNode(Node node) {
		minTransparency.clear();
		// Shapes with no attributes or with mode NONE all share this one replacement object,
		// starting from a floor of 0.
		TransparencyAttributes replacementTA = new TransparencyAttributes();
		replacementTA.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
		replacementTA.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		minTransparency.put(replacementTA, 0f);
		origTransparencyMode.put(replacementTA, replacementTA.getTransparencyMode());
		Shape3D[] shapes = SGUtils.getNodesByType(node, Shape3D.class);
		for (Shape3D shape : shapes) {
			Appearance appearance = shape.getAppearance();
			TransparencyAttributes ta = appearance.getTransparencyAttributes();
			if (ta == null) {
				appearance.setTransparencyAttributes(replacementTA);
			} else {
				if (ta.getTransparencyMode() == TransparencyAttributes.NONE) {
					appearance.setTransparencyAttributes(replacementTA);
				} else {
					minTransparency.put(ta, ta.getTransparency());
					origTransparencyMode.put(ta, ta.getTransparencyMode());
				}
			}
		}
		applyTransparency();
	}

	private void applyTransparency() {
		for (TransparencyAttributes ta : minTransparency.keySet()) {
			float minTrans = minTransparency.get(ta);
			// Maps the factor from the floor to 1 and clamps the result; with a floor of 0.5 and a
			// factor of 0.5 the result is 0.5 + 0.5 * 0.5 = 0.75.
			float transTransparency = Math.max(0, Math.min(1, minTrans + transparency * (1f - minTrans)));
			if (transTransparency <= 0) {
				// At zero the original mode is restored, so opaque shapes go back to mode NONE
				// instead of being drawn as blended.
				ta.setTransparencyMode(origTransparencyMode.get(ta));
			} else {
				ta.setTransparencyMode(TransparencyAttributes.BLENDED);
			}
			ta.setTransparency(transTransparency);
		}
	}

	/**
	 * Gives every shape an appearance and sets the write capabilities that setNode and
	 * applyTransparency need once the scene is live.
	 */
	public static void prepareAppearances(Node node) {
		Shape3D[] shapes = SGUtils.getNodesByType(node, Shape3D.class);
		for (Shape3D shape : shapes) {
			if (shape.getAppearance() == null) {
				shape.setAppearance(new Appearance());
			}
			// Cloned trees get their own appearance, so fading one copy does not fade the others.
			shape.getAppearance().setDuplicateOnCloneTree(true);
			shape.getAppearance().setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
			TransparencyAttributes ta = shape.getAppearance().getTransparencyAttributes();
			if (ta != null) {
				ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
				ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
			}
		}
	}
}
