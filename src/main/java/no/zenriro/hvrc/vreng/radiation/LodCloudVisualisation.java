/*
 * Shows the radiation field as a level-of-detail point cloud, limited by point count, point size,
 * a double point set option and a minimum cell size. createCallable reads all settings and the
 * viewing platform on the calling thread and passes them to a task. The task's call() builds a
 * LodCloudMesh and its show() replaces the transform group's contents with the new cloud. The
 * non-pickable root branch is attached to the object's transform only while the object is in the
 * world.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.concurrent.Callable;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.cloud.LodCloud;
import no.zenriro.hvrc.rad.vis.cloud.LodCloudMesh;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.universe.ViewingPlatform;

@I18N
public class LodCloudVisualisation extends Visualisation {
	//----------------------------------------------------------
	//	Properties
	//----------------------------------------------------------
	public final Property<Integer> maxPoints	= addObjectProperty("MaxPoints", 10000);
	@I18N(bundle="no/zenriro/hvrc/rad/vis/vis", key="PointSize")
	public final Property<Integer> pSize		= addObjectProperty("pSize", 10);
    @I18N(bundle="no/zenriro/hvrc/rad/vis/vis", key="Use_double_set_of_points")
    public final Property<Boolean> use2Points	= addObjectProperty("Use2Points", true);
    public final Property<Float> minCellSize = addObjectProperty("MinCellSize", 0.25f);

	//----------------------------------------------------------
	//	Attributes
	//----------------------------------------------------------
	private TransformGroup tg = SGUtils.createTransformGroup();
	/**
	 * The root branch stays attached while show() swaps the children of the transform group inside
	 * it.
	 */
	private BranchGroup rootBG = SGUtils.wrapInBrancGroup(tg);

	//----------------------------------------------------------
	//	Constructors
	//----------------------------------------------------------
	/**
	 * Constructs a point mesh visualisation instance.
	 */
	public LodCloudVisualisation() {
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
		// Needs the SceneGraphSystem and its viewer to exist when the task is created; the cloud
		// geometry is built against this viewing platform.
		final ViewingPlatform viewNode = getSystem(SceneGraphSystem.class).getViewer().getViewingPlatform();
		final boolean show = visible.get() && params != null;
		// Settings are copied so that edits made while the task runs do not change its result.
		final int maxPointsFinal = maxPoints.get();
		final int pSizeFinal = pSize.get();
        final boolean use2PointsFinal = use2Points.get();
        final float minCellSizeFinal = minCellSize.get();
		return new RadiationSystem.VisualisationTask() {
			LodCloudMesh lodCloud;
			@Override
			public RadiationSystem.VisualisationTask call() throws Exception {
				if (show)
					lodCloud = new LodCloudMesh(params, maxPointsFinal, minCellSizeFinal, progress);
				return this;
			}
			@Override
			public void show() {
				// The previous cloud is always removed first, so a hidden task leaves the group
				// empty.
				tg.removeAllChildren();
				if (show)
					tg.addChild(LodCloud.createLodCloudMeshGeometry(lodCloud, pSizeFinal, use2PointsFinal, viewNode));
			}
		};
	}
}
