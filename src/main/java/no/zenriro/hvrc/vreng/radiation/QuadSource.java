/*
 * A rectangular isotope source measuring width by height. A thin box shows it and is resized
 * whenever either property changes. createImmutableSource passes the size together with a matrix
 * derived from the object's world transform.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableQuadSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableBox;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix4f;

@I18N
public class QuadSource extends IsotopeSource {
	public final Property<Float> width = addObjectProperty("Width", 1f);
	public final Property<Float> height = addObjectProperty("Height", 1f);

	/**
	 * The box's root is wrapped in content, and that group is what gets added to and removed from
	 * the transform.
	 */
	private final ResizableBox model;
	private final ContentGroup content;

	public QuadSource() {
		model = new ResizableBox();
		content = new ContentGroup(this, model.getRootBG());
		model.setAppearance(BoxShield.colorApp(new Color3f(1f, 0f, 1f)));
		updateModel();
	}

	public ImmutableSource createImmutableSource() {
		Transform t = getTransform();
		// The world transform is rotated by Euler angles (90, 0, 0) in degrees. Without a
		// transform, the literal identity matrix is used instead.
		Matrix4f trans = (t != null ? t.getWorldTransform().rotateEulerDeg(90f, 0, 0).getMatrix4f() : new Matrix4f(new float[] { 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f }));
		return new ImmutableQuadSource(0, getActivities(), getShielding(), width.get(), height.get(), trans);
	}

	public void propertyChange(PropertyChangeEvent e) {
		// The superclass handles the event first; only width or height changes resize the box.
		super.propertyChange(e);
		if (e.getSource() == width || e.getSource() == height) updateModel();
	}

	public void updateModel() {
		float w = width.get();
		float h = height.get();
		// The box is centred on the local origin in X and Z and is 0.01 thick in Y; for example,
		// w=2 and h=1 give x from -1 to 1 and z from -0.5 to 0.5.
		model.setBounds(new BBox(new Vec3(-w/2, 0f, -h/2), new Vec3(w/2, .01f, h/2)));
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	protected void attachedToWorld() {
		getSimulationObject().getTransform().addContent(content);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(content);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}
}
