/*
 * Shows a torus built from its radius, tube radius and division counts, shifted by an offset
 * derived from center. update rebuilds the Shape3D inside a Widget3D, then positions the widget. A
 * center change only repositions it, and an appearance change is applied to the existing shape.
 * The widget is added to the owning object's transform on attach and removed before detach, and
 * geometry or position changes tell listeners the scene-graph content changed.
 */
package no.zenriro.hvrc.vreng.primitives;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Shape3D;

@I18N
public class Torus extends SimulationComponent {
	public final Property<Float> radius = addObjectProperty("Radius", 0.5f);

	public final Property<Float> tubeRadius = addObjectProperty("TubeRadius", 0.1f);

	public final Property<Vec3> center = addObjectProperty("Center", new Vec3(0, -1, 0));

	public final Property<Integer> verticalDivisions = addObjectProperty("VerticalDivisions", 16);

	public final Property<Integer> horizontalDivisions = addObjectProperty("HorizontalDivisions", 16);

	public final Property<Appearance> appearance = addObjectProperty("Appearance", AppearanceType.createAppearanceInstance());

	private final Widget3D widget = new Widget3D(SGUtils.createBranchGroup());

	private Shape3D shape;

	public Torus() {
		// Limits of 3..1000 and 2..1000 are set before the first build uses the division counts.
		verticalDivisions.clamp(3, 1000);
		horizontalDivisions.clamp(2, 1000);

		// Building here makes shape non-null before propertyChange can set an appearance on it.
		update();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		final Object source = event.getSource();

		if (source == radius || source == tubeRadius || source == verticalDivisions || source == horizontalDivisions) {
			update();
			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
		} else if (source == center) {
			updateCenter();
			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
		} else if (source == appearance) {
			shape.setAppearance(appearance.get());
		}
	}

	/**
	 * Offsets the widget by the extents (radius + tubeRadius, tubeRadius, radius + tubeRadius),
	 * scaled by center through Vec3.scale and then negated; radius 0.5 and tube radius 0.1 give
	 * extents (0.6, 0.1, 0.6).
	 */
	private void updateCenter() {
		final float centerX = radius.get() + tubeRadius.get();
		final float centerY = tubeRadius.get();
		final float centerZ = radius.get() + tubeRadius.get();

		widget.setTransform(new Mat4().setTranslation_(new Vec3(centerX, centerY, centerZ).scale(center.get()).scale(-1.0)));
	}

	private void update() {
		replaceShape();
    	updateCenter();
	}

	/**
	 * Creates new geometry and makes it the widget's only content; the capability bit lets later
	 * appearance changes reach the live shape.
	 */
	private void replaceShape() {
		shape = new no.zenriro.hvrc.utils.j3d.geometry.Torus(radius.get(), tubeRadius.get(), verticalDivisions.get(),
			horizontalDivisions.get());
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setAppearance(appearance.get());

		widget.removeAllContent();
    	widget.addContent(new ContentGroup(this, shape));
	}

	@Override
	protected void attachedToWorld() {
		getSimulationObject().getTransform().addContent(widget);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(widget);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));

	}
}
