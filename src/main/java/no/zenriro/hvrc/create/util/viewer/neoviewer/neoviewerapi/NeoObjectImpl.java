/*
 * Wraps one SimulationObject so that viewer rules can ask it about tags, properties, components,
 * text heights, bounding boxes, named box points and ray picks, and can place manikin
 * visualisations relative to it. Bounding boxes start in getBoundingBoxLocal, which picks a
 * geometry source by component type. Child boxes are folded in recursively and moved into world
 * space, and the size, point and ground-point helpers are built on top of those boxes. Each
 * instance keeps its own state: a lazily filled list of manikin points, per-id caches of manikin
 * visualisations at defined, default and dynamic positions, a store of manikin transforms keyed by
 * a rising counter, and at most one annotation visualisation.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDShape;
import no.zenriro.hvrc.create.util.rules.rule.RuleWorldUtils;
import no.zenriro.hvrc.create.util.rules.tags.NeoComponent;
import no.zenriro.hvrc.create.util.viewer.calc.BBoxPoint;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.calc.FloorHeight;
import no.zenriro.hvrc.create.util.viewer.calc.LineOfSight;
import no.zenriro.hvrc.create.util.viewer.calc.ModelPoint;
import no.zenriro.hvrc.create.util.viewer.calc.ViewConeVolume;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfoComponent;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem.ManikinId;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.GroupComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LSDComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LTParametricComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LabelComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LegacyRoomComponent;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.VisualAnnotation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.InfoTextVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinSubstituteVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vred.tools.ConvexVolume;
import no.zenriro.hvrc.vred.tools.ConvexVolume.IntersectionType;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Model;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.utils.pickfast.PickTool;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * Implementation of NeoObject interface
 */
public class NeoObjectImpl implements NeoObject, VisualAnnotation {

    private static final Logger log = Logger.getLogger(NeoObjectImpl.class.getName());

    /**
     * Tag that marks child objects where a manikin may be placed; objects tagged "chair" are
     * treated the same way by getManikinPoints and getManikinAtDefinedPosition.
     */
    public static final String MANIKIN_POINT = "MANIKIN_POINT";
    /**
     * Multi-word tag strings are split on this single space. containsTags requires every word to
     * match, while the getAllNodes name filter accepts a node if any word matches.
     */
    public static final String TAG_SEPARATOR = " ";
    public final NeoWorld neoWorld;
    public final SimulationObject simObj;
    private NeoVisualisation annotationVisualisation;
    /**
     * These three bounds are filled only by updateLocalGeomBounds, from the Model's vertex
     * coordinates; until then they hold zero vectors.
     */
    private Vec3 geomLowerPoint = new Vec3();
    private Vec3 geomUpperPoint = new Vec3();
    private Vec3 geomCenterPoint = new Vec3();
    /**
     * Per manikin id, one visualisation per chair or manikin-point object, created on first
     * request and reused afterwards. NeoObjectImpl defines no equals, so instances of this class
     * are matched by identity.
     */
    private HashMap<ManikinId, HashMap<NeoObject, ManikinVisualisation>> manikinPositionMap = new HashMap<>();
    /**
     * One visualisation per manikin id, placed in front of this object when it is first requested.
     */
    private HashMap<ManikinId, ManikinVisualisation> defaultManikinsMap = new HashMap<>();
    /**
     * Stays null until getManikinPoints first runs; after that the computed list is kept and is
     * not rebuilt by this class.
     */
    private List<NeoObject> manikinPoints = null;
    
    /**
     * Number of dynamic visualisations kept per manikin id. It starts at 1, and
     * setDynamicManikinLimit holds it within 1 to upperMaxDynamicManikinLimit.
     */
    private int dynamicManikinLimit = 1;
    private static final int upperMaxDynamicManikinLimit = 10;
    /**
     * Per manikin id, the list of dynamic visualisations in creation order. getDynamicManikin
     * grows it up to the limit, and setDynamicManikinLimit trims it.
     */
    private HashMap<ManikinId, ArrayList<ManikinVisualisation>> dynamicManikinMap = new HashMap<>();
    
    /**
     * Stored manikin transforms, keyed by the boxed Long values handed out by addManikinTransform
     * as opaque Objects.
     */
    private HashMap<Object, Mat4> transformMap = new HashMap<>();
    /**
     * Next key to hand out. clearStoredManikinTransforms resets it to 0, so a key number can be
     * reused after a clear.
     */
    private long nextKey = 0;

    public NeoObjectImpl(NeoWorld neoWorld, SimulationObject simObj) {
        this.neoWorld = neoWorld;
        this.simObj = simObj;
        // The fields are assigned before this check, but the throw stops the constructor from
        // returning, so no instance with a null simObj is ever created.
        if (simObj == null) {
            throw new NullPointerException("Cannot create NeoObject for simObj = null");
        }
    }

    /**
     * Scans every object in this object's transform subtree and returns the wrapped objects that
     * carry a NeoComponent with the given tag, in the order the tree lists them.
     */
    @Override
    public List<? extends NeoObject> getChildrenByTag(String tag) {
        List<SimulationObject> childObjectsInTree = new ArrayList<>();
        
        for (SimulationObject simObject : simObj.getTransform().getChildObjectsInTree()) {            
            for (NeoComponent component : simObject.getComponents(NeoComponent.class)) {
                // An object is added once for each of its NeoComponents that has the tag, so an
                // object with several matching components appears more than once.
                if (component.hasTag(tag)) {
                    childObjectsInTree.add(simObject);
                }
            }                    
        }        
        
        return neoWorld.wrap(childObjectsInTree);
    }
    
