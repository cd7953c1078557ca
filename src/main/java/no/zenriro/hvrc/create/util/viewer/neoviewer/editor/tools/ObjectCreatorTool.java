/*
 * Places a pending object where the user left-presses in the scene. The press is picked against
 * everything, and the object returned by the user's create is moved to the hit point. If the
 * object supports it, it is turned to face the viewer, and finally it is selected.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.create.util.viewer.input.MouseEventTool;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

public class ObjectCreatorTool extends DefaultPropertyOwner implements MouseEventTool {

	public final Property<Boolean> enabled = addObjectProperty("Enabled", false);
	private final ObjectCreatorUser user;

	public ObjectCreatorTool(ObjectCreatorUser user) {
		this.user = user;
	}

	@Override
	public boolean handleMouseEvent(MouseEvent mouseEvent) {
		boolean consumed = false;
		// Acts only when enabled and a creator is pending; create consumes that creator, so each
		// pending object is placed once.
		if (enabled.get() && user.hasObjectToCreate() && mouseEvent != null) {
			int x = mouseEvent.getX();
			int y = mouseEvent.getY();
			switch (mouseEvent.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
					Pick pick = user.pickExcept(x, y, null);
					// A press that hits nothing leaves the pending creator in place for the next
					// press.
					if (pick.foundIntersection()) {
						GenericObject object = user.create();
						if (object != null) {
							object.setWorldTranslation(pick.getIntersectionWorld());
							if (object.supportsLookAt()) {
								lookAtView(object);
							}
							user.select(object);
							consumed = true;
						}
					}
				}
				break;
			default:
				break;
			}
		}
		return consumed;
	}

	@Override
	public boolean isEventCriteriaSupported(MouseEvent mouseEvent) {
		return mouseEvent.getID() == MouseEvent.MOUSE_PRESSED;
	}

	/**
	 * The same yaw-only turn used by NeoDragTool's lookAt, aimed at the view position: pitch and
	 * roll are dropped and 180 degrees added, for example yaw 30 becomes 210.
	 */
	private void lookAtView(GenericObject object) {
		Mat4 lookAt = new Mat4();
		lookAt.lookAt(new Point3d(object.getWorldTransform().getTranslation()), new Point3d(user.getViewMat().getTranslation()), new Vector3d(0, 1, 0));
		lookAt.invert();

		Vec3 lookAtDeg = lookAt.getEulerDeg();
		lookAtDeg = lookAtDeg.scale(0, 1, 0).add(0, 180, 0);
		lookAt.setEulerDeg(lookAtDeg);

		object.setWorldTransform(lookAt);
	}
}
