/*
 * Defines a radiation shield shaped as a cylinder, optionally hollowed by an inner cylinder, and
 * keeps its 3D look matched to its properties. Any change to a dimension or the material rebuilds
 * the geometry under a fixed root group. The ContentGroup hook adds that root group to the
 * object's transform when the shield is attached to a world and removes it on detach. createShield
 * reads the same four dimensions plus the object's current world transform to build the
 * calculation model.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableHollowCylinderShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.geometry.Pipe;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Cylinder;

/**
 * A shield in the shape of a geometric cylinder.
 */
@I18N
public class CylinderShield extends Shield {

	// public properties
	public final Property<Float> radius = addObjectProperty("Radius", 1.0f);
	/**
	 * Inner dimensions describe the cavity; with the defaults of zero the shield is drawn as an
	 * outer solid plus an empty inner cylinder.
	 */
	public final Property<Float> innerRadius = addObjectProperty("InnerRadius", 0.0f);
	public final Property<Float> height = addObjectProperty("Height", 1.0f);
	public final Property<Float> innerHeight = addObjectProperty("InnerHeight", 0.0f);
	/**
	 * host branchgroup for the graphical material.
	 * Do not detach this from the scene graph.
	 */
	private final BranchGroup rootBG = SGUtils.createBranchGroup();

	/**
	 * hook for world attach / detach
	 */
	private final ContentGroup content = new ContentGroup(this, rootBG);


	/**
	 * Geometry is built at once, so rootBG already has content before the shield is ever attached
	 * to a world.
	 */
	public CylinderShield() {
		updateModel();
	}


	@Override
	public ImmutableShield createShield() {
		// The pose is read at call time, so a shield moved later needs createShield to be called
		// again to place it correctly.
		Mat4 t = getSimulationObject().getComponent(Transform.class).getWorldTransform();
		return new ImmutableHollowCylinderShield(material.get(), useBuildup.get(),
				radius.get(), height.get(),
				innerRadius.get(), innerHeight.get(),
				t.getMatrix4f());
	}


	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		Object src = event.getSource();
		// The material case also rebuilds because the colour comes from the material.
		if (src == radius || src == innerRadius || src == height || src == innerHeight)
			updateModel();
		else if (src == material)
			updateModel();
	}


	@Override
	public void updateModel() {
		Appearance app = BoxShield.colorApp(getMaterialColor());

		float r = radius.get(), r_i = innerRadius.get();
		float h = height.get(), h_i = innerHeight.get();
		// Everything is lifted by half the height, so for h = 2 the group sits at y = 1 and the
		// shape's base rests on the local origin instead of being centred on it.
		TransformGroup tg = new TransformGroup(new Mat4().translate(0, h / 2, 0));

		// The cavity runs the full height, so the shape is an open tube; for r = 1 and r_i = 0.25
		// the pipe wall is 0.75 thick, and culling is off so the inner faces show.
		if ((h_i >= h) && (r_i < r)) {
			app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
			Pipe pipe = new Pipe(r, h, r - r_i);
			pipe.setAppearance(app);
			tg.addChild(pipe);
		} else if ((r_i >= r) && (h_i < h)) {
			TransformGroup tg1 = new TransformGroup(new Mat4().translate(0, h / 2 - (h - h_i) / 4, 0));
			TransformGroup tg2 = new TransformGroup(new Mat4().translate(0, -(h / 2 - (h - h_i) / 4), 0));
			tg1.addChild(new Cylinder(r, (h - h_i) / 2, app));
			tg2.addChild(new Cylinder(r, (h - h_i) / 2, app));
			tg.addChild(tg1);
			tg.addChild(tg2);
		} else if (!(h_i >= h && r_i >= r)) {
			Appearance app2 = BoxShield.colorApp(getMaterialColor());
			// The outer body is drawn translucent and the inner one more translucent, with front
			// faces culled so only its far side shows through.
			app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.2f));
			app2.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.4f));
			app2.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_FRONT, 0));
			tg.addChild(new Cylinder(r, h, app));
			tg.addChild(new Cylinder(r_i, h_i, app2));
		}

		// Only the children are swapped, so rootBG itself stays in the scene graph across
		// rebuilds.
		rootBG.removeAllChildren();
		rootBG.addChild(SGUtils.wrapInBrancGroup(new Node[]{tg}));

		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", "")); // notify 3d window
	}


	@Override
	protected void attachedToWorld() {
		super.attachedToWorld();
		// add simulation content to 3d scene graph
		getSimulationObject().getTransform().addContent(content);

		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", "")); // notify 3d window
	}


	@Override
	protected void willBeDetachedFromWorld() {
		super.willBeDetachedFromWorld();
		// remove simulation content from 3d scene graph
		getSimulationObject().getTransform().removeContent(content);

		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", "")); // notify 3d window
	}


}