    /**
     * With an empty filter, returns the root branch group of each Model plus each parametric
     * component's scene object. Otherwise returns the Model nodes whose name contains any
     * space-separated filter word. Keying the map by node means a node matched by several words is
     * wrapped only once. The order of the result follows HashMap iteration and is not defined.
     */
    @Override
    public List<? extends NeoNodeImpl> getAllNodes(String nameFilter) {
        Map<Object, NeoNodeImpl> nodeMap = new HashMap<>();
        // A null filter throws here. Two adjacent spaces in the filter produce an empty word, and
        // String.contains of an empty string is true, so every named node would then match.
        if (nameFilter.isEmpty()) {
            for (Model model : simObj.getComponents(Model.class)) {
                nodeMap.put(model.rootBG, new NeoNodeImpl(model.rootBG));
            }
            for(LTParametricComponent ltParamComponent : simObj.getComponents(LTParametricComponent.class)){
                if (ltParamComponent.getParametricObject() != null)
                    nodeMap.put(ltParamComponent.getParametricObject().getObject(), new NeoNodeImpl(ltParamComponent.getParametricObject().getObject()));
            }
        } else {
            HashSet<String> modelKeys;
            for (Model model : simObj.getComponents(Model.class)) {
                // Copy of the model's name keys for this model.
                modelKeys = new HashSet<String>(model.namedObjects.keySet());
                for (String key : modelKeys) {
                    // Example: filter "door win" matches the keys "front_door" and "window1"; a
                    // node matched by both words is still stored once.
                    for (String filter : nameFilter.split(NeoObjectImpl.TAG_SEPARATOR)) {
                        if (key.contains(filter)) {
                            Node node = model.namedObjects.get(key);
                            nodeMap.put(node, new NeoNodeImpl(node));
                        }
                    }
                }
            }
        }
        return new ArrayList<>(nodeMap.values());
    }

    /**
     * getTextHeights is never empty, so the minimum always has a value. It is -1 only when there
     * is neither a label nor an LSD shape. Example: label 0.2 and shapes 0.05 and 0.1 give 0.05.
     */
    @Override
    public float getMinTextHeight() {
        List<Float> textHeights = getTextHeights();
        return ArrayUtils.min(ArrayUtils.toPrimitive(textHeights.toArray(new Float[textHeights.size()])));
    }

    /**
     * Collects the label's text height first, then each LSD shape's minimum text height taken from
     * the shapes scaled by getShapesScaledToVW. The -1 placeholder is added only when nothing was
     * found.
     */
    public List<Float> getTextHeights() {
        List<Float> textHeights = new ArrayList<>();
        LabelComponent labelComponent = simObj.getComponent(LabelComponent.class);
        if (labelComponent != null) {
            textHeights.add(labelComponent.textHeight.get());
        }
        LSDComponent rule = simObj.getComponent(LSDComponent.class);
        if (rule != null) {
            for (LSDShape lsdShape : rule.getShapesScaledToVW()) {
                textHeights.add(lsdShape.minTextHeight);
            }
        }
        if (textHeights.isEmpty()) {
            textHeights.add(-1f);
        }
        return textHeights;
    }

    @Override
    public Mat4 getEyePositionWorld() {
        return RuleWorldUtils.getEyePositionWorld(simObj);
    }

    /**
     * Tests the geometry extracted under the transform's content parent against the volume. An
     * object with no extractable geometry is reported as NONE without calling the volume at all.
     */
    @Override
    public IntersectionType intersects(ConvexVolume tool) {
        GeometryExtractor geometryExtractor = RuleWorldUtils.extract(simObj.getTransform().getContentParent());
        
        if (geometryExtractor.getGeometry() == null) {
            return IntersectionType.NONE;
        }

        return tool.intersects(geometryExtractor.getCoords(), geometryExtractor.getIndices());
    }

    @Override
    public Mat4 getLocalTransform() {
        return new Mat4(simObj.getTransform().localTransform.get());
    }

    @Override
    public Mat4 getWorldTransform() {
        return simObj.getTransform().getWorldTransform();
    }

    /**
     * Returns null when the object has no eye position, so callers must handle a null tool.
     */
    @Override
    public ConvexVolume createViewConeTool(float vfov, float hfov, float farDist) {
        Mat4 eye = RuleWorldUtils.getEyePositionWorld(simObj);

        if (eye == null) {
            return null;
        }

        return ViewConeVolume.create(eye, vfov, hfov, farDist);
    }

    /**
     * Casts from the eye position, or from this object's world transform when it has none, toward
     * the centre of the other object's world bounding box.
     */
    @Override
    public LineOfSight createLineOfSight(NeoObject neoObject) {
        Mat4 eye = RuleWorldUtils.getEyePositionWorld(this.simObj);

        if (eye == null) {
            eye = getWorldTransform();
        }

        Vec3 farDistTarget = neoObject.getBoundingBoxWorld().getCenter();

        return new LineOfSight(this, eye.getTranslation(), neoObject, farDistTarget);
    }

    /**
     * Returns the wrapped parent on success, or null when no ancestor is shared.
     */
    @Override
    public NeoObject getFirstSimilarParent(NeoObject compareTarget) {
        // This object's parents are tried nearest first, and the first one the target is a child
        // of is returned, whatever depth each object sits at. The objects themselves are never
        // compared. Null is returned when no ancestor is shared.
        SimulationObject simFrom = simObj.getParent();
        while (simFrom != null) {
            if (compareTarget.isChildOf(simFrom)) {
                return neoWorld.wrap(simFrom);
            }
            simFrom = simFrom.getParent();
        }
        return null;
    }

    /**
     * Walks up to the last non-null parent; an object without a parent returns a wrapper of
     * itself.
     */
    @Override
    public NeoObject getTopmostParent() {
        SimulationObject topmost = simObj;
        for (SimulationObject parent = simObj.getParent(); parent != null; parent = parent.getParent()) {
            topmost = parent;
        }
        return neoWorld.wrap(topmost);
    }

