/*
 * Represents a box in its own offset frame that reports the distance and closest point to a world
 * position. Width, height and depth are clamped property values; changing them resizes the visible
 * model and the Bullet shape, while changing position or rotation moves the widget. A query maps
 * the point into box space through the inverse of the object's world transform combined with
 * getOffset, clamps it to the box, and maps the result back. The widget is added to the owning
 * object's transform when attached to the world and removed before detaching.
 */
package no.zenriro.hvrc.vreng.distance;

import com.bulletphysics.collision.shapes.BoxShape;

import java.awt.Color;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableBox;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.vreng.bullet.BulletVec3;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.vecmath.Color3f;

public class DistanceBox extends DistanceObject {

	private final ResizableBox model = new ResizableBox();
	private final Widget3D widget = new Widget3D(model.getRootBG());
	
	/**
	 * Lower clamp for each size property, so half-extents stay positive and the box never
	 * collapses to zero.
	 */
	public static final float MIN_SIZE = 0.0001f;

	public final Property<Float> width = addObjectProperty("Width", 1f).clamp(MIN_SIZE, Float.MAX_VALUE);
	public final Property<Float> height = addObjectProperty("Height", 1f).clamp(MIN_SIZE, Float.MAX_VALUE);
	public final Property<Float> depth = addObjectProperty("Depth", 1f).clamp(MIN_SIZE, Float.MAX_VALUE);
	public final Property<Vec3> position = addObjectProperty("Position", new Vec3(0f, 0f, 0f));
	public final Property<Vec3> rotation = addObjectProperty("Rotation", new Vec3(0f, 0f, 0f));
	public final Property<Boolean> visualise = addMethod("Visible", widget);
	public final Property<Color> color = addMethod("Color");

	/**
	 * Created with half extents taken from the size; later size changes set its local scaling from
	 * the full width, height and depth.
	 */
	private final BoxShape boxShape = new BoxShape(new BulletVec3(getLocalScaling().scale(0.5)));

	public DistanceBox() {
		Material material = new Material();
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		Appearance ap = new Appearance();
		ap.setMaterial(material);
		model.setAppearance(ap);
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

	private Vec3 getLocalScaling() {
		return new Vec3(width.get(), height.get(), depth.get());
	}

	@Override
	public void propertyChange(java.beans.PropertyChangeEvent evt) {
		// Size edits both rescale the shape and rebuild the model bounds; offset edits only move
		// the widget.
		if (evt.getSource() == width || evt.getSource() == height || evt.getSource() == depth) {
			boxShape.setLocalScaling(new BulletVec3(getLocalScaling()));
			updateModel();
		} else if (evt.getSource() == position || evt.getSource() == rotation) {
			updateOffsetTG();
		}

		// Colour changes are not in this list, so only geometry, placement and visibility edits
		// announce a scene graph change.
		if (ArrayUtils.contains(new Object[]{position, rotation, visualise, width, height, depth}, evt.getSource())) {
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
		model.setBounds(getBBox());
	}

	private BBox getBBox() {
		// Bounds are centred on the local origin, so a 2 x 4 x 6 box spans -1..1, -2..2 and -3..3.
		Vec3 lower = new Vec3(-width.get() / 2, -height.get() / 2, -depth.get() / 2);
		Vec3 upper = new Vec3(width.get() / 2,height.get() / 2, depth.get() / 2);
		return new BBox(lower, upper);
	}

	private void updateOffsetTG() {
		widget.setTransform(getOffset());
	}
	
	public Mat4 getOffset() {
		return new Mat4().translate(position.get()).rotateEulerDeg(rotation.get());
	}

	@Override
	public float getDistanceTo(Vec3 point) {
		// Without a transform the box has no world placement, so it reports the largest float, and
		// a nearest-object search using a strict less-than never picks it.
		if (getTransform() == null) {
			return Float.MAX_VALUE;
		}
		// A point inside the box is its own closest point, so the distance is 0 and never
		// negative.
		Vec3 closestPoint = getClosestPointTo(point);
		float distance = closestPoint.distance(point);
		return distance;
	}

	@Override
	public Vec3 getClosestPointTo(Vec3 p) {
		Transform trans = getTransform();
		if (trans == null) {
			return new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		}
		// Object world transform combined with the local offset; its inverse gives box-local
		// coordinates where the box is axis aligned and centred.
		Mat4 boxToWorld = trans.getWorldTransform().mul_(getOffset());
		Mat4 worldToBox = new Mat4(boxToWorld).invert_();
		Vec3 boxToPoint = worldToBox.transformAsPoint(new Vec3(p));
		
		// Example: size (2,4,6) and local point (3,-1,0) clamp to (1,-1,0), one unit away along x.
		Vec3 closestPointBox = unsignedCylinderPoint(boxToPoint, new Vec3(width.get(), height.get(), depth.get()));
		Vec3 closestPoint = boxToWorld.transformAsPoint(closestPointBox);
		return closestPoint;
	}

	// distance functions...
	public static float signedBox(Vec3 p, Vec3 size) {
		Vec3 box = new Vec3(size).scale_(0.5f);
		Vec3 d = new Vec3(p).absolute_().sub_(box);
		return Math.min(d.max(), d.clampMin_(0f).length());
	}

	/**
	 * Like signedBox, but the per-axis excess is clamped at zero first, so any inside point gives
	 * 0.
	 */
	public static float unsignedBox(Vec3 p, Vec3 size) {
		Vec3 box = new Vec3(size).scale_(0.5f);
		return new Vec3(p).absolute_().sub_(box).clampMin_(0f).length();
	}

	/**
	 * Clamps each coordinate of a copy of p to -size/2..size/2, which is the closest point of a
	 * centred box.
	 */
	public static Vec3 unsignedCylinderPoint(Vec3 p, Vec3 size) {
		Vec3 f = new Vec3(p);
		Vec3 top = new Vec3(size).scale_(0.5f);
		Vec3 bot = new Vec3(size).scale_(-0.5f);
		f.clampMax(top);
		f.clampMin(bot);
		return f;
	}
}
