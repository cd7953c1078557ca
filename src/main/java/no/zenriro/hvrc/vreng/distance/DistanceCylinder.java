/*
 * Represents a y-axis cylinder in an offset local frame that answers distance and closest-point
 * queries for world positions. Radius and length are clamped property values; changing them
 * rebuilds the visible model, while position and rotation move the widget. A query converts the
 * point into cylinder space, clamps it radially and along y, then converts it back. The widget
 * joins the owning object's transform on attach and leaves it before detach.
 */
package no.zenriro.hvrc.vreng.distance;

import java.awt.Color;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableCylinder;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Material;
import org.jogamp.vecmath.Color3f;

public class DistanceCylinder extends DistanceObject {

	private ResizableCylinder model = new ResizableCylinder();
	private final Widget3D widget = new Widget3D(model.getRootBG());
	
	public static final float MIN_SIZE = 0.0001f;

	/**
	 * Both sizes are kept at least MIN_SIZE, so the y clamp range -length..length and the radial
	 * limit are never empty.
	 */
	public final Property<Float> radius = addObjectProperty("Radius", 1f).clamp(MIN_SIZE, Float.MAX_VALUE);
	public final Property<Float> length = addObjectProperty("Length", 1f).clamp(MIN_SIZE, Float.MAX_VALUE);
	public final Property<Vec3> position = addObjectProperty("Position", new Vec3(0f, 0f, 0f));
	public final Property<Vec3> rotation = addObjectProperty("Rotation", new Vec3(0f, 0f, 0f));
	public final Property<Boolean> visualise = addMethod("Visible", widget);
	public final Property<Color> color = addMethod("Color");

	public DistanceCylinder() {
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
		// Size edits rebuild the model; offset edits only move the widget, and colour edits
		// trigger neither.
		if (evt.getSource() == radius || evt.getSource() == length) {
			updateModel();
		} else if (evt.getSource() == position || evt.getSource() == rotation) {
			updateOffsetTG();
		}

		if (ArrayUtils.contains(new Object[]{position, rotation, visualise, radius, length}, evt.getSource())) {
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
		model.set(radius.get(), new Vec3(0f, -length.get(), 0f), new Vec3(0f, 1f, 0f), length.get());
	}

	private void updateOffsetTG() {
		widget.setTransform(getOffset());
	}

	public Mat4 getOffset() {
		return new Mat4().translate(position.get()).rotateEulerDeg(rotation.get());
	}

	@Override
	public float getDistanceTo(Vec3 point) {
		// With no transform there is no world placement, so the largest float is returned.
		if (getTransform() == null) {
			return Float.MAX_VALUE;
		}
		Vec3 closestPoint = getClosestPointTo(point);
		float distance = closestPoint.distance(point);
		return distance;
	}

	@Override
	public Vec3 getClosestPointTo(Vec3 p) {
		if (getTransform() == null) {
			return new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		}
		// World transform combined with the local offset; its inverse puts the cylinder on the
		// local y axis through the origin.
		Mat4 cylinderToWorld = getTransform().getWorldTransform().mul_(getOffset());
		Mat4 worldToCylinder = new Mat4(cylinderToWorld).invert_();
		Vec3 cylinderToPoint = worldToCylinder.transformAsPoint(new Vec3(p));
		
		// length is passed as the half-height, so y is clamped to -length..length.
		Vec3 closestPointCylinder = unsignedCylinderPoint(cylinderToPoint, radius.get(), length.get());
		Vec3 closestPoint = cylinderToWorld.transformAsPoint(closestPointCylinder);
		return closestPoint;
	}

	// distance functions...
	public static float signedCylinder(Vec3 p, float radius, float height) {
		float d1 = MathUtils.length(p.x, p.z, 0.0f) - radius;
		float d2 = Math.abs(p.y) - height;
		float d3 = MathUtils.length(Math.max(0.0f,d1),Math.max(0.0f,d2), 0.0f);
		return Math.min(Math.max(d1,d2), 0.0f) + d3;
	}

	public static Vec3 unsignedCylinderPoint(Vec3 p, float radius, float height) {
		Vec3 f = new Vec3(p);
		// Example: radius 1, height 2, p=(3,5,4) gives y clamped to 2 and a radial length of 5
		// scaled by 1/5, so the result is (0.6,2,0.8).
		float tmpY = Math.min(height, Math.max(-height, f.y));
		// y is zeroed so the length below measures only the xz distance from the axis.
		f.y = 0;
		float len = f.length();
		// Points within the radius keep their x and z; the len > 0 check keeps radius/len from
		// dividing by zero.
		if (len > 0.0f && len > radius) {
			f.scale(radius/len);
		}
		f.y = tmpY;
		return f;
	}
}