    /**
     * True when the given object is any ancestor, not only the direct parent, compared by
     * reference. An object is never its own child here, because getAllParents starts at the
     * parent.
     */
    @Override
    public boolean isChildOf(SimulationObject parent) {
        for (SimulationObject simulationObject: getAllParents(getSimulationObject())) {
            if (simulationObject == parent) return true;
        }
        return false;
    }

    /**
     * Lists ancestors from the nearest to the root; a root object gives an empty list.
     */
    public static List<SimulationObject> getAllParents(SimulationObject simObject) {
        List<SimulationObject> parents = new ArrayList<>();
        SimulationObject parent = simObject.getParent();
        while (parent != null) {
            parents.add(parent);
            parent = parent.getParent();
        }
        return parents;
    }

    /**
     * Delegates to FloorHeight, here given one floor object to measure against; the
     * CardinalityType and findHeighest arguments are passed through unchanged.
     */
    @Override
    public DistanceResult getFloorHeight(SimulationObject floorMaterial, FloorHeight.CardinalityType cardinalityType, boolean findHeighest) {
        return new FloorHeight(this, floorMaterial, cardinalityType, findHeighest, neoWorld).get();
    }

    /**
     * Same as the other overload, but FloorHeight receives a group string and an ignore-group
     * string instead of a single floor object.
     */
    @Override
    public DistanceResult getFloorHeight(String objectGroupT, String ignoreGroup, FloorHeight.CardinalityType cardinalityType, boolean findHeighest) {
        return new FloorHeight(this, objectGroupT, ignoreGroup, cardinalityType, findHeighest, neoWorld).get();
    }

    /**
     * Takes the local box and transforms it in place by the world transform. A null local box,
     * meaning no supported component, passes through as null.
     */
    @Override
    public BBox getBoundingBoxWorld() {
        BBox bbox = getBoundingBoxLocal();
        if (bbox != null) {
            bbox.transform(getWorldTransform());
        }
        return bbox;
    }

    /**
     * Same as getBoundingBoxWorld, but starts from the box that includes children, which is
     * already expressed in this object's local frame.
     */
    @Override
    public BBox getBoundingBoxWorldIncludingChildren() {
        BBox bbox = getBoundingBoxLocalIncludingChildren();
        if (bbox != null) {
            bbox.transform(getWorldTransform());
        }
        return bbox;
    }

    /**
     * The geometry source is chosen by the first match in this order: manikin (only if a
     * ManikinSystem exists), label, model, legacy room, parametric. An object with both a label
     * and a Model therefore gets its box from the label alone.
     */
    @Override
    public BBox getBoundingBoxLocal() {
        BBox bbox = null;
        if (simObj.getComponent(ManikinInfoComponent.class) != null && neoWorld.getSystem(ManikinSystem.class) != null) {
            ManikinInfo manikinInfo = simObj.getComponent(ManikinInfoComponent.class).manikinInfo.get();
            bbox = neoWorld.getSystem(ManikinSystem.class).getBBox(manikinInfo.id);
        } else if (simObj.getComponent(LabelComponent.class) != null) {
            LabelComponent labelComponent = simObj.getComponent(LabelComponent.class);
            bbox = new BBox(getGeometry(labelComponent.label).coords);
        } else if (simObj.getComponent(Model.class) != null) {
            bbox = new BBox(simObj.getComponent(Model.class).getGeometry().coords);
        } else if (simObj.getComponent(LegacyRoomComponent.class) != null) {
            LegacyRoomComponent legacyRoomComponent = simObj.getComponent(LegacyRoomComponent.class);
            bbox = new BBox(getGeometry(legacyRoomComponent.getRootBG()).coords);
        } else if (simObj.getComponent(LTParametricComponent.class) != null) {
            // A parametric component that has no parametric object yet leaves the box null,
            // without the warning logged in the final branch.
            if(simObj.getComponent(LTParametricComponent.class).getParametricObject() != null)
                bbox = new BBox(getGeometry(simObj.getComponent(LTParametricComponent.class).getParametricObject().getObject()).coords);
        } else {
            log.log(Level.WARNING, "Cannot get bbox for {0}", this);
        }
        return bbox;
    }

    /**
     * Copies the local-space coordinates and triangle indices extracted from the branch group into
     * a new mesh. Callers here read only coords.
     */
    public Model.IndexedTriangleMesh getGeometry(BranchGroup branchGroup) {
        GeometryExtractor geometryExtractor = GeometryExtractor.extractInLocalSpace(branchGroup);

        Model.IndexedTriangleMesh geometry = new Model.IndexedTriangleMesh();
        geometry.coords = geometryExtractor.getCoords();
        geometry.indices = geometryExtractor.getIndices();

        return geometry;
    }

    /**
     * Boxes each direct child together with that child's own subtree, then brings the box into
     * this object's local frame. A null exclude list excludes nothing. Children whose subtree
     * yields no box are dropped.
     */
    private List<BBox> getChildBBoxes(List<SimulationObject> excludeList) {
        List<BBox> bBoxes = new ArrayList<>();
        Mat4 thisWorld = getWorldTransform();
        // The inverse of this object's world transform takes world-space child boxes back into
        // this object's local frame.
        thisWorld.invert();
        /*
         * Get all children, transform them to world and then transform to local coord system
         */
        simObj.getTransform().getChildObjects().stream().filter(child -> excludeList == null || !excludeList.contains(child)).forEach(child -> {
            // Each child is wrapped in a new NeoObjectImpl just for this recursion, so the child's
            // cached manikin state plays no part.
            NeoObject neoChild = new NeoObjectImpl(neoWorld, child);
            Mat4 childWorld = neoChild.getWorldTransform();
            BBox childBBox = neoChild.getBoundingBoxLocalIncludingChildren(excludeList);
            if (childBBox != null) {
                // The order matters: the child box goes first from child-local to world, and only
                // then from world into this object's local frame.
                childBBox.transform(childWorld); // Transform to world coords
                childBBox.transform(thisWorld); // Transform to local coords
                bBoxes.add(childBBox);
            }
        });

        return bBoxes;
    }

