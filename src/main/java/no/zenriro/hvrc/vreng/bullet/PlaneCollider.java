/*
 * Provides an infinite static ground plane with normal +Y through the origin, mass 0 and kinematic
 * type, plus a thin 20 by 20 box widget that shows where it lies.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.shapes.StaticPlaneShape;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableBox;

@I18N
public class PlaneCollider extends Collider {
	/* Widget components. */
	private final ResizableBox model = new ResizableBox();
	private final Widget3D widget = new Widget3D(model.getRootBG());

	/* Internal properties. */
	public final Property<Boolean> visualise = addMethod("Visible", widget);

	public PlaneCollider() {
		init(new StaticPlaneShape(new BulletVec3(0, 1, 0), 0));
		setMass(0);
		setType(ColliderType.KINEMATIC);
		model.setBounds(new BBox(new Vec3(-10, -0.00001f, -10), new Vec3(10,
				0.00f, 10)));
		
		
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only the Visible property triggers a scenegraph notification; other events are ignored
		// here rather than passed to the superclass.
		if (event.getSource() == visualise) {
			notifyPropertyChanged(new PropertyChangeEvent(this,
					"ScenegraphContentChanged", "", ""));
		}
	}

	@Override
	public Widget3D getWidget() {
		return widget;
	}

}
