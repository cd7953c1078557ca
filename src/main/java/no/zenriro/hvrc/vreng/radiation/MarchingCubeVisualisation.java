/*
 * Computes dose rates on the parameter grid and turns them into marching-cube geometry under a
 * non-pickable branch group that follows the object's transform. One MarchingCube is created when
 * createCallable first runs and is reused by later tasks. Each task reads visibility and display
 * options when it is created. Its call() evaluates radiation at the grid's world coordinates. Its
 * show() either updates and attaches the geometry, or detaches it when hidden or cancelled.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.concurrent.Callable;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.marchingcube.MarchingCube;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.universe.ViewingPlatform;

@I18N
public class MarchingCubeVisualisation extends Visualisation {
	//----------------------------------------------------------
	//	Properties
	//----------------------------------------------------------
	@I18N(bundle="no/zenriro/hvrc/rad/vis/vis") public final Property<Boolean> showWireframe = addObjectProperty("ShowWireframe", true);
	@I18N(bundle="no/zenriro/hvrc/rad/vis/vis") public final Property<Boolean> showOnlySurroundingRange = addObjectProperty("ShowOnlySurroundingRange", false);

	//----------------------------------------------------------
	//	Attributes
	//----------------------------------------------------------
	private TransformGroup tg = SGUtils.createTransformGroup();
	private BranchGroup rootBG = SGUtils.wrapInBrancGroup(tg);
	private MarchingCube marchingCube;

	//----------------------------------------------------------
	//	Constructors
	//----------------------------------------------------------
	/**
	 * Constructs a marching cube visualisation instance.
	 */
	public MarchingCubeVisualisation() {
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
		// Created lazily because it needs the viewing platform from the SceneGraphSystem.
		if (marchingCube == null) {
			ViewingPlatform vp = getSystem(SceneGraphSystem.class).getViewer().getViewingPlatform();
			marchingCube = new MarchingCube(vp);
		}
		// Null parameters are handled the same as hidden, so call() never dereferences them.
		final boolean show = visible.get() && params != null;
		final boolean showWireframeFinal = showWireframe.get();
		final boolean showOnlySurroundingRangeFinal = showOnlySurroundingRange.get(); 
		return new RadiationSystem.VisualisationTask() {
			float[] doseRates;
			@Override
			public RadiationSystem.VisualisationTask call() throws Exception {
				if (show)
					doseRates = params.calculator.getRadiation(progress, params.grid.createWorldCoordsRef());
				return this;
			}
			@Override
			public void show() {
				// A cancelled run may leave incomplete dose rates, so the old geometry is removed
				// instead of being updated.
				if (!show || progress.isCancelled()) {
					if (marchingCube.getGeometry().getParent() != null)
						marchingCube.getGeometry().detach();
				}
				else {
					// Options are applied before updateGeometry so the rebuilt geometry uses them.
					marchingCube.setShowWireframe(showWireframeFinal);
					marchingCube.setShowOnlySurrounding(showOnlySurroundingRangeFinal);
					marchingCube.updateGeometry(params, doseRates);
					// The reused geometry node is added only once, because a node that already has
					// a parent cannot be added again.
					if (marchingCube.getGeometry().getParent() == null)
						tg.addChild(marchingCube.getGeometry());
				}
			}
		};
	}
}