    @Override
    public BBox getBoundingBoxLocalIncludingChildren() {
        return getBoundingBoxLocalIncludingChildren(null);
    }

    /**
     * If this object is itself in the exclude list, nothing is collected and null is returned, so
     * an excluded object drops out together with its whole subtree.
     */
    @Override
    public BBox getBoundingBoxLocalIncludingChildren(List<SimulationObject> excludeChildList) {
        List<BBox> allBBoxes = new ArrayList<>();
        if (excludeChildList == null || !excludeChildList.contains(getSimulationObject())) {
            // Only this first entry can be null, since getChildBBoxes drops null boxes.
            // combineBBox then starts from the first child box instead.
            allBBoxes.add(getBoundingBoxLocal());
            allBBoxes.addAll(getChildBBoxes(excludeChildList));
        }
        return combineBBox(allBBoxes);
    }

    /**
     * The first box met while the running result is still null becomes the result and is grown in
     * place by combine, so that BBox object is changed. An empty list returns null. Example: boxes
     * spanning x 0..1 and x 2..3 give one box spanning x 0..3.
     */
    private BBox combineBBox(List<BBox> allBBoxes) {
        BBox bbox = null;
        for (BBox b : allBBoxes) {
            if (bbox == null) {
                bbox = b;
            } else {
                bbox.combine(b);
            }
        }
        return bbox;
    }

    @Override
    public String toString() {
        return simObj.toString();
    }

    @Override
    public boolean containsTags(String desc) {
        return containsTags(desc, simObj);
    }

    /**
     * A blank tag string always matches. Otherwise every space-separated word must be a tag of the
     * object's NeoComponent. Example: "chair z-is-up" needs both tags.
     */
    public static boolean containsTags(String tag, SimulationObject simObj) {
        if (tag.trim().isEmpty()) {
            return true;
        }
        boolean tagResult = true;
        NeoComponent neoComponent = simObj.getComponent(NeoComponent.class);
        // An object without a NeoComponent keeps tagResult true, so it matches any tag string.
        if (neoComponent != null) {
            for (String filter : tag.split(NeoObjectImpl.TAG_SEPARATOR)) {
                tagResult &= neoComponent.hasTag(filter);
            }
        }
        return tagResult;
    }

    /**
     * Components are searched in the SimulationObject's iteration order, and the first one that
     * has the named property supplies its current value. Returns null when no component has it.
     */
    @Override
    public Pair<String, Object> getProperty(String name) {
        Property<?> property;
        for (SimulationComponent simulationComponent : simObj) {
            if ((property = simulationComponent.getProperty(name)) != null) {
                return new Pair<>(name, property.get());
            }
        }
        return null;
    }

    @Override
    public SimulationObject getSimulationObject() {
        return simObj;
    }

    @Override
    public <T> T getComponent(Class<T> componentClass) {
        return simObj.getComponent(componentClass);
    }

    @Override
    public <T> List<T> getComponents(Class<T> componentClass) {
        return simObj.getComponents(componentClass);
    }

    /**
     * Replaces the start point's z with the object's local front-top-centre z plus 0.1, moves it
     * to world, and picks upper, centre and lower hits from there. Example: a local front z of 2.0
     * gives origin z 2.1, with a retry at 3.0. The origin actually used is appended last, so the
     * list has up to four points.
     */
    public List<Point3d> getTopCenterLowerPoints(Point3d startPoint) {
        Vec3 localPointF = getPointLocal(ModelPoint.Point.FRONT_TOP_CENTER);
        PickTool pickTool = RuleWorldUtils.getModelPicker(this);
        Mat4 world = simObj.getTransform().getWorldTransform();
        Point3d point3d = new Point3d();
        point3d.set(startPoint);
        point3d.z = localPointF.z + 0.1;
        world.transform(point3d);
        List<Point3d> result = pickUpperCenterLower(pickTool, point3d);
        System.out.println("result.size() = " + result.size());
        for (Point3d p : result) {
            System.out.println("point3d = " + p);
        }
        // Fewer than three hits triggers one retry from an origin 1 unit past the front instead of
        // 0.1; the retry's result replaces the first one whatever its size.
        if (result.size() < 3) {
            System.err.println("moving forward..");
            point3d.set(startPoint);
            point3d.z = localPointF.z + 1;
            world.transform(point3d);
            result = pickUpperCenterLower(pickTool, point3d);
        }
        result.add(point3d);
        return result;
    }

    /**
     * Upper sweeps from +Y toward +Y-Z, falling back to a sweep from +Y-Z to -Z. Centre casts
     * straight along -Z, and lower mirrors upper with -Y. Directions are local and turned into
     * world space by the pick helpers. Hits are listed as upper, centre, lower with misses left
     * out, so a shorter list does not say which one is missing.
     */
    private List<Point3d> pickUpperCenterLower(PickTool pickTool, Point3d startPoint) {
        List<Point3d> isPoints = new ArrayList<>();
        Point3d upper = interpolatedPick(new Vector3d(0, 1, 0), new Vector3d(0, 1, -1), pickTool, startPoint);
        if (upper == null) {
            upper = interpolatedPick(new Vector3d(0, 1, -1), new Vector3d(0, 0, -1), pickTool, startPoint);
        }
        Point3d center = pickTransformed(new Vector3d(0, 0, -1), pickTool, startPoint);
        Point3d lower = interpolatedPick(new Vector3d(0, -1, 0), new Vector3d(0, -1, -1), pickTool, startPoint);
        if (lower == null) {
            lower = interpolatedPick(new Vector3d(0, -1, -1), new Vector3d(0, 0, -1), pickTool, startPoint);
        }
        if (upper != null) {
            isPoints.add(upper);
        }
        if (center != null) {
            isPoints.add(center);
        }
        if (lower != null) {
            isPoints.add(lower);
        }
        return isPoints;
    }

