/*
 * Measures the distance between this component's object and a target object on each update and
 * fires Entered, Exited and Inside events relative to a sphere of the given radius. The sphere is
 * also drawn as a hidden, unpickable widget added to the object's transform while in the world and
 * rescaled whenever Radius changes. DistanceOut and IsInside publish the latest distance and
 * state.
 */
package no.zenriro.hvrc.vreng.event;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.java3d.utils.geometry.Sphere;

@I18N
public class SphereTrigger extends SimulationComponent {

	private final Widget3D widget = new Widget3D(null);
	public final Property<SimulationObject> target = addObjectProperty("Target", SimulationObject.class);
	public final Property<Float> radius = addObjectProperty("Radius", 5f);
	public final Property<EventOut> entered = addObjectProperty("Entered", new EventOut());
	public final Property<EventOut> exited = addObjectProperty("Exited", new EventOut());
	public final Property<EventOut> inside = addObjectProperty("Inside", new EventOut());
	public final Property<Float> distanceOut = addObjectProperty("DistanceOut", 0f);
	public final Property<Boolean> isInside = addObjectProperty("IsInside", false);
	/**
	 * Bound through addMethod to the widget's Visible setting.
	 */
	@I18N(key = "Visualise")
	public final Property<Boolean> visualise = addMethod("Visible", widget);

	/**
	 * Starts as NaN so the first measured update fires neither Entered nor Exited, since every
	 * comparison with NaN is false.
	 */
	private float prevDistance = Float.NaN;

	public SphereTrigger() {
		distanceOut.setReadOnly(true);

		int flags = Primitive.GENERATE_NORMALS | Primitive.GENERATE_TEXTURE_COORDS;
		// Unit spheres; the radius is applied through the widget transform's scale.
		Sphere solid = new Sphere(1f, flags, new SolidTransparent());
		Sphere wire = new Sphere(1f, flags, BoxTrigger.createLineAppearance());
		widget.addContent(SGUtils.wrapInBrancGroup(new Node[]{solid, wire}));
		widget.setPickable(false);
		widget.setVisible(false);
		updateWidget();
	}

	@Override
	protected void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == radius) {
			updateWidget();
		}
	}

	private void updateWidget() {
		widget.setTransform(new Mat4().scale(radius.get()));
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void attachedToWorld() {
		getSimulationObject().getTransform().addContent(widget);
	}	

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(widget);		
	}



	@EventMethod(runInEditor = true)
	public void update(float deltaTimeInSeconds) {
		Transform myTransform = getTransform();
		SimulationBase targetObject = target.get();

		boolean isInsideNow = false;

		if (targetObject != null && myTransform != null) {
			Transform targetTransform = targetObject.getTransform();
			float distance = targetTransform.getWorldTranslation().distance(myTransform.getWorldTranslation());
			
			if (!Float.isNaN(distance)) {
				distanceOut.forceSet(distance);
				isInsideNow = distance < radius.get();
				
				// Example with radius 5: a previous distance of 4 and a new one of 6 fires Exited;
				// 6 then 4 fires Entered; 4 then 4 fires only Inside.
				if (prevDistance < radius.get() && distance >= radius.get())
				{
					if (exited.get() != null)
						exited.get().invoke();
				}
				else if (prevDistance >= radius.get() && distance < radius.get())
				{
					if (entered.get() != null)
						entered.get().invoke();				
				}
				if (isInsideNow && inside.get() != null)
					inside.get().invoke();
			}
			// Reached only when both transforms exist; a NaN distance is stored as well, which
			// suppresses the next edge event.
			prevDistance = distance;
		}
		// Set on every update, and false whenever the target or this transform is missing.
		isInside.set(isInsideNow);
	}



}
