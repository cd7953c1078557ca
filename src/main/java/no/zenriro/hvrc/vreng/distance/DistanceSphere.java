/*
 * Represents a sphere centred on an offset local origin that answers distance and closest-point
 * queries for world positions. Changing the clamped radius rebuilds the visible model, and
 * changing position or rotation moves the widget. A query converts the point into sphere space,
 * pulls it onto the sphere if it lies outside, and converts it back. The widget joins the owning
 * object's transform on attach and leaves it before detach.
 */
package no.zenriro.hvrc.vreng.distance;

import java.awt.Color;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableSphere;
import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.java3d.Material;
import org.jogamp.vecmath.Color3f;

public class DistanceSphere extends DistanceObject {

	private ResizableSphere model = new ResizableSphere();
	private final Widget3D widget = new Widget3D(model.getRootBG());
	
	public static final float MIN_SIZE = 0.0001f;

	public final Property<Float> radius = addObjectProperty("Radius", 1f).clamp(MIN_SIZE, Float.MAX_VALUE);
	public final Property<Vec3> position = addObjectProperty("Position", new Vec3(0f, 0f, 0f));
	public final Property<Vec3> rotation = addObjectProperty("Rotation", new Vec3(0f, 0f, 0f));
	public final Property<Boolean> visualise = addMethod("Visible", widget);
	public final Property<Color> color = addMethod("Color");

	public DistanceSphere() {
		model.getAppearance().getMaterial().setCapability(Material.ALLOW_COMPONENT_WRITE);
		updateModel();
	}

	@Override
	public void setColor(Color color) {
		model.getAppearance().getMaterial().setDiffuseColor(new Color3f(color.getColorComponents(null)));
	}

	protected Color getColor() {
		Color3f color1 = new Color3f();
		model.getAppearance().getMaterial().getDiffuseColor(color1);
		return new Color(color1.x, color1.y, color1.z);
	}

	@Override
	public void propertyChange(java.beans.PropertyChangeEvent evt) {
		// Only radius rebuilds the model; position and rotation only move the widget.
		if (evt.getSource() == radius) {
			updateModel();
		} else if (evt.getSource() == position || evt.getSource() == rotation) {
			updateOffsetTG();
		}

		if (ArrayUtils.contains(new Object[]{position, rotation, visualise, radius}, evt.getSource())) {
			notifyPropertyChanged(new java.beans.PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
		}
	}

	@Override
	protected void attachedToWorld() {
		getSimulationObject().getTransform().addContent(widget);
		notifyPropertyChanged(new java.beans.PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(widget);
		notifyPropertyChanged(new java.beans.PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	private void updateModel() {
		model.set(new Vec3(), radius.get());
	}

	private void updateOffsetTG() {
		widget.setTransform(getOffset());
	}

	/**
	 * Rotation changes the widget transform but not the closest point, since the sphere sits on
	 * the local origin.
	 */
	public Mat4 getOffset() {
		return new Mat4().translate(position.get()).rotateEulerDeg(rotation.get());
	}

	@Override
	public float getDistanceTo(Vec3 point) {
		// Without a transform the sphere has no placement, so it reports the largest float.
		if (getTransform() == null) {
			return Float.MAX_VALUE;
		}
		Vec3 closestPoint = getClosestPointTo(point);
		// Inside points are returned unchanged, so the distance there is 0.
		float distance = closestPoint.distance(point);
		return distance;
	}

	@Override
	public Vec3 getClosestPointTo(Vec3 p) {
		if (getTransform() == null) {
			return new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		}
		Mat4 sphereToWorld = getTransform().getWorldTransform().mul_(getOffset());
		Mat4 worldToSphere = new Mat4(sphereToWorld).invert_();
		Vec3 sphereToPoint = worldToSphere.transformAsPoint(new Vec3(p));
		
		Vec3 closestPointSphere = unsignedSpherePoint(sphereToPoint, radius.get());
		Vec3 closestPoint = sphereToWorld.transformAsPoint(closestPointSphere);
		return closestPoint;
	}

	// distance functions...
	public static float signedSphere(Vec3 p, float radius) {
		return p.length() - radius;
	}

	public static Vec3 unsignedSpherePoint(Vec3 p, float radius) {
		Vec3 f = new Vec3(p);
		float len = f.length();
		// Example: radius 2 and p=(0,0,4) scale by 2/4 to (0,0,2); points at or inside the radius,
		// including the origin, are left as they are.
		if (len > 0.0f && len > radius) {
			f.scale(radius/len);
		}
		return f;
	}
}