    /**
     * The local direction is transformed by the world transform before picking. The result is the
     * world point of the closest hit, or null when the ray hits nothing.
     */
    private Point3d pickTransformed(Vector3d direction, PickTool pickTool, Point3d startPoint) {
        Point3d intersection = null;
        Vector3d vector3d = new Vector3d();
        vector3d.set(direction);
        simObj.getTransform().getWorldTransform().transform(vector3d);
        PickInfo pickInfo = RuleWorldUtils.pickClosest(pickTool, startPoint, vector3d);
        if ((pickInfo) != null) {
            intersection = getIntersectionPointTransformed(pickInfo);
        }
        return intersection;
    }

    /**
     * Sweeps the ray from startDirection to stopDirection to find the edge where hits begin. On
     * the first hit after a miss, and on the first miss after a hit, the step is halved and
     * reversed, so i brackets the edge ever more closely. interpolation_max counts hits and stops
     * the search at the tenth.
     */
    @SuppressFBWarnings(value = "FL_FLOATS_AS_LOOP_COUNTERS", justification = "Binary search refinement algorithm requires dynamic floating-point step adjustment")
    private Point3d interpolatedPick(Vector3d startDirection, Vector3d stopDirection, PickTool pickTool, Point3d startPoint) {
        Point3d isPoint = null;
        double interpolation_step = 0.1;
        int interpolation_max = 10;
        PickInfo currentPickResult = null;
        PickInfo lastSuccessfulPick = null;
        Vector3d currentCalcVec3d = new Vector3d();
        Mat4 world = simObj.getTransform().getWorldTransform();
        // With no hits, i visits 0, 0.1, up to about 0.9999999999999999, since ten additions of
        // 0.1 fall just short of 1, so 11 probes run. Example with hits from 0.3 on: 0.3 hits and
        // the step becomes -0.05; 0.25 hits; if 0.2 misses the step becomes +0.025 and the search
        // moves forward again.
        for (double i = 0; i <= 1; i += interpolation_step) {
            // interpolate overwrites the vector on every pass, so the world transform below is
            // applied to a fresh direction and does not build up from one pass to the next.
            currentCalcVec3d.interpolate(startDirection, stopDirection, i);
            world.transform(currentCalcVec3d);
            currentPickResult = RuleWorldUtils.pickClosest(pickTool, startPoint, currentCalcVec3d);
            if (currentPickResult != null) {
                if (lastSuccessfulPick == null) {
                    interpolation_step = interpolation_step / 2.0 * -1.0;
                }
                interpolation_max--;
                // The break comes after a hit, so currentPickResult is then non-null and becomes
                // the result.
                if (interpolation_max == 0) {
                    break;
                }
                lastSuccessfulPick = currentPickResult;
            } else {
                if (lastSuccessfulPick != null) {
                    interpolation_step = interpolation_step / 2.0 * -1;
                    lastSuccessfulPick = null;
                }
            }
        }
        // The result comes from the last probe made, hit or miss. When that probe missed, a
        // warning is logged and null returned.
        if (currentPickResult != null) {
            isPoint = getIntersectionPointTransformed(currentPickResult);
        } else {
            log.log(Level.WARNING, "No pick result for origin = {0}, start = {1}, target = {2}", new Object[]{startPoint, startDirection, stopDirection});
        }
        return isPoint;
    }

    /**
     * Takes the closest intersection point from the pick and transforms that Point3d in place by
     * this object's world transform before returning it.
     */
    private Point3d getIntersectionPointTransformed(PickInfo isPoint) {
        Point3d p = isPoint.getClosestIntersectionPoint();
        simObj.getTransform().getWorldTransform().transform(p);
        return p;
    }

    @Override
    public Vec3 getSize() {
        //bbox is axis-aligned to VREng local frame
        BBox bbox = getBoundingBoxLocal();
        // A null local box, meaning no supported component, throws here.
        Vec3 size = bbox.getSize();
        // For fix-up-axis objects y and z are swapped. Example: a box size of (2, 3, 1) is
        // returned as (2, 1, 3).
        if (isFixUpAxis()) {
            float tmp = size.y;
            size.y = size.z;
            size.z = tmp;
        }
        return size;
    }
    
    /**
     * Reports the raw local box size without the y/z swap that getSize applies for fix-up-axis
     * objects.
     */
    @Override
    public Vec3 getSizeIgnoreFixUpAxis() {
        BBox bbox = getBoundingBoxLocal();
        return bbox.getSize();
    }

    /**
     * BBoxPoint receives the fix-up flag, so named points on z-up content are resolved with that
     * axis layout.
     */
    @Override
    public Vec3 getPointLocal(ModelPoint.Point p) {
        BBoxPoint bBoxPoint = new BBoxPoint(getBoundingBoxLocal(), isFixUpAxis());
        return bBoxPoint.getPointLocal(p);
    }

    @Override
    public Vec3 getPointLocalIncludeChildren(ModelPoint.Point p) {
        // No need for fixUpAxis here as final bbox is always in Neoviewers local coords in Y-up
        BBoxPoint bBoxPoint = new BBoxPoint(getBoundingBoxLocalIncludingChildren(), false);
        return bBoxPoint.getPointLocal(p);
    }

    @Override
    public Vec3 getPointLocalIncludeChildren(ModelPoint.Point p, List<SimulationObject> excludeChildList) {
        // No need for fixUpAxis here as final bbox is always in Neoviewers local coords in Y-up
        BBoxPoint bBoxPoint = new BBoxPoint(getBoundingBoxLocalIncludingChildren(excludeChildList), false);
        return bBoxPoint.getPointLocal(p);
    }

    /**
     * Resolves the point on the local box as getPointLocal does, then maps it through the world
     * transform.
     */
    @Override
    public Vec3 getPointWorld(ModelPoint.Point p) {
        BBoxPoint bBoxPoint = new BBoxPoint(getBoundingBoxLocal(), isFixUpAxis());
        return bBoxPoint.getPointWorld(p, getWorldTransform());
    }

