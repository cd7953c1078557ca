/*
 * Sphere-shaped collider whose physics shape and editor widget follow the Radius and Position
 * properties. The Bullet shape is a unit sphere scaled by the radius, so a radius change only
 * rescales it, and the ResizableSphere inside the widget is resized to match. Position becomes the
 * translation returned by getOffset, which also places the widget.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.shapes.SphereShape;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableSphere;
import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.vecmath.Tuple3f;

@I18N
public class SphereCollider extends Collider {

	private final ResizableSphere			model					= new ResizableSphere();
	private final Widget3D					widget					= new Widget3D(model.getRootBG());

	public final Property<ColliderType>		type					= addMethod("Type");
	public final Property<Float>			mass					= addMethod("Mass");
	/**
	 * Clamped so the scale never reaches zero; with the default 0.5 the unit sphere is scaled by
	 * (0.5, 0.5, 0.5).
	 */
	public final Property<Float>			radius					= addObjectProperty("Radius", 0.5f).clamp(0.0001f,
			Float.MAX_VALUE);
	public final Property<Vec3>				position				= addObjectProperty("Position", new Vec3(0, 0, 0));
	public final Property<Boolean>			visualise				= addMethod("Visible", widget);

	/**
	 * propertyChange re-announces a change from any of these sources as a
	 * "ScenegraphContentChanged" event.
	 */
	private final Object[]					propertiesThatChangesModel	= new Object[] { position, visualise, radius };

	private SphereShape						sphereShape;

	public SphereCollider() {
		float r = radius.get();
		// A radius of 1 here lets the local scaling equal the wanted radius directly.
		sphereShape = new SphereShape(1);
		sphereShape.setLocalScaling(new BulletVec3(r, r, r));
		init(sphereShape);
		updateModel();
	}

	// --- PropertyChangeListener overrides ---

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == radius) {
			float r = radius.get();
			sphereShape.setLocalScaling(new BulletVec3(r, r, r));
			updateModel();
		}
		else if (evt.getSource() == position) {
			updateOffsetTG();
		}

		// Runs after the specific handling above, so the model and widget are already updated when
		// listeners hear of the change.
		if (ArrayUtils.contains(propertiesThatChangesModel, evt.getSource())) {
			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
		}
	}

	// --- Collider overrides ---

	@Override
	public Widget3D getWidget() {
		return widget;
	}

	@Override
	public Mat4 getOffset() {
		return new Mat4().translate((Tuple3f) position.get());
	}

	// --- Private methods ---

	private void updateModel() {
		// The sphere is modelled at the origin; updateOffsetTG places it through the widget
		// transform.
		model.set(new Vec3(), radius.get());
	}

	private void updateOffsetTG() {
		widget.setTransform(getOffset());
	}
}
