/*
 * Tests whether this object's world transform matches a target object's world transform within a
 * distance and an angle tolerance. Each update call runs the test, which also publishes the offset
 * and the per-axis angle difference. The update also totals how long the match has held and fires
 * Entered or Exited only when the match state flips. A wireframe of the target's content hangs
 * under this object's transform and turns green or grey with the state. The wireframe is rebuilt
 * whenever the target or its scenegraph content changes.
 */
package no.zenriro.hvrc.vreng.event;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.annotation.ReadOnly;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.SelectionGeometry;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.vecmath.Color3f;

/**
 * EqualityEvent event, triggers event when two transforms are approximatly equal.
 *
 */
@I18N
public class TransformEqualityTrigger extends SimulationComponent {
	public final Property<SimulationObject> target = addObjectProperty("Target",SimulationObject.class);
	/**
	 * Upper bound on the straight-line distance between the two world translations; a distance
	 * exactly equal to it still counts as a match.
	 */
	public final Property<Float> maxDistance = addObjectProperty("MaxDistance",0.1f);
	/**
	 * Tolerance in degrees against the largest per-axis Euler difference, which must be strictly
	 * below it.
	 */
	public final Property<Float> maxAngle = addObjectProperty("MaxAngle",1.0f);

	public final Property<Boolean> lockTarget = addObjectProperty("LockTarget",false);

	@ReadOnly public final Property<Vec3> distance = addObjectProperty("Distance",new Vec3());
	@ReadOnly public final Property<Vec3> angle = addObjectProperty("Angle",new Vec3());
	@ReadOnly public final Property<Float> intersectTime = addObjectProperty("IntersectTime",0.0f);

	public final Property<EventOut> entered = addObjectProperty("Entered", new EventOut());
	public final Property<EventOut> exited = addObjectProperty("Exited", new EventOut());

	public final Property<Boolean> visualise = addObjectProperty("Visualise",false);


	/**
	 * Match state of the previous update; since it starts false, a match on the very first update
	 * fires Entered.
	 */
	private boolean prevIntersect = false;
	private final Widget3D widget = new Widget3D(null);
	private final Appearance appearance;
	private final Color3f equalColor =    new Color3f(0.0f, 1.0f, 0.0f);
	private final Color3f unequalColor =  new Color3f(0.4f, 0.4f, 0.4f);

	public TransformEqualityTrigger(){
		widget.setPickable(false);

		// The wireframe appearance draws polygons as lines with no culling and starts in the
		// unequal colour, and the colour write capability lets update recolour it while live.
		appearance = new Appearance();
		appearance.setColoringAttributes(new ColoringAttributes(unequalColor, ColoringAttributes.NICEST));
		appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0));
		appearance.getColoringAttributes().setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
	}


	@EventMethod(runInEditor=true)
	public void update(float time) {
		Transform ts = getTransform();
		SimulationObject to = target.get();
		if (to == null || ts == null) return;

		boolean intersect = intersects();
		// Example: with time 0.1 per call, three matching updates give 0.1, 0.2 and 0.3, and the
		// next non-matching update sets 0.0.
		float iT = intersect ? intersectTime.get() + time : 0.0f;
		intersectTime.forceSet(iT);

		// Events and the colour switch happen only on a change of state, so a lasting match fires
		// Entered once, not every update.
		if (prevIntersect != intersect) {
			if (intersect) {
				if (entered.get() != null) entered.get().invoke();
			}
			else {
				if (exited.get() != null) exited.get().invoke();
			}

			prevIntersect = intersect;
			appearance.getColoringAttributes().setColor(intersect ? equalColor : unequalColor);
		}

		// Only translation is copied, after the test, so the next test sees zero distance while
		// any rotation difference remains.
		if (lockTarget.get()) {
			to.getTransform().setWorldTranslation(ts.getWorldTranslation());
		}
	}


	public boolean intersects() {
		Transform ts = getTransform();
		Mat4 wt0 = ts.getWorldTransform();
		Mat4 wt1 = target.get().getTransform().getWorldTransform();

		distance.forceSet(new Vec3(wt0.getTranslation()).sub_(wt1.getTranslation()));
		angle.forceSet(Vec3.getAngleDifDeg(wt0.getEulerDeg(), wt1.getEulerDeg()));

		// Example: translations (0,0,0) and (0.03,0,0.04) are 0.05 apart, which passes maxDistance
		// 0.1; angle differences of (0,0.5,2) then have a maximum of 2, not below maxAngle 1, so
		// the result is false.
		if (wt0.getTranslation().distance(wt1.getTranslation()) > maxDistance.get()) return false;
		return Vec3.getAngleDifDeg(wt0.getEulerDeg(), wt1.getEulerDeg()).max() < maxAngle.get();
	}

	/** {@inheritDoc} */
	@Override
	protected void propertyChange(PropertyChangeEvent event) {
		// The listener moves from the old target to the new one, and the wireframe is rebuilt in
		// between from the new target, or emptied if there is none.
		if (event.getSource() == target) {
			if (event.getOldValue() instanceof SimulationObject)
				((SimulationObject)event.getOldValue()).removePropertyListener(targetListener);
			updateWidget();

			if (event.getNewValue() instanceof SimulationObject)
				((SimulationObject)event.getNewValue()).addWeakPropertyListener(targetListener);
		}
		else if (event.getSource() == visualise)
			widget.setVisible(visualise.get());
	}


	private final PropertyChangeListener targetListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			// Rebuilds the outline when the target reports new scenegraph content, so the outline
			// follows edits to the target's geometry.
			if ("ScenegraphContentChanged".equals(event.getPropertyName()))
				updateWidget();
		}
	};


	private void updateWidget() {
		widget.removeAllContent();
		widget.addContent(createGeometry());
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}



	private BranchGroup createGeometry() {
		SimulationObject obj = target.get();
		if(obj == null)
			return SGUtils.createBranchGroup();

		return SelectionGeometry.createWireframe(obj.getTransform().getContentParent(), appearance);
	}


	/** {@inheritDoc} */
	@Override
	protected void attachedToWorld() {
		// The content parent is made unpickable while this component is attached and made pickable
		// again when it detaches.
		getSimulationObject().getTransform().addContent(widget);
		getSimulationObject().getTransform().getContentParent().setPickable(false);
	}


	/** {@inheritDoc} */
	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(widget);
		getSimulationObject().getTransform().getContentParent().setPickable(true);
	}

}