    @Override
    public Vec3 getPointWorldIncludeChildren(ModelPoint.Point p) {
        // No need for fixUpAxis here as final bbox is always in Neoviewers local coords in Y-up
        BBoxPoint bBoxPoint = new BBoxPoint(getBoundingBoxLocalIncludingChildren(), false);
        return bBoxPoint.getPointWorld(p, getWorldTransform());
    }

    @Override
    public Vec3 getPointWorldIncludeChildren(ModelPoint.Point p, List<SimulationObject> excludeChildList) {
        // No need for fixUpAxis here as final bbox is always in Neoviewers local coords in Y-up
        BBoxPoint bBoxPoint = new BBoxPoint(getBoundingBoxLocalIncludingChildren(excludeChildList), false);
        return bBoxPoint.getPointWorld(p, getWorldTransform());
    }
    
    /**
     * Expects a Model component, since model is used without a null check. Coordinates are read as
     * x, y, z triples, and the bounds start from sentinels of plus and minus 9999. Example: coords
     * 0,0,0 and 2,4,6 give lower (0,0,0), upper (2,4,6) and centre (1,2,3). With no coords the
     * sentinels stay as they are.
     */
    private void updateLocalGeomBounds() {
        float cx, cy, cz;
        geomCenterPoint = new Vec3();
        geomLowerPoint = new Vec3(9999, 9999, 9999);
        geomUpperPoint = new Vec3(-9999, -9999, -9999);
        Model model = simObj.getComponent(Model.class);
        Model.IndexedTriangleMesh geometry = model.getGeometry();
        float[] coords = geometry.coords;
        for(int k = 0; k < coords.length; k+=3){
            float x = coords[k];
            float y = coords[k+1];
            float z = coords[k+2];
            if(x < geomLowerPoint.x) geomLowerPoint.x = x;
            if(x > geomUpperPoint.x) geomUpperPoint.x = x;                
            if(y < geomLowerPoint.y) geomLowerPoint.y = y;
            if(y > geomUpperPoint.y) geomUpperPoint.y = y;
            if(z < geomLowerPoint.z) geomLowerPoint.z = z;
            if(z > geomUpperPoint.z) geomUpperPoint.z = z;                
        }
        cx = getHalf(geomLowerPoint.x, geomUpperPoint.x);
        cy = getHalf(geomLowerPoint.y, geomUpperPoint.y);
        cz = getHalf(geomLowerPoint.z, geomUpperPoint.z);
        geomCenterPoint.set(cx, cy, cz);
    }

    /**
     * Orders the pair so that a is not above b. The expression then reduces to a + (b - a) / 2,
     * the midpoint. Example: -2 and 4 give -2 + (4 + 2 - 0) / 2 = 1.
     */
    private float getHalf(float val1, float val2) {
        float a = val1;
        float b = val2;
        if (b < a) {
            a = val2;
            b = val1;
        }
        return a + (b + Math.abs(a) - (a + Math.abs(a))) / 2f;
    }
    /**
     * Changes the given point in place from this object's local frame into world space.
     */
    public void transformLocalToWorld(Point3d p3d) {
        Mat4 world = simObj.getTransform().getWorldTransform();
        world.transform(p3d);
    }

    @Override
    public NeoWorld getNeoWorld() {
        return neoWorld;    
    }

    /**
     * True when the NeoComponent's fixUpAxis property is set or the object has the tag "z-is-up".
     * Objects without a NeoComponent are never treated as fix-up.
     */
    @Override
    public boolean isFixUpAxis() {
        NeoComponent neoComponent = simObj.getComponent(NeoComponent.class);
        return neoComponent != null && (neoComponent.fixUpAxis.get() || neoComponent.hasTag("z-is-up"));
    }
    
    /**
     * Uses FRONT_TOP_CENTER as the point from which the ground is found below.
     */
    @Override
    public Mat4 getFrontCenterGroundPointInWorld(){
        return getGroundPointInWorld(ModelPoint.Point.FRONT_TOP_CENTER);
    }
    
    /**
     * Takes the named local box point and nudges it by 0.001, on y for fix-up objects and on z
     * otherwise. It then moves the point to world and picks straight down along world -Y, ignoring
     * this object, its subtree and its group siblings. The result is a matrix translated to the
     * hit and rotated by the object's world Euler angles, with the x angle zeroed for fix-up
     * objects.
     */
    @Override
    public Mat4 getGroundPointInWorld(ModelPoint.Point point) {
        Vec3 pointLocal = getPointLocal(point);
        float offset = 0.001f;

        if (isFixUpAxis()) {
            pointLocal.y += offset; // Actual direction depends on orientation of object
        } else {
            pointLocal.z += offset;
        }

        Mat4 world = getWorldTransform();
        world.transformAsPoint(pointLocal);
        
        Vec3 pick = pickIgnoreChildrenAndThis(pointLocal, new Vec3(0,-1,0));
        
        Mat4 pickMat4 = new Mat4();
        pickMat4.setTranslation(pick);
        
        Vec3 worldRotation = world.getEulerDeg();
        if (isFixUpAxis()) {
            worldRotation.x = 0f;
        }
        Mat4 rotationMatrix = new Mat4();
        rotationMatrix.setEulerDeg(worldRotation);
        // The rotation is multiplied onto the matrix that already holds the hit translation.
        pickMat4.mul_(rotationMatrix);
        
        return pickMat4;
    }

