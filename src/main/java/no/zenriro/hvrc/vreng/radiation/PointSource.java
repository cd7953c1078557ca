/*
 * An isotope source at a single point. While attached, it shows a small magenta sphere on its
 * object's transform, and it reports its world translation as the source position.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutablePointSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableSphere;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.vecmath.Color3f;

@I18N
public class PointSource extends IsotopeSource {
	/**
	 * A sphere of radius 0.1 at the local origin, coloured with RGB (1, 0, 1).
	 */
	private final ResizableSphere model = new ResizableSphere();

	public PointSource() {
		model.set(new Vec3(), 0.1f);
		model.setAppearance(BoxShield.colorApp(new Color3f(1f, 0f, 1f)));
	}

	public ImmutableSource createImmutableSource() {
		Transform t = getTransform();
		// Without a transform, the source sits at the origin.
		Vec3 position = (t != null ? t.getWorldTranslation() : new Vec3());
		return new ImmutablePointSource(0, getActivities(), getShielding(), position);
	}

	protected void attachedToWorld() {
		getSimulationObject().getTransform().addContent(model.getRootBG());
		// The ScenegraphContentChanged event tells listeners that the sphere was added; detaching
		// sends the same event after removing it.
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(model.getRootBG());
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}
}
