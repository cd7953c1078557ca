package no.zenriro.hvrc.vreng.sg;

import java.awt.Color;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.measure.distance.j3d.DistanceToolGeometry;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.event.EventMethod;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Tuple3f;

/**
 * A pair of points anchored to two @link{SimulationObjects} that defines a distance marker that can be viewed
 * and retrieved. Offsets for points are in local coords.
 * 
 *
 */
@I18N
public class Distance extends SimulationComponent {
	private final DistanceToolGeometry geometry = new DistanceToolGeometry();
	
	public final Property<SimulationObject> object1 = addObjectProperty("Object1", SimulationObject.class);
	public final Property<SimulationObject> object2 = addObjectProperty("Object2", SimulationObject.class);
	public final Property<Vec3> position1 = addObjectProperty("Position1", new Vec3());
	public final Property<Vec3> position2 = addObjectProperty("Position2", new Vec3());
	public final Property<Float> distance = addObjectProperty("Distance", 0f);
	public final Property<java.awt.Color> color = addObjectProperty("Color", java.awt.Color.GREEN);
	public final Property<Boolean> textVisible = addMethod("TextVisible", geometry);
	public final Property<Boolean> pickable = addObjectProperty("Pickable", true);
	
	/**
	 * lastUpdate starts at -1; an update draws when this or either object's transform path has a
	 * later change, and a property change sets lastUpdate to -2 to force one redraw.
	 */
	private long lastUpdate = -1;
	
	public Distance() {
		// allow changing pickability while live
		geometry.getBranchGroup().setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
		geometry.getBranchGroup().setPickable(pickable.get());
	}
		
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		Object o = evt.getSource();
		if (o == object1 || o == object2 || o == position1 || o == position2) {
			// -2 is below any lastChange, which is at least -1, so this forces exactly one
			// recomputation.
			lastUpdate = -2;
			update(0f);
		} else if (o == pickable) {
			geometry.getBranchGroup().setPickable(pickable.get());
		} else if (o == color) {
			geometry.setLineColor(new Color3f(color.get().getColorComponents(null)));			
		}
	}
	
	@Override
	protected void attachedToWorld() {
		update(0);
		getSimulationObject().getTransform().addContent(geometry.getBranchGroup());
	}
	
	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(geometry.getBranchGroup());
	}	
	
	@EventMethod(runInEditor = true, priority = 1000)
	public void update(float dt) {
		// Positions are offsets local to each object, or world points when that object is not set.
		Vec3 posa = new Vec3(position1.get());
		Vec3 posb = new Vec3(position2.get());

		SimulationObject obj1 = this.object1.get();
		SimulationObject obj2 = this.object2.get();
		
		// get last change on any node
		long lastChange = -1;
		if (obj1 != null)
			lastChange = Math.max(lastChange, obj1.getTransform().getLastChangeToPath());
		if (obj2 != null)
			lastChange = Math.max(lastChange, obj2.getTransform().getLastChangeToPath());
		Transform transform = getTransform();
		if (transform != null)
			lastChange = Math.max(lastChange, transform.getLastChangeToPath());
		
		// Recomputes only when this or either object's transform path has changed since the last update.
		if (transform != null && lastChange > lastUpdate) {

			if (obj1 != null)
				obj1.getTransform().getWorldTransform().transformAsPoint(posa);

			if (obj2 != null)
				obj2.getTransform().getWorldTransform().transformAsPoint(posb);

			lastUpdate = lastChange;
		
			// The distance is measured in world space, before the points are moved into this
			// object's frame.
			distance.set(posa.distance(posb));
			
			// The geometry is content of this object's transform, so the endpoints must be in its
			// local frame.
			Mat4 invMatrix = transform.getWorldTransform().invert_();

			invMatrix.transformAsPoint(posa);
			invMatrix.transformAsPoint(posb);
			
			geometry.setFromPoint(posa.toDoubles());
			geometry.setToPoint(posb.toDoubles());
			geometry.setLineColor(new Color3f(color.get().getColorComponents(null)));			
			geometry.setVisible(true);
	
			// This is the same event name that Dimensions listens for to refresh its box.
			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
		}
	}

}
