/*
 * Models a radiation source spread over the surface of a loaded 3D model. Attaching to a world or
 * changing the model path loads the model, bakes its scene graph into one triangle mesh, records
 * its area and scatters random points over it; changing pointCount only scatters again. The points
 * are kept in the model's own frame and shown as a green point cloud beside a magenta copy of the
 * mesh under the owning object's Transform. createImmutableSource moves the points into world
 * space and builds an oct tree over them, cached until the transform, cell size or point count no
 * longer match.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.Mesh;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableOctTreeSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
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
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.j3d.Object3D;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SGI18N;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.vecmath.Color3f;

@I18N
public class MeshSurfaceSource extends IsotopeSource {

    // Visualises the random sample points on the surface in the editor.
    private final Object3D pointArrayObject = new Object3D(SGUtils.createBranchGroup());

    // Visualises the extracted triangle mesh in the editor.
    private final Object3D meshObject = new Object3D(SGUtils.createBranchGroup());

    // root container for all vreng nodes to be added to the Transform child Group. 
    private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(pointArrayObject, meshObject);

    // Decides when an oct tree cell is split.
    private OctTreeSplitter.DefaultSplitDecider splitDecision =
            new OctTreeSplitter.DefaultSplitDecider(5);

    /**
     * Changing this path reloads the model through propertyChange and updateModel.
     */
    public final Property<RelativePath> modelPath =
            addObjectProperty("ModelPath", new RelativePath("", FileType.MODEL));

    /**
     * Read-only for the user; only extractMesh writes it, through forceSet, as the sum of all
     * triangle areas.
     */
    public final Property<Float> surfaceArea =
            addObjectProperty("SurfaceArea", 0f);

    /**
     * Changing this count scatters a fresh point set through propertyChange;
     * calculateAndSetPointCount can derive it from the surface area.
     */
    public final Property<Integer> pointCount =
            addObjectProperty("PointCount", 1024);

    /** The grid resolution when creating the points to sample on the surface. */
    public final Property<Float> smallestCellSize =
            addObjectProperty("SmallestCellSize", 0.1f);

    /** Determines when cell is split. */
    public final Property<Boolean> splitFactor =
            addField("factor", splitDecision, "SplitFactor");

    public final Property<Boolean> visualisePoints =
            addMethod("Visible", pointArrayObject, "VisualisePoints");

    public final Property<Boolean> visualiseMesh =
            addMethod("Visible", meshObject, "VisualiseMesh");

    /**
     * Unseeded, so each regeneration places the points differently.
     */
    private final Random random = new Random();
    private final FloatSupplier randomSupplier = () -> random.nextFloat();

    /**
     * Points lie in the model's frame, not the world. The list is rebuilt from the mesh rather
     * than saved, and it is read and replaced while holding this property object's lock.
     */
    public final Property<List<Vec3>> randomPointsLocalProp =
            addObjectProperty("RandomPointsLocal", new ArrayList<Vec3>());

    /**
     * Stays null until updateModel first runs with both a world and a progress available.
     */
    private Mesh mesh;

    /**
     * A null value forces getOctTreeCache to rebuild the tree; it is not saved either.
     */
    public final Property<OctTreeCache> octTreeCacheProp =
            addObjectProperty("OctTreeCache", OctTreeCache.class);

    public MeshSurfaceSource() {
        surfaceArea.setReadOnly(true);
        octTreeCacheProp.serialize = false;
        randomPointsLocalProp.serialize = false;
    }

    //@formatter:off
    @Override
    public ImmutableSource createImmutableSource() {
        // The oct tree holds world-space points, so it reflects the current transform of the
        // owning object.
        return new ImmutableOctTreeSource(0, getActivities(), getShielding(), getOctTreeCache().octTreeSplitter);
    }

    
    /**
     * Returns the cached oct tree, or builds a new one when any recorded input no longer matches.
     */
    private OctTreeCache getOctTreeCache() {
        var localToWorld = getSimulationObject().getComponent(Transform.class).getWorldTransform();

        var octTreeCache = octTreeCacheProp.get();

        // For example, after pointCount changes from 1024 to 2048 the list holds 2048 points while
        // totalCount is still 1024, so the tree is rebuilt.
        var invalid =
                octTreeCache == null
                        || !octTreeCache.localToWorld.equals(localToWorld)
                        || smallestCellSize.get() != octTreeCache.octTreeSplitter.minCellAxisLength
                        || randomPointsLocalProp.get().size() != octTreeCache.octTreeSplitter.totalCount;

        if (invalid) {
            var pointsWorldPosition = new ArrayList<Vec3>();
            // Each point is copied into a new Vec3 before transformAsPoint, so the vectors in the
            // local list are not handed to the transform.
            synchronized (randomPointsLocalProp) {for (var p : randomPointsLocalProp.get()) {pointsWorldPosition.add(localToWorld.transformAsPoint(new Vec3(p)));}}
            var octTreeSplitter = OctTreeSplitter.create(pointsWorldPosition,  smallestCellSize.get(), splitDecision);
            octTreeCache = new OctTreeCache(octTreeSplitter, localToWorld);
            // Storing the cache lets later calls reuse the tree while nothing has changed.
            octTreeCacheProp.set(octTreeCache);
        }
        
        return octTreeCache;
    }

    //@formatter:on

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);

        if (event.getSource() == modelPath) {
            updateModel();
        } else if (event.getSource() == pointCount) {
            regeneratePoints();
        }
    }

    @EventMethod
    public void calculateAndSetPointCount() {
        // Needs the mesh from updateModel. Allows one point per square of side smallestCellSize:
        // 10 square units of surface with cells of 0.1 gives 10 / 0.01 = 1000 points. The result
        // is clamped to 1 through 1,000,000, and setting pointCount triggers regeneratePoints.
        var areaPerTri = RandomPointsOnMeshGenerator.getAreaPerTriangle(mesh);
        float totalSurfaceArea = ArrayUtils.sum(areaPerTri);
        float areaPerRandomPoint = smallestCellSize.get() * smallestCellSize.get();
        int surfaceAreaBasedPointCount = Math.round(totalSurfaceArea / areaPerRandomPoint);
        pointCount.set(MathUtils.clamp(surfaceAreaBasedPointCount, 1, 1_000_000));
    }

    public void updateModel() {
        var world = getWorld();
        Progress progress = getProgress();
        // Without a world or a progress reporter the method does nothing, so a model is first
        // loaded only once the source is attached.
        if (progress == null || world == null) {
            return;
        }

        // The token is always stopped in the finally block, even when loading throws.
        Object token = progress.start(SGI18N.get("Loading") + " " + modelPath.get().getName());
        try {
            Scene scene = RadiationModelLoader.loadProjectStream(world.getProject(), modelPath.get());

            BranchGroup sceneGroup = SGUtils.createBranchGroup();
            // A failed load is only printed; an empty group stands in, so the mesh comes out with
            // no triangles.
            if (scene instanceof PluggableLoader.Error error) {
                String msg = getClass().getSimpleName() + " failed to load " + modelPath.get() + ". because: " + error.getDescription();
                System.err.println(msg);
            } else {
                sceneGroup = scene.getSceneGroup();
            }

            SGUtils.replaceSharedGroupsWithClones(sceneGroup);

            extractMesh(sceneGroup);

            // When triangles were found, the loaded scene is shown as a magenta shape built from
            // the extracted mesh; otherwise the scene group itself is shown.
            if (mesh.coords.length > 0) {
                IndexedMesh indexedMesh = new IndexedMesh(mesh.coords, mesh.indices);
                IndexedTrianglesGeometry itg = new IndexedTrianglesGeometry(indexedMesh);
                Shape3D shape3D = new Shape3D(itg.geom, BoxShield.colorApp(new Color3f(1, 0, 1)));
                sceneGroup = SGUtils.wrapInBrancGroup(shape3D);
            }

            meshObject.replaceContent(sceneGroup);

            // regenerate the point cloud object
            regeneratePoints();

            notifyPropertyChanged(
                    new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        } finally {
            progress.stop(token);
        }
    }

    /**
     * Sets the mesh and the read-only surfaceArea from the given scene group.
     */
    private void extractMesh(BranchGroup sceneGroup) {

        // Pulls the whole scene graph into a single mesh. This operation bakes the transform
        // nodes into the coordinates.
        GeometryExtractor geometryExtractor = GeometryExtractor.extractInWorldSpace(sceneGroup);

        mesh = new Mesh(geometryExtractor.getCoords(), geometryExtractor.getIndices());

        this.surfaceArea.forceSet(ArrayUtils.sum(RandomPointsOnMeshGenerator.getAreaPerTriangle(mesh)));
    }

    /**
     * Scatters a new point set only when the mesh has triangles, and clears the oct tree cache so
     * the next source rebuilds its tree. It then redraws whatever list is current. With an empty
     * list the previous display is left untouched.
     */
    private void regeneratePoints() {
        synchronized (randomPointsLocalProp) {
            if (mesh != null && mesh.indices.length > 0) {
                randomPointsLocalProp.set(
                        RandomPointsOnMeshGenerator.generateRandomPointsOnSurface(mesh, randomSupplier, pointCount.get()));
                octTreeCacheProp.set(null);
            }
        }

        var randomPoints = randomPointsLocalProp.get();
        if (randomPoints.size() > 0) {
            var randomPointsGeom = new PointArray(randomPoints.size(), PointArray.COORDINATES);
            // The point array is filled from one packed float array holding three values per
            // point.
            randomPointsGeom.setCoordinates(0, Vec3.toPackedFloats(randomPoints));

            Shape3D randomPointsShape = new Shape3D(randomPointsGeom, BoxShield.colorApp(new Color3f(0, 1, 0)));

            pointArrayObject.replaceContent(SGUtils.wrapInBrancGroup(randomPointsShape));

            notifyPropertyChanged(
                    new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        }
    }

    /**
     * The model is loaded before rootBG is added, so the mesh and the points are ready when the
     * content first shows.
     */
    @Override
    protected void attachedToWorld() {
        super.attachedToWorld();

        updateModel();

        getSimulationObject().getTransform().addContent(rootBG);

        notifyPropertyChanged(
                new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    /**
     * Takes the point and mesh display out of the owning Transform again.
     */
    @Override
    protected void willBeDetachedFromWorld() {
        super.willBeDetachedFromWorld();

        getSimulationObject().getTransform().removeContent(rootBG);

        notifyPropertyChanged(
                new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    /**
     * Pairs an oct tree with the local-to-world matrix it was built with, so getOctTreeCache can
     * tell when the object has moved.
     */
    class OctTreeCache {
        OctTreeSplitter octTreeSplitter;
        Mat4 localToWorld = new Mat4();

        public OctTreeCache(OctTreeSplitter octTreeSplitter, Mat4 localToWorld) {
            super();
            this.octTreeSplitter = octTreeSplitter;
            this.localToWorld = localToWorld;
        }
    }

}
