/*
 * Renders a radiation isosurface for one simulation object under a non-pickable branch group that
 * follows the object's transform. createCallable reads visibility and parameters once and returns
 * a task in two steps: call() builds an IsosurfaceMesh and show() pushes it into the single reused
 * Isosurface, then attaches or detaches that geometry. attachedToWorld and willBeDetachedFromWorld
 * add and remove the branch group, so the branch group is in the scene only while the object is in
 * the world.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.concurrent.Callable;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.isosurface.Isosurface;
import no.zenriro.hvrc.rad.vis.isosurface.IsosurfaceMesh;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;

@I18N
public class IsosurfaceVisualisation extends Visualisation {
	//----------------------------------------------------------
	//	Properties
	//----------------------------------------------------------
	@I18N(bundle="no/zenriro/hvrc/rad/vis/vis") public final Property<Boolean> showWireframe = addObjectProperty("ShowWireframe", true);


	//----------------------------------------------------------
	//	Attributes
	//----------------------------------------------------------
	private BranchGroup rootBG = SGUtils.createBranchGroup();
	private Isosurface isosurface = new Isosurface();


	//----------------------------------------------------------
	//	Constructors
	//----------------------------------------------------------
	/**
	 * Constructs an isosurface visualisation instance.
	 */
	public IsosurfaceVisualisation() {
		// Keeps scene picking from hitting the visualisation geometry.
		rootBG.setPickable(false);
	}

	protected void attachedToWorld() {
		getSimulationObject().getTransform().addContent(rootBG);
	}

	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(rootBG);
	}

	//----------------------------------------------------------
	//	Methods
	//----------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public Callable<RadiationSystem.VisualisationTask> createCallable(final GeometryParameters params, final PollableProgressTree progress) {
		// Captured once, so later changes to visible do not affect this task; null parameters are
		// handled the same as hidden.
		final boolean show = visible.get() && params != null; 
		return new RadiationSystem.VisualisationTask() {
			IsosurfaceMesh mesh;
			@Override
			public RadiationSystem.VisualisationTask call() throws Exception {
				// When hidden the mesh stays null, and show() takes the detach branch without
				// reading it.
				if (show)
					mesh = new IsosurfaceMesh(params, progress);
				return this;
			}
			@Override
			public void show() {
				if (show) {
					isosurface.updateGeometry(mesh, true, showWireframe.get());
					// The same geometry node is reused across tasks, and Java 3D rejects adding a
					// node that already has a parent, so it is added only once.
					if (isosurface.getGeometry().getParent() == null)
						rootBG.addChild(isosurface.getGeometry());
				}
				else if (isosurface.getGeometry().getParent() != null)
					isosurface.getGeometry().detach();
			}
		};
	}

}
