/*
 * Gives a collider a box collision shape sized by width, height and depth, offset from its object
 * by position and rotation, and drawn by a box widget with the same bounds. Property changes
 * rescale the shape, move the widget, or move the collider between direct registration with the
 * PhysicsSystem and membership in a CompoundCollider group. Visual changes also raise a
 * ScenegraphContentChanged event. Attaching to a world registers the collider in one of those two
 * places and hangs the widget under the object's transform, and detaching undoes both.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.shapes.BoxShape;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableBox;
import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.vecmath.Tuple3f;

@I18N
public class BoxCollider extends Collider {

	private final ResizableBox model = new ResizableBox();
	private final Widget3D widget = new Widget3D(model.getRootBG());

	public final Property<ColliderType> type = addMethod("Type");
	public final Property<Float> mass = addMethod("Mass");

	/**
	 * The lower clamp keeps every dimension positive, so neither the scaled shape nor the drawn
	 * bounds collapse to zero.
	 */
	public final Property<Float> width = addObjectProperty("Width", 1f).clamp(0.0001f, Float.MAX_VALUE);
	public final Property<Float> height = addObjectProperty("Height", 1f).clamp(0.0001f, Float.MAX_VALUE);
	public final Property<Float> depth = addObjectProperty("Depth", 1f).clamp(0.0001f, Float.MAX_VALUE);
	public final Property<Vec3> position = addObjectProperty("Position", new Vec3(0, 0, 0));
	public final Property<Vec3> rotation = addObjectProperty("Rotation", new Vec3(0, 0, 0));
	public final Property<Boolean> visualise = addMethod("Visible", widget);
	public final Property<CompoundCollider> group = addObjectProperty("Group", CompoundCollider.class);

	/**
	 * Field order matters: width, height and depth are already set here, so the shape starts with
	 * half extents of 0.5 per axis from the default size of 1. Later resizing applies the full
	 * sizes as local scaling, e.g. width 2 gives a half extent of 0.5 × 2 = 1, matching the ±1
	 * bounds from getBBox.
	 */
	private final BoxShape boxShape = new BoxShape(new BulletVec3(getLocalScaling().scale(0.5)));

	public BoxCollider() {
		model.setAppearance(AppearanceType.createAppearanceInstance());
		init(boxShape);
		updateModel();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		if (evt.getSource() == width || evt.getSource() == height || evt.getSource() == depth) {
			boxShape.setLocalScaling(new BulletVec3(getLocalScaling()));
			updateModel();
		} else if (evt.getSource() == position || evt.getSource() == rotation) {
			updateOffsetTG();
		} else if (evt.getSource() == group) {
			System.out.println("Group changed in BoxCollider from " + evt.getOldValue() + " to " + evt.getNewValue());
			CompoundCollider oldGroup = (CompoundCollider) evt.getOldValue();
			CompoundCollider newGroup = (CompoundCollider) evt.getNewValue();
			// A null old group means the collider was registered directly, so it is removed from
			// the PhysicsSystem; otherwise it leaves its group. It then joins the new group, or
			// for null is registered directly.
			if (oldGroup == null) {
	        	PhysicsSystem simSystem = getSystem(PhysicsSystem.class);
	        	if (simSystem != null) {
	        		simSystem.removeCollider(this);
	        	}
	        } else {
	        	oldGroup.remove(this);
	        }
	        if (newGroup == null) {
	        	PhysicsSystem simSystem = getSystem(PhysicsSystem.class);
	        	if (simSystem != null) {
	        		simSystem.addCollider(this);
	        	}
	        } else {
	        	newGroup.add(this);
	        }
		} else if (evt.getSource() == mass) {
			// A grouped collider's mass counts toward its group, so the group recomputes its own.
			if (group.get() != null) {
				group.get().updateMass();
			}
		}
		if (ArrayUtils.contains(new Object[]{position, rotation, visualise, width, height, depth}, evt.getSource())) {
            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        }
	}

	private Vec3 getLocalScaling() {
		return new Vec3(width.get(), height.get(), depth.get());
	}

	private void updateModel() {
		model.setBounds(getBBox());
	}

	private BBox getBBox() {
		Vec3 position1 = new Vec3(-width.get() / 2, -height.get() / 2, -depth.get() / 2);
		Vec3 position2 = new Vec3(width.get() / 2, height.get() / 2, depth.get() / 2);
		return new BBox(position1, position2);
	}

	private void updateOffsetTG() {
		widget.setTransform(getOffset());
	}

	@Override
	public Mat4 getOffset() {
		// Translation comes before the Euler rotation, so the box turns about its offset point,
		// not the object's origin.
		return new Mat4().translate((Tuple3f) position.get()).rotateEulerDeg((Tuple3f) rotation.get());
	}

	@Override
	public Widget3D getWidget() {
		return widget;
	}

	@Override
	protected void attachedToWorld() {
		if (group.get() == null) {
			getSystem(PhysicsSystem.class).addCollider(this);
		} else {
			group.get().add(this);
		}
				
		Widget3D widget = getWidget();
		if (widget != null) {
			getSimulationObject().getTransform().addContent(widget);
			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
		}
	}

	@Override
	protected void willBeDetachedFromWorld() {
		// Removal is tried both directly and from the group, because attachedToWorld put the
		// collider in only one of them.
		getSystem(PhysicsSystem.class).removeCollider(this);
		if (group.get() != null) {
			group.get().remove(this);
		}
		Widget3D widget = getWidget();
		if (widget != null) {
			getSimulationObject().getTransform().removeContent(widget);
			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
		}
	}
}