    /**
     * Picks from the given point along the given direction, ignoring this object, its children and,
     * if this object is part of a group, the other objects of that group.
     */
    public Vec3 pickIgnoreChildrenAndThis(Vec3 front, Vec3 direction) {
        List<SimulationObject> childrenAndThis = new ArrayList<SimulationObject>();
        childrenAndThis.addAll(Arrays.asList(getChildrenIncludingThis()));
        
        // For an object inside a group, the parent's direct children, taken with getChildObjects
        // rather than getChildObjectsInTree, are also excluded from the pick. This object may then
        // appear twice in the array, alongside its siblings.
        if(GroupComponent.isParentGroupObject(this)){
            NeoObject parentNeoObject = neoWorld.wrap(simObj.getParent());
            SimulationObject parentSimObject = parentNeoObject.getSimulationObject();
            childrenAndThis.addAll(parentSimObject.getTransform().getChildObjects());
        }
        return neoWorld.getUtils().pick(front, direction, childrenAndThis.toArray(new SimulationObject[childrenAndThis.size()]));
    }
    
    /**
     * Lists the whole transform subtree with this object appended last.
     */
    @Override
    public SimulationObject[] getChildrenIncludingThis(){
        List<SimulationObject> childList = getSimulationObject().getTransform().getChildObjectsInTree();
        childList.add(getSimulationObject());
        return childList.toArray(new SimulationObject[childList.size()]);
    }
    
    /**
     * The sitting or standing variant of the id is chosen from this object's tags, and a manikin
     * object built from that info is requested from the world.
     */
    @Override
    public NeoObject createUniqueManikin(ManikinId id) {
        ManikinInfo createManikinInfo = createManikinInfo(id, true);
        NeoObject neoObject = neoWorld.createManikinNeoObject(createManikinInfo);
        return neoObject;            
    }

    /**
     * Nothing is cached here: each call goes through createUniqueManikin and positions the result
     * in front of this object. getDynamicManikin relies on this to get distinct entries.
     */
    @Override
    public ManikinVisualisation createUniqueManikinVis(ManikinId id){
        NeoObject neoObject = createUniqueManikin(id);
        ManikinVisualisation vis = new ManikinVisualisation(neoObject);
        ManikinInfo info = vis.neoObject.getSimulationObject().getComponent(ManikinInfoComponent.class).manikinInfo.get();
        RuleWorldUtils.positionManikinVisInFront(vis, info, this);
        return vis;        
    }
    
    /**
     * An object without a NeoComponent passes containsTags, so it receives the sitting id.
     */
    private ManikinInfo createManikinInfo(ManikinId id, boolean createSimObjClone){
        String manikinID = containsTags(ManikinSystem.ManikinPose.SITTING.getTag()) ? id.getSittingId() : id.getStandingId();                
        return neoWorld.getSystem(ManikinSystem.class).getManikinInfo(manikinID, createSimObjClone);
    }
    
    /**
     * For chair or manikin-point objects, and for any object without a NeoComponent since
     * containsTags passes, one substitute visualisation per id and chair is kept. It is placed at
     * the chair's world transform when first created, and later chair moves are not applied here.
     * Any other object falls back to the default position.
     */
    @Override
    public ManikinVisualisation getManikinAtDefinedPosition(NeoObject chair, ManikinId manikinId) {
        if (chair.containsTags(MANIKIN_POINT) || chair.containsTags("chair")) {
            HashMap<NeoObject, ManikinVisualisation> manMap;
            if (!manikinPositionMap.containsKey(manikinId)) {
                manikinPositionMap.put(manikinId, new HashMap<>());
            }
            manMap = manikinPositionMap.get(manikinId);
            if (!manMap.containsKey(chair)) {
                NeoObject neoObject = createUniqueManikin(manikinId);
                ManikinVisualisation vis = new ManikinSubstituteVisualisation(neoObject, chair);
                vis.setTransform(chair.getWorldTransform());
                manMap.put(chair, vis);
            }
            return manMap.get(chair);
        } else {
            return getManikinAtDefaultPosition(manikinId);
        }
    }

    /**
     * Created and positioned in front of this object once per id; later calls return the same
     * visualisation even if this object has moved.
     */
    @Override
    public ManikinVisualisation getManikinAtDefaultPosition(ManikinId manikinId) {
        if (!defaultManikinsMap.containsKey(manikinId)) {
            NeoObject neoObject = createUniqueManikin(manikinId);
            ManikinVisualisation vis = new ManikinVisualisation(neoObject);
            ManikinInfo info = vis.neoObject.getSimulationObject().getComponent(ManikinInfoComponent.class).manikinInfo.get();
            RuleWorldUtils.positionManikinVisInFront(vis, info, this);
            defaultManikinsMap.put(manikinId, vis);
        }
        return defaultManikinsMap.get(manikinId);
    }

    /**
     * Built once: children tagged "chair", then those tagged MANIKIN_POINT, then, for a group
     * member, the parent's points that are not already present. A child carrying both tags is
     * listed twice, because the two tag lists are joined without a duplicate check. Each call
     * returns a new array.
     */
    @Override
    public NeoObject[] getManikinPoints() {
        if(manikinPoints == null){
            manikinPoints = new ArrayList<>();
            manikinPoints.addAll(getChildrenByTag("chair"));
            manikinPoints.addAll(getChildrenByTag(MANIKIN_POINT));

            if (GroupComponent.isParentGroupObject(this)) {
                NeoObject parentNeoObject = neoWorld.wrap(simObj.getParent());
                for (NeoObject parentMPoint : parentNeoObject.getManikinPoints()) {
                    if (!manikinPoints.contains(parentMPoint)) {
                        manikinPoints.add(parentMPoint);
                    }
                }
            }
        }
        return manikinPoints.toArray(new NeoObject[manikinPoints.size()]);
    }

    @Override
    public int getDynamicManikinLimit() {
        return dynamicManikinLimit;
    }

