/*
 * Loads a model file, turns its surface into a set of random point sources, and shows how an
 * octree splitter groups those points as seen from a target object. updateModel loads the file,
 * then extractMesh builds the mesh, the total surface area, the random points and the splitter.
 * After that, updateSplitVisualisation splits at the target's position, expressed in this object's
 * local space, and draws the resulting positions. Three child objects hold the points, the mesh
 * and the split result, each with its own visibility property. All of them hang under rootBG,
 * which is added to the transform only while attached to a world.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.Mesh;
import no.zenriro.hvrc.rad.dosim.split.Fractions;
import no.zenriro.hvrc.rad.dosim.split.OctTreeSplitter;
import no.zenriro.hvrc.rad.dosim.split.RandomPointsOnMeshGenerator;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.IndexedMesh;
import no.zenriro.hvrc.utils.j3d.geometry.IndexedTrianglesGeometry;
import no.zenriro.hvrc.utils.lambda.FloatSupplier;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.j3d.Object3D;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SGI18N;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.vecmath.Color3f;

@I18N
public class DebugMeshSurfaceSource extends SimulationComponent {

	private final Object3D pointArrayObject = new Object3D(SGUtils.createBranchGroup());
	private final Object3D meshObject = new Object3D(SGUtils.createBranchGroup());
	private final Object3D splitVisualisation = new Object3D(SGUtils.createBranchGroup());
	/**
	 * The decider instance is shared: the splitter created in extractMesh uses it, and splitFactor
	 * edits its field directly.
	 */
	private OctTreeSplitter.DefaultSplitDecider splitDecision = new OctTreeSplitter.DefaultSplitDecider(5f);

	// public properties
	public final Property<RelativePath> relativePath = addObjectProperty("RelativePath", new RelativePath("", FileType.MODEL));
	public final Property<SimulationObject> target = addObjectProperty("Target", SimulationObject.class);
	public final Property<Integer> maximumNumberOfPointSources = addObjectProperty("MaximumNumberOfPointSources", 64);
	public final Property<Float> surfaceAreaSquareMeter = addObjectProperty("SurfaceAreaSquareMeter", 0f);
	public final Property<Float> minCellAxisLength = addObjectProperty("MinCellAxisLength", 0.1f);

	/**
	 * Each of these binds the Visible setter of one child object, so toggling it hides or shows
	 * that layer without rebuilding anything.
	 */
	public final Property<Boolean> showPoints = addMethod("Visible", pointArrayObject, "ShowPoints");
	public final Property<Boolean> showMesh = addMethod("Visible", meshObject, "ShowMesh");
	public final Property<Boolean> showSplit = addMethod("Visible", splitVisualisation, "Showsplit");
	/**
	 * Changing this field only triggers a new split; the splitter and points are not rebuilt.
	 */
	public final Property<Boolean> splitFactor = addField("factor", splitDecision);

	/**
	 * host branchgroup for the graphical representation
	 * Do not detach this from the scene graph.
	 */
	private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(new Node[]{pointArrayObject, meshObject, splitVisualisation});
	/**
	 * The fixed seed makes a new instance produce the same first point set; the generator is not
	 * reset, so each reload continues the sequence and yields different points.
	 */
	private final Random random = new Random(123L);
	private final FloatSupplier randomSupplier = () -> random.nextFloat();
	private Mesh mesh;
	private OctTreeSplitter octTreeSplitter;
	private Fractions fractions = new Fractions();
	/**
	 * Starting below any counter value ensures the first update with a target performs a split.
	 */
	private long lastUpdatedSplitVisualisation = -1;


	@EventMethod(runInEditor = true)
	public void update(float deltaSeconds) {
		// Re-splitting happens only when the target's transform path changed after the last split,
		// so a still target costs nothing per frame.
		if (target.get() != null && target.get().getTransform().getLastChangeToPath() > lastUpdatedSplitVisualisation)
			updateSplitVisualisation();
	}


	@EventMethod
	public void updateSplitVisualisation() {
		SimulationObject obj = target.get();
		if (obj != null) {
			// Before a model has loaded there is no splitter, and nothing is drawn.
			if (octTreeSplitter != null) {
				// split at the target position, expressed in this object's local space
				Vec3 worldSpace = obj.getTransform().getWorldTranslation();
				// Inverting this object's world transform converts the target's world position
				// into the space the points were generated in.
				Mat4 toLocal = new Mat4(getTransform().getWorldTransform()).invert_();
				Vec3 localSpace = toLocal.transformAsPoint(new Vec3(worldSpace));
				// The same Fractions instance is reused and refilled by each split.
				octTreeSplitter.split(localSpace, fractions, null);

				List<Vec3> positions = new ArrayList<>(fractions.size());
				for (int i = 0, n = fractions.size(); i < n; i++)
					positions.add(fractions.getPosition(i, new Vec3()));
				splitVisualisation.replaceContent(createPointArrayBG(positions));

				// The counter value is stored so that update can compare it with the target's last
				// change.
				lastUpdatedSplitVisualisation = getChangeCounter().get();
			}
		}
	}


	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		// File, count and cell size changes need a full reload; target and factor changes only
		// need a new split of the existing points.
		if (event.getSource() == relativePath || event.getSource() == maximumNumberOfPointSources || event.getSource() == minCellAxisLength) {
			updateModel();
		} else if (event.getSource() == target || event.getSource() == splitFactor)
			updateSplitVisualisation();
	}


	public void updateModel() {
		World world = getWorld();
		Progress progress = getProgress();
		// Without a world there is no project to resolve the path against, so calls made before
		// attach do nothing.
		if (progress == null || world == null)
			return; // nothing to do
		Object handle = progress.start(SGI18N.get("Loading") + " " + relativePath.get().getName());
		try {
			URL url = world.getProject().toURL(relativePath.get());
			Scene scene = PluggableLoader.load(url);
			// A failed load only logs and leaves the previous mesh, points and splitter in place;
			// finally still stops the progress entry.
			if (scene instanceof PluggableLoader.Error) {
				PluggableLoader.Error loaderError = (PluggableLoader.Error) scene;
				System.err.println(getClass().getSimpleName() + ".reload failed load " + url + ". because: " + loaderError.getDescription());
				return;
			}
			SGUtils.replaceSharedGroupsWithClones(scene.getSceneGroup());

			// extract mesh from j3d scene
			extractMesh(scene.getSceneGroup());
			BranchGroup mrbg = SGUtils.wrapInBrancGroup(new Node[]{new Shape3D(new IndexedTrianglesGeometry(new IndexedMesh(mesh.coords, mesh.indices)).geom, BoxShield.colorApp(new Color3f(0.5f, 0.1f, 0.5f)))});
			meshObject.replaceContent(mrbg);

			// The new splitter is applied at once, so the split layer matches the reloaded points.
			updateSplitVisualisation();

			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", "")); // notify 3d window
		} finally {
			progress.stop(handle);
		}
	}


	private BranchGroup createPointArrayBG(List<Vec3> vertices) {
		// One point is drawn per position, all in green.
		PointArray pa = new PointArray(vertices.size(), PointArray.COORDINATES);
		pa.setCoordinates(0, Vec3.toPackedFloats(vertices));

		Shape3D shape3D = new Shape3D(pa, BoxShield.colorApp(new Color3f(0f, 1f, 0f)));
		return SGUtils.wrapInBrancGroup(new Node[]{shape3D});
	}


	/**
	 * Extract world space coords and indices from the jogamp3d loaded scene.
	 *
	 * @param sceneGroup The j3d scene group.
	 */
	private void extractMesh(BranchGroup sceneGroup) {
		// Coordinates come out in the loaded scene's world space, which is the space the points
		// and splitter work in.
		GeometryExtractor ge = GeometryExtractor.extractInWorldSpace(sceneGroup);

		float[] coords = ge.getCoords();
		int[] indices = ge.getIndices();
		mesh = new Mesh(coords, indices);

		float areaTotal = ArrayUtils.sum(RandomPointsOnMeshGenerator.getAreaPerTriangle(mesh));
		// Setting this property fires a change event, but propertyChange does not react to it, so
		// no reload loop follows.
		surfaceAreaSquareMeter.set(areaTotal);

		// The point count equals maximumNumberOfPointSources, and the splitter must be rebuilt
		// from these points because it keeps no link to the mesh.
		List<Vec3> source = RandomPointsOnMeshGenerator.generateRandomPointsOnSurface(mesh, randomSupplier, maximumNumberOfPointSources.get());
		octTreeSplitter = OctTreeSplitter.create(source, minCellAxisLength.get(), splitDecision);

		pointArrayObject.replaceContent(createPointArrayBG(source));
	}


	@Override
	protected void attachedToWorld() {
		super.attachedToWorld();
		// The model is loaded before rootBG is added, because updateModel needs the world that
		// attach has just set up.
		updateModel();

		// add the visualisation to the 3d scene graph
		getSimulationObject().getTransform().addContent(rootBG);

		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", "")); // notify 3d window
	}


	@Override
	protected void willBeDetachedFromWorld() {
		super.willBeDetachedFromWorld();
		// remove from 3d scene graph
		getSimulationObject().getTransform().removeContent(rootBG);

		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", "")); // notify 3d window
	}

}
