/*
 * Builds a Java 3D group of height dimensions for a fixed list of named joints. Each call to
 * update clears the group, finds the listed joints in the node table, and measures each joint's
 * position relative to the reference node. It sorts the joints by height and gives each one a
 * column to the right of the bounding box. Each column holds a vertical height arrow, a horizontal
 * arrow back to the joint, and a text label on a translucent backing box. The group is wrapped in
 * widget3D, which getBG returns and setVisible toggles.
 */
package no.zenriro.hvrc.utils.dimensions;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.TwoHeadedArrow3D;
import no.zenriro.hvrc.utils.text.UnitConverter;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Font3D;
import org.jogamp.java3d.FontExtrusion;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Text3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.vecmath.Color3f;

public class JointHeightVisualisation {

	/**
	 * Lookup keys into the node table passed to update; names absent from the table, or not mapped
	 * to a Node, are skipped.
	 */
	public static final String[] JOINT_NAMES = {
			"l_eyeball_joint",
			"l_shoulder",
			"l_elbow",
			"l_wrist",
			"skullbase",
			"l_middle_distal",
			"l_middle_distal_tip"
	};

	private final BranchGroup bg = SGUtils.createBranchGroup();
	private final Widget3D widget3D = new Widget3D(bg);

	private static final float RADIUS = 0.0055f;

	private final Appearance greyTransparentApp = createGreyTransparentApp(); 
	private final Appearance arrowsApp = createDimensionsApp();

	public void update(BranchGroup refNode, Hashtable allNodes, BoundingBox bbox) {
		bg.removeAllChildren();

		List<Joint> joints = new ArrayList<Joint>();

		for (String nodeName : JOINT_NAMES) {
			Object obj = allNodes.get(nodeName);
			if (obj instanceof Node) {
				Node node = (Node) obj;
				Mat4 jointWT = SGUtils.getWorldTransform(node);
				Mat4 refNodeT = SGUtils.getWorldTransform(refNode);
				// The joint's translation in the reference node's frame, so heights are measured
				// from that node rather than from world origin.
				Vec3 jointPos = Mat4.calculateDifference(jointWT, refNodeT).getTranslation();
				joints.add(new Joint(nodeName, node, jointPos));
			}
		}

		// Sort joints from lowest to highest
		Collections.sort(joints, (Joint o1, Joint o2) -> 
								  o1.pos.y < o2.pos.y ? -1 : 
								 o1.pos.y == o2.pos.y ?  0 : 1);

		// Calculate max width of Labels
		float widestLabel = 0;
		// The label width is in font units (font size 1); it scales every column step, so longer
		// height strings push columns apart.
		for (Joint mrk : joints) {
			widestLabel = Math.max(mrk.textBBox.getSize().x, widestLabel);
		}

		float spacingLabelAndArrows = 0.05f;
		float spacingArrows = 0.04f;
		float xPosLabels = new BBox(bbox).getUpper().x;
		
		for (Joint mrk : joints) {
			// Each joint moves one step further right before drawing. With a widest label of 4 the
			// step is 4 * 0.05 + 0.04 = 0.24, and because of the sort, lower joints sit nearer the
			// box.
			xPosLabels += widestLabel * spacingLabelAndArrows + spacingArrows;

			TwoHeadedArrow3D heightArrow = new TwoHeadedArrow3D(RADIUS / 2, mrk.pos.y, 1, 1);
			heightArrow.setAppearance(arrowsApp);
			// The arrow length equals the joint height, and its centre is placed at half that
			// height.
			bg.addChild(SGUtils.createTransformGroup(new Vec3(xPosLabels, mrk.pos.y/2, 0), heightArrow));
			
			float depArrowLength = (xPosLabels - mrk.pos.x);
			TwoHeadedArrow3D depArrow = new TwoHeadedArrow3D(RADIUS / 2, depArrowLength, 1, 1);
			// Turned 90 degrees about Z to lie horizontally at the joint's height, centred midway
			// between the joint's x and the column.
			Mat4 rotZ90 = new Mat4().rotateEulerDeg(0,0,90).setTranslation_(new Vec3(xPosLabels - depArrowLength / 2, mrk.pos.y, 0));
			depArrow.setAppearance(arrowsApp);
			bg.addChild(SGUtils.createTransformGroup(rotZ90, depArrow));
			
			// Text
			Shape3D text = mrk.textShape;
			TransformGroup labelTG = SGUtils.createTransformGroup(new Mat4(), text);

			BBox mrkBBox = mrk.textBBox;
			Vec3 textSize = mrkBBox.getSize();
			// Box takes half-extents, so the backing box is the text's half-size plus a 0.1 margin
			// on each side, still in unscaled font units.
			Vec3 bgSize = new Vec3(textSize.x * 0.5f + 0.1f, textSize.y * 0.5f + 0.1f, 0.1f);
			Box back = new Box(bgSize.x, bgSize.y, bgSize.z, greyTransparentApp);
			TransformGroup bgTG = SGUtils.createTransformGroup(mrkBBox.getCenter().setZ_(mrkBBox.getLower().z), back);
			// Scales the text and backing box together to 0.05 per font unit, and places them just
			// right of the arrow at 0.8 of the joint height.
			Mat4 mat = new Mat4()
					.scale(spacingLabelAndArrows, spacingLabelAndArrows, 0.011)
					.setTranslation_(new Vec3(xPosLabels + spacingArrows * 0.25f, mrk.pos.y * 0.8f, 0));
			bg.addChild(SGUtils.createTransformGroup(mat, labelTG, bgTG));

		}

	}

	private Appearance createDimensionsApp() {
		Appearance app = new Appearance();
		app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
		// Dark grey, with write capabilities so the colour can be changed after the group is live.
		ColoringAttributes ca = new ColoringAttributes(new Color3f(0.25f, 0.25f, 0.25f), ColoringAttributes.ALLOW_COLOR_WRITE);
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		app.setColoringAttributes(ca);
		return app;
	}

	private Appearance createGreyTransparentApp() {
		Appearance app = new Appearance();
		ColoringAttributes ca0 = new ColoringAttributes(new Color3f(0f,0f,0f) , 0);
		app.setColoringAttributes(ca0);
		app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, 0.0f ));
		app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.2f, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_SRC_ALPHA ));
		return app;
	}

	public void setVisible(boolean b) {
		widget3D.setVisible(b);
	}

	public Node getBG() {
		return widget3D;
	}

	// ---- INNER CLASSES ----

	class Joint {
		String name;
		Node node;
		Vec3 pos;
		Shape3D textShape;
		BBox textBBox;
		
		public Joint(String name, Node node, Vec3 pos) {
			this.name = name;
			this.node = node;
			this.pos = pos;
			// The bounding box is read from the Text3D before wrapping, and is used both for the
			// backing box and for column spacing.
			String displayText = UnitConverter.convertDistance(pos.y) + UnitConverter.getDistanceUnitLabel();
			Text3D text = new Text3D(new Font3D(new Font("SansSerif", Font.PLAIN, 1), new FontExtrusion()), displayText);
			text.setAlignment(Text3D.ALIGN_FIRST);
			BoundingBox textBB = new BoundingBox();
			text.getBoundingBox(textBB);
			textShape = new Shape3D(text);
			textBBox = new BBox(textBB);
		}

	}

}