    /**
     * Values below 1 are ignored and values above 10 are clamped to 10. Raising the limit creates
     * nothing, since visualisations are added lazily by getDynamicManikin. Lowering it trims every
     * id's list.
     */
    @Override
    public void setDynamicManikinLimit(int limit) {
        if(limit >= 1){
            int oldValue = dynamicManikinLimit;
            dynamicManikinLimit = limit > upperMaxDynamicManikinLimit ? upperMaxDynamicManikinLimit : limit;
            
            if(dynamicManikinLimit < oldValue){   //  Number on displayed dynamic manikins is reduced, prune map
                dynamicManikinMap.entrySet().stream().forEach((entry) -> {
                    ArrayList<ManikinVisualisation> value = entry.getValue();
                    while(value.size() > dynamicManikinLimit){
                        //  Remove, hide and destroy the manikins beyond the limit
                        ManikinVisualisation removed = value.remove(dynamicManikinLimit);
                        if(removed != null){
                            removed.setVisible(false);
                            removed.destroy();
                            neoWorld.removeSimulationObject(removed.neoObject.getSimulationObject());
                        }                    
                    }
                });                                
            }
        }
    }

    /**
     * While an id's list is below the limit, each call creates, stores and returns a new
     * visualisation. Once the list is full, every call returns index 0. Example with a limit of 3:
     * the first three calls each give a new one, and the fourth returns the first.
     */
    @Override
    public ManikinVisualisation getDynamicManikin(ManikinId manikinId) {
        if(!dynamicManikinMap.containsKey(manikinId)){
            dynamicManikinMap.put(manikinId, new ArrayList<>());
        }
        int vis_index = 0;
        if(dynamicManikinMap.get(manikinId).size() < dynamicManikinLimit){
            //  Add vis in default position
            ManikinVisualisation vis = createUniqueManikinVis(manikinId);
            dynamicManikinMap.get(manikinId).add(vis);
            vis_index = dynamicManikinMap.get(manikinId).indexOf(vis);
        }
        return dynamicManikinMap.get(manikinId).get(vis_index);            
    }

    /**
     * Collects values from dynamicManikinMap.
     * 
     * @return The collection of ArrayLists, containing ManikinVisualisation objects, from dynamicManikinMap. The Collection is backed by
     * dynamicManikinMap.
     */
    public Collection<ArrayList<ManikinVisualisation>> getAllDynamicManikins() {
        return dynamicManikinMap.values();
    }
            
    /**
     * Used to check if there are any dynamic manikin positions stored.
     * 
     * Does not yeild any details about the contents of the map, if this is needed use {@link #getAllDynamicManikins()} or 
     * {@link #getStoredDynamicManikins()} instead.
     * 
     * @return boolean indicating presence of values in the map.
     */
    public boolean hasStoredDynamicManikins() {
        return !dynamicManikinMap.isEmpty();
    }

    /**
     * Returns the contents of dynamicManikinMap as a list of pairs.
     * 
     * @return List of Pairs, containing ManikinIDs as keys, and the ArrayList of associated dynamic manikins as values. 
     */
    public List<Pair<ManikinId, ArrayList<ManikinVisualisation>>> getStoredDynamicManikins() {
        // The pairs follow HashMap iteration order, which is not defined.
        return dynamicManikinMap.entrySet()
                .stream()
                .map((Map.Entry<ManikinId, ArrayList<ManikinVisualisation>> entry) -> new Pair<>(entry.getKey(), entry.getValue()))                
                .collect(Collectors.toCollection(ArrayList<Pair<ManikinId, ArrayList<ManikinVisualisation>>>::new));
    }

    /**
     * Sets the visibility of all stored dynamic manikins.
     * 
     * @param visibility boolean value of the desired visibility state of the manikin.
     */
    public void setAllDynamicManikinsVisible(boolean visibility){
        // Walks every stored list and sets the visibility of every visualisation in it.
        dynamicManikinMap.entrySet()
                .stream()
                .forEach((entry) -> {
                    entry.getValue().forEach((vis) -> {
                        vis.setVisible(visibility);
                    });
        });
    }
    
    public boolean hasStoredManikinTransforms() {
        return !transformMap.isEmpty();
    }
    
    /**
     * Returns the HashMap's live key view, so later additions or a clear show through it.
     */
    public Set<Object> getStoredManikinTransforms() {
        return transformMap.keySet();
    }
    
    /**
     * Keys count up from 0: the first call returns 0 and the second 1. The map stores the given
     * Mat4 reference itself, so later changes to that matrix change what applyTransformToManikin
     * sets.
     */
    @Override
    public Object addManikinTransform(Mat4 transform) {
        Long currentKey = nextKey++;
        transformMap.put(currentKey, transform);
        return currentKey;
    }
    
    @Override
    public void applyTransformToManikin(Object manikinTransformId, ManikinVisualisation vis){
        // Does nothing for a null visualisation or an unknown id. Lookup uses Long equality, so a
        // Long with the same value matches, but an Integer 0 does not match the stored Long 0.
        if(vis != null && transformMap.containsKey(manikinTransformId)){
            vis.setTransform(transformMap.get(manikinTransformId));
            vis.setVisible(true);
        }
    }
    
    /**
     * Resetting the counter means keys handed out before the clear may later name newly added
     * transforms.
     */
    public void clearStoredManikinTransforms() {
        transformMap.clear();
        nextKey = 0;
    }
    
    /**
     * One annotation is kept at a time; the previous one is destroyed before being replaced.
     */
    @Override
    public void addVisualAnnotation(NeoVisualisation neoVisualisation) {
        if (annotationVisualisation != null) {
            annotationVisualisation.destroy();
        }
        annotationVisualisation = neoVisualisation;
    }

    @Override
    public void setAnnotationsVisible(boolean visible) {
        // When no annotation exists yet, an info-text visualisation is created on first use and
        // passed to addVisualAnnotation before its visibility is set.
        if (annotationVisualisation == null) {
            addVisualAnnotation(new InfoTextVisualisation(neoWorld.getVisualisationBg()).addTo(this));
        }
        annotationVisualisation.setVisible(visible);
    }
}
