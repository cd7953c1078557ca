/*
 * Shows the radiation field as a Gaussian point cloud attached to the owning object's transform. A
 * pickable-off branch group is added to and removed from the scene graph as the component attaches
 * and detaches. createCallable lazily builds one shared GaussianPointCloud from the viewer's
 * viewing platform. Each task copies the current property values into the cloud and builds the
 * meshes in call, then swaps the geometry into the transform group in show, or detaches it when
 * hidden.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.List;
import java.util.concurrent.Callable;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.cloud.GaussianPointCloud;
import no.zenriro.hvrc.rad.vis.cloud.GaussianPointCloudMesh;
import no.zenriro.hvrc.rad.vis.cloud.PointParameters;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.universe.ViewingPlatform;

@I18N
public class GaussianPointCloudVisualisation extends Visualisation {
	/**
	 * Visualisation type which shows the field using the GaussianPointCloud class.
	 */

	@I18N(bundle = "no/zenriro/hvrc/rad/vis/vis", key = "LOD")
	public final Property<Boolean> useLod = addObjectProperty("UseLod", true);
	@I18N(bundle = "no/zenriro/hvrc/rad/vis/vis", key = "Spreading")
	public final Property<Float> std = addObjectProperty("std", 1.f);
	@I18N(bundle = "no/zenriro/hvrc/rad/vis/vis", key = "y_flattening")
	public final Property<Float> yFlatten = addObjectProperty("YFlatten", 1.f);
	@I18N(bundle = "no/zenriro/hvrc/rad/vis/vis", key = "nPoints")
	public final Property<Integer> nPointsPr = addObjectProperty("nPointsPr", 16000);
	@I18N(bundle = "no/zenriro/hvrc/rad/vis/vis", key = "RADIUS_BETWEEN_SPHERES")
	public final Property<Float> dRadius = addObjectProperty("dRadius", 0.1f);
	@I18N(bundle = "no/zenriro/hvrc/rad/vis/vis", key = "PointSize")
	public final Property<Integer> pSize = addObjectProperty("pSize", 10);
	@I18N(bundle = "no/zenriro/hvrc/rad/vis/vis", key = "Use_double_set_of_points")
	public final Property<Boolean> use2Points = addObjectProperty("Use2Points", true);
	@I18N(bundle = "no/zenriro/hvrc/rad/vis/vis", key = "SPHERICAL")
	public final Property<Boolean> useSpherical = addObjectProperty("UseSpherical", false);
	
	private TransformGroup tg;
	private BranchGroup rootBG;
	
	private GaussianPointCloud gaussianPointCloud = null;

	public GaussianPointCloudVisualisation() {
		tg = SGUtils.createTransformGroup();
		
		rootBG = SGUtils.wrapInBrancGroup(tg);
		// Turning picking off keeps the cloud's geometry out of pick results.
		rootBG.setPickable(false);
	}
	
	
	@Override
	protected void attachedToWorld() {
		// Adds the root branch to the owning object's transform; willBeDetachedFromWorld removes
		// it again.
		getSimulationObject().getTransform().addContent(rootBG);
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(rootBG);
	}

	@Override
	public Callable<RadiationSystem.VisualisationTask> createCallable(GeometryParameters geometryParameters, PollableProgressTree progress) {
		
		// The cloud is created on the first request and reused by all later tasks from this
		// visualisation.
		if(gaussianPointCloud == null) {
			ViewingPlatform viewingPlatform = getSystem(SceneGraphSystem.class).getViewer().getViewingPlatform();
			gaussianPointCloud = new GaussianPointCloud(viewingPlatform);
		}	
		
		// Visibility is captured when the task is created, so call and show agree even if visible
		// changes in between. Null geometry parameters also count as hidden.
		final boolean show = visible.get() && geometryParameters != null;	
		
		return new RadiationSystem.VisualisationTask() {
			List<GaussianPointCloudMesh.Hotspot> gaussianPointCloudMeshes = null;
			
			@Override
			public RadiationSystem.VisualisationTask call() throws Exception {
				if (show){	
					// Property values are read when call runs, not when the task is created.
					gaussianPointCloud.setUseLod(useLod.get());
					gaussianPointCloud.setSTD(std.get());
					gaussianPointCloud.setYFlatten(yFlatten.get());
					gaussianPointCloud.setNPointPr(nPointsPr.get());
					gaussianPointCloud.setdRadius(dRadius.get());
					gaussianPointCloud.setPointParameters(new PointParameters(pSize.get(), use2Points.get()));
					gaussianPointCloud.setUseSpherical(useSpherical.get());
					// The meshes are kept in the task so that show can apply them.
					gaussianPointCloudMeshes = gaussianPointCloud.createGaussianPointCloudMeshes(geometryParameters, progress);
				}
				return this;
			}
			
			@Override
			public void show() {
				if (show) {
					gaussianPointCloud.updateGeometry(gaussianPointCloudMeshes);					
					// The geometry is added only when it has no parent, because Java 3D refuses to
					// give a node a second parent.
					if(gaussianPointCloud.getGeometry().getParent() == null) {
						tg.addChild(gaussianPointCloud.getGeometry());
					}
				}else{
					// When hidden, the geometry is detached but the cloud and its meshes are kept.
					gaussianPointCloud.getGeometry().detach();
				}
			}
		};
	}
}
