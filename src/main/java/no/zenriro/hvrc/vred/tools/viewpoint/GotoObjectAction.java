/*
 * Frames a scene object in the view. Its bounding box gives a sphere whose centre, in world
 * coordinates, becomes the new orbit point, and the camera is pulled back along its own z axis by
 * a fit-to-view distance. The action form takes a simulation object and is disabled when that
 * object is null. The static methods let other code reuse the same framing with a distance factor.
 */
package no.zenriro.hvrc.vred.tools.viewpoint;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Bounds;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.View;

public class GotoObjectAction extends AbstractAction {
	private final ViewpointTool tool;
	private final Transform target;
	private final View view;

	public GotoObjectAction(ViewpointTool tool, SimulationBase target, View view) {
		super(VREditorI18N.get("Examine"));
		this.tool = tool;
		this.target = target != null ? target.getTransform() : null;
		this.view = view;
		setEnabled(target != null);
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		gotoObject(tool, target, view);
	}

	public static void gotoObject(ViewpointTool tool, Transform target, View view) {
		// A factor of 1 frames the object at exactly its fit distance.
		gotoObject(tool, target, view, 1f);
	}

	public static void gotoObject(ViewpointTool tool, Transform target, View view, float distance) {
		if (target != null) {
			gotoNode(tool, target.getContentParent(), view, distance);
		}
	}

	public static void gotoNode(ViewpointTool tool, Node target, View view, float distance) {
		Bounds bounds = BoundingBoxHelper.getBoundingBox(target);
		BoundingSphere sphere = new BoundingSphere(bounds);
		Vec3 worldCenter = (Vec3) SGUtils.getWorldTransform(target).transformAsPoint(SGUtils.getCenter(sphere));

		Viewpoint viewpoint = new Viewpoint();
		// Keeps the current view orientation and only moves the position to the object's centre,
		// so the camera turns nowhere and just slides there.
		viewpoint.transform
			.set_(tool.user.getViewTransform())
			.setTranslation(worldCenter);
		double fitdist = SGUtils.getFitToViewDistance(target, view);
		// Example: a fit distance of 5 with factor 2 gives 10, a fit distance of 0.05 gives the
		// floor 0.1, and an infinite or NaN fit distance also gives 0.1.
		viewpoint.distance = Double.isFinite(fitdist) ? Math.max(0.1f, fitdist * distance) : 0.1f;
		viewpoint.transform.translate(0f, 0f, (float) viewpoint.distance);
		tool.transitionToViewpoint(viewpoint);
	}
}
