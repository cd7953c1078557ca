/*
 * A simulation component that shows a view frustum, plus a ray toward a mouse point, on the object
 * it is attached to. Its properties are the field of view in degrees, the aspect ratio, the mouse
 * position as fractions and whether the ray is shown. On attach it builds a FrustumVisualisation
 * with a geometry pick tool on the scene-graph viewer and adds it to the object's transform.
 * Property changes pass the current values on, and each update lets the visualisation rebuild if
 * they changed.
 */
package no.zenriro.hvrc.vreng.manikin;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.utils.pickfast.PickCanvas;
import org.jogamp.java3d.utils.pickfast.PickTool;

@I18N
public class Frustum extends SimulationComponent
{
	public final Property<Float> fieldOfView = addObjectProperty("FieldOfView", 45f);
	public final Property<Float> aspectRatio = addObjectProperty("AspectRatio", 1f);
	public final Property<Boolean> showMouse = addObjectProperty("ShowMouse", true);
	@I18N (ignore = true)
	public final Property<Float> mouseX = addObjectProperty("MouseX", 0.5f);
	@I18N (ignore = true)
	public final Property<Float> mouseY = addObjectProperty("MouseY", 0.5f);

	private FrustumVisualisation frustVis;

	@Override
	protected void propertyChange(PropertyChangeEvent pce) {
		// frustVis is null until the component is attached, so earlier changes only update the
		// properties; init reads their values later.
		if (frustVis != null) {
			Object source = pce.getSource();
			if (source == fieldOfView || source == aspectRatio || source == mouseX || source == mouseY
				|| source == showMouse)
				frustVis.setView(
					(float)Math.toRadians(fieldOfView.get()),
					aspectRatio.get(),
					mouseX.get(),
					mouseY.get(),
					showMouse.get());
		}
	}

	@Override
	protected void attachedToWorld() {
		// init runs on every attach and builds a new visualisation each time; the previous one is
		// removed from the transform when the component is detached.
		init();
		getSimulationObject().getTransform().addContent(frustVis);
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(frustVis);
	}

	private void init() {
		// Requires the world to have a SceneGraphSystem whose viewer supplies the canvas and the
		// root to pick against.
		TrainingViewer viewer = getWorld().getSystem(SceneGraphSystem.class).getViewer();
		PickTool tool = new PickCanvas(viewer.getCanvas3D(), viewer.getRoot());
		// The closest intersection point and the local-to-vworld transform are requested because
		// the visualisation uses both to map a hit back into its own coordinates.
		tool.setFlags(PickInfo.NODE | PickInfo.LOCAL_TO_VWORLD | PickInfo.CLOSEST_INTERSECTION_POINT
			| PickInfo.CLOSEST_GEOM_INFO);
		tool.setMode(PickInfo.PICK_GEOMETRY);
		frustVis = new FrustumVisualisation(tool);
		frustVis.setView(
			(float)Math.toRadians(fieldOfView.get()),
			aspectRatio.get(),
			mouseX.get(),
			mouseY.get(),
			showMouse.get());
	}

	@EventMethod (runInEditor = true)
	public void update(float tslf) {
		// Geometry is rebuilt here rather than in propertyChange, so several property changes
		// between two updates cost only one rebuild.
		if (frustVis != null)
			frustVis.update();
	}
}
