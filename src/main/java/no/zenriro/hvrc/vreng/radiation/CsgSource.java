/*
 * Volume radiation source whose shape is read from a CSG XML file in the project. Loading converts
 * the tree to a solid model and fills it with random points, their count following the
 * bounding-box volume, then redraws a grid visualisation. The points are kept in local space in a
 * hidden, unsaved property. For an immutable source, getOctTreeCache moves the points to world
 * space and builds an octree split. That split is reused until the transform, cell size or point
 * count changes, or something clears it. Loading runs on attach and on changes to the file or
 * point limits.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.intersect.csg.distance.DistanceProducer;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.AABBCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.CsgNodeToNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.DistanceCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Union;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableOctTreeSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.dosim.split.OctTreeSplitter;
import no.zenriro.hvrc.rad.dosim.split.RandomPointsSplitter;
import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.IOUtils;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.csg.j3d.CsgVisualisation;
import no.zenriro.hvrc.vreng.csg.j3d.GridCsgVisualisation;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.vecmath.Color3f;

@I18N
public class CsgSource extends IsotopeSource {


    /**
     * Split rule handed to the octree; its factor field is exposed directly as the SplitFactor
     * property.
     */
    private OctTreeSplitter.DefaultSplitDecider splitDecision = new OctTreeSplitter.DefaultSplitDecider(2);
    public final Property<RelativePath> file;
    public final Property<Float> minimumCellSize;
    public final Property<Float> splitFactor;
    public final Property<Integer> minPointCount;
    public final Property<Integer> maxPointCount;
    public final Property<CsgVisualisation.Quality> visualQuality;
    private final CsgVisualisation csgVisualisation = new GridCsgVisualisation(colorApp(new Color3f(1, 0, 0)), true);
    private final ContentGroup content = new ContentGroup(this, csgVisualisation.getBG());
    /**
     * Tree used for drawing; a default operation until a file is loaded.
     */
    private CsgNode csgNode = PropertyOwnerFactory.create(CsgOperation.class);
    public final Property<OctTreeCache> octTreeCache;
    public final Property<List<Vec3>> randomPointsLocal;
    /**
     * Solid model used for sampling points; set to a new Union when no file is loaded or loading
     * fails.
     */
    Node node;

    public CsgSource() {
        file = addObjectProperty("CsgFile", new RelativePath("", FileType.UNKNOWN));
        minimumCellSize = addObjectProperty("MinimumCellSize", 0.1f);
        splitFactor = addField("factor", splitDecision, "SplitFactor");
        minPointCount = addObjectProperty("MinimumPointCount", 100);
        maxPointCount = addObjectProperty("MiximumPointCount", 100000);
        visualQuality = addObjectProperty("VisualQuality", CsgVisualisation.Quality.MEDIUM);
        octTreeCache = addObjectProperty("OctTreeCache", OctTreeCache.class);
        randomPointsLocal = addObjectProperty("RandomPointsLocal", ArrayList.class);
        // Cache and points are derived data, so they are hidden in the editor, left out of saving
        // and rebuilt after loading.
        octTreeCache.showInEditor = false;
        octTreeCache.serialize = false;
        randomPointsLocal.showInEditor = false;
        randomPointsLocal.serialize = false;
        // Draws only the default tree here; points come later, on attach, because loading needs
        // the world's project.
        updateModel();
    }

    @Override
    public ImmutableSource createImmutableSource() {
        return new ImmutableOctTreeSource(0, getActivities(), getShielding(), getOctTreeCache().octTreeSplitter);
    }

    private OctTreeCache getOctTreeCache() {
        Mat4 localToWorld = getSimulationObject().getComponent(Transform.class).getWorldTransform();
        OctTreeCache octTreeCache = this.octTreeCache.get();
        List<Vec3> randomPointsLocal = this.randomPointsLocal.get();
        // Rebuilds if there is no cache, the object moved, the cell size changed, or the point
        // count differs from the splitter's total, e.g. 250 points against a split of 100.
        if (octTreeCache == null || !octTreeCache.localToWorld.equals(localToWorld) ||
            minimumCellSize.get() != octTreeCache.octTreeSplitter.minCellAxisLength ||
            randomPointsLocal.size() != octTreeCache.octTreeSplitter.totalCount) {
            List<Vec3> randomPoints = new ArrayList<>();
            if (randomPointsLocal.isEmpty()) {
                // An empty list still goes on to build a splitter; the warning names the component
                // so the cause can be traced.
                System.err.println("Warning: randomPointsLocal is empty in " + name.get());
            }
            for (Vec3 vec : randomPointsLocal) {
                // A new Vec3 is passed, so an in-place transform cannot alter the stored local
                // point.
                randomPoints.add(localToWorld.transformAsPoint(new Vec3(vec)));
            }
            OctTreeSplitter octTreeSplitter = OctTreeSplitter.create(randomPoints, minimumCellSize.get(), splitDecision);
            octTreeCache = new OctTreeCache(octTreeSplitter, localToWorld);
            // Stored so later calls reuse it while none of the checked inputs change.
            this.octTreeCache.set(octTreeCache);
        }
        return octTreeCache;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        // File or point-limit changes need a full reload, while cell size or split factor only
        // drop the octree, which is rebuilt on next use.
        if (evt.getSource() == file || evt.getSource() == minPointCount || evt.getSource() == maxPointCount) {
            loadDefinitionAndGeneratePointsAndModel();
        } else if (evt.getSource() == minimumCellSize || evt.getSource() == splitFactor) {
            octTreeCache.set(null);
        } else if (evt.getSource() == visualQuality) {
            updateModel();
        }
    }

    private void loadDefinitionAndGeneratePointsAndModel() {
        try {
            World world = getWorld();
            // Without a world there is no project to read from, so the default tree is used.
            if (world != null && !file.get().isEmpty()) {
                try (InputStream is = world.getProject().toStream(file.get())) {
                    // Reads the whole stream as text in the platform default charset and parses it
                    // as CSG XML.
                    String filePath = new String(IOUtils.readFully(is));
                    csgNode = CsgIO.fromXml(filePath);
                    node = CsgNodeToNode.toNode(csgNode, new Mat4());
                }
            } else {
                csgNode = PropertyOwnerFactory.create(CsgOperation.class);
                node = new Union();
            }
        } catch (Exception e) {
            e.printStackTrace();
            node = new Union();
        }
        // Points are regenerated before redrawing, and regeneration also clears the octree cache.
        regeneratePoints();
        updateModel();
    }

    private void regeneratePoints() {
        ArrayList<Vec3> points = new ArrayList<>();
        if (node != null) {
            final DistanceProducer distanceProduce = DistanceCreator.createDistanceProducer(node);
            BBox bbox = AABBCreator.createAABB(node);

            Vec3 size = bbox.getSize();
            // Box volume times 1000 gives the count, clamped to the limits: a 0.5 × 0.4 × 0.2 box
            // gives 40, raised to the default 100; a 10 × 10 × 10 box gives 1,000,000, capped at
            // 100,000.
            float volume = size.x * size.y * size.z * 1000;
            int pointCount = MathUtils.clamp(Math.round(volume), minPointCount.get(), maxPointCount.get());
            System.out.println("aaaaaaaaaaaaaaaaa " + pointCount);

            // A point is accepted when the distance producer returns below zero; pointCount is
            // passed for both of the last two arguments.
            RandomPointsSplitter.generateRandomPointsInside(bbox, points, v -> distanceProduce.getDistance(v) < 0, pointCount, pointCount);
        }
        // New points always drop the cached octree, so the next use rebuilds it.
        randomPointsLocal.set(points);
        octTreeCache.set(null);
    }

    public void updateModel() {
        // Draws csgNode itself, without cloning, at the chosen quality.
        csgVisualisation.set(csgNode, visualQuality.get());
    }

    //todo is duplicate code somewhere
    public static Appearance colorApp(Color3f color) {
        Material material = new Material();
        // Allows the diffuse colour to be set after the appearance is live.
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        material.setDiffuseColor(color);
        Appearance app = new Appearance();
        app.setMaterial(material);
        return app;
    }

    @EventMethod(runInEditor = true)
    public void update(float elapsedSeconds) {
        // When the visualisation reports a change, listeners are told the scene content changed.
        if (csgVisualisation.update()) {
            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        }
    }

    @Override
    protected void attachedToWorld() {
        super.attachedToWorld();
        // Loading waits for attachment because the file stream comes from the world's project.
        loadDefinitionAndGeneratePointsAndModel();
        getSimulationObject().getTransform().addContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld() {
        super.willBeDetachedFromWorld();
        getSimulationObject().getTransform().removeContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    /**
     * Pairs an octree split with the world matrix its points were moved by, so a moved object can
     * be detected by comparing matrices.
     */
    class OctTreeCache {
        final OctTreeSplitter octTreeSplitter;
        final Mat4 localToWorld;

        public OctTreeCache(OctTreeSplitter octTreeSplitter, Mat4 localToWorld) {
            this.octTreeSplitter = octTreeSplitter;
            this.localToWorld = localToWorld;
        }
    }
}
