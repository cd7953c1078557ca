package no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.tree.TreeNode;

import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.create.util.rules.tags.NeoComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.SearchUtils;
import no.zenriro.hvrc.create.util.viewer.calc.NoiseLevel;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfoComponent;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.BackgroundNoiseComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.DraggableComponent;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.core.WorldTreeNode;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;
import no.zenriro.hvrc.vreng.sg.TransformTreeNode;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;

public class NeoWorldImpl implements NeoWorld {

    public final World world;
    private BranchGroup visBG;

    /**
     * Holds one wrapper per simulation object, so repeated wrap calls return the same instance.
     * createPairs compares wrappers by identity and depends on this.
     */
    private final WeakHashMap<SimulationObject, NeoObjectImpl> objectWrappers = new WeakHashMap<SimulationObject, NeoObjectImpl>();
    private List<SimulationObject> pickIgnoreList = new ArrayList<SimulationObject>();
    final NeoWorldUtils utils = new NeoWorldUtils(this);

    /**
     * Wraps the given jvreng world given to the constructor in a NeoWorld.
     *
     * @param world Jvreng world
     */
    public NeoWorldImpl(World world) {
        // Uses the scene graph root itself as the visualisation group.
        this(world, world.getSystem(SceneGraphSystem.class).getRootBG());
    }

    /**
     * Wraps the given jvreng world given to the constructor in a NeoWorld, with
     * a reference to the visualisation branchgroup given as the second
     * parameter.
     *
     * @param world
     * @param visBG
     */
    public NeoWorldImpl(World world, BranchGroup visBG) {
        this.world = world;
        this.visBG = visBG;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public NeoObject getRoot() {
        // The root object is the transform held by the first child of the tree's root node.
        Object rootObj = getWorld().transformTreeModel.getRoot();
        if (rootObj instanceof WorldTreeNode) {
            TreeNode childTN = ((WorldTreeNode) rootObj).getFirstChild();
            if (childTN instanceof TransformTreeNode) {
                return wrap(((TransformTreeNode) childTN).getTransform().getSimulationObject());
            }
        }

        // If above failed, then fall back to wrapping a new object.
        return wrap(SimulationObject.create());
    }

    @Override
    public List<? extends NeoObject> getAllObjects() {
        return wrap(world.getAllSimulationObjects());
    }

    @Override
    public List<? extends NeoObject> getObjectsByTag(String tag) {
        List<NeoObject> result = new ArrayList<NeoObject>();
        for (NeoComponent nc : world.getComponents(NeoComponent.class)) {
            if (nc.hasTag(tag)) {
                result.add(wrap(nc.getSimulationObject()));
            }
        }
        return result;
    }

    @Override
    public List<? extends NeoObject> getObjectsContainingAllTags(String tagsStr) {
        List<NeoObject> result = new ArrayList<NeoObject>();
        // Requested tags are separated by single spaces. An object matches only if every requested
        // tag appears in its own space-separated tag string.
        String[] tagsTab = tagsStr.split(" ");

        for (NeoComponent nc : world.getComponents(NeoComponent.class)) {
            String str = nc.tags.get();

            HashSet<String> hs = new HashSet(Arrays.asList(str.split(" ")));
            boolean res = true;
            for (String s : tagsTab) {
                // &= does not short-circuit, so every requested tag is checked even after a miss.
                res &= hs.contains(s);
            }
            if (res == true) {
                result.add(wrap(nc.getSimulationObject()));
            }
        }
        return result;
    }

    @Override
    public List<? extends NeoObject> getObjectsContainingSomeTags(String tagsStr) {
        List<NeoObject> result = new ArrayList<NeoObject>();
        String[] tagsTab = tagsStr.split(" ");

        for (NeoComponent nc : world.getComponents(NeoComponent.class)) {
            for (String s : tagsTab) {
                if (nc.hasTag(s)) {
                    result.add(wrap(nc.getSimulationObject()));
                    // Stops at the first matching tag so each component adds its object only once.
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public List<SimulationObject> getObjectsWithNeoComponent() {
        List<SimulationObject> result = new ArrayList<SimulationObject>();
        for (NeoComponent nc : world.getComponents(NeoComponent.class)) {
            result.add(nc.getSimulationObject());
        }
        return result;
    }

    @Override
    public List<? extends NeoObject> getObjectsContainingTags(String positiveTags,
            String optionalTags, int mustHaveAtLeastTagCount, boolean mustNotHaveOtherTags) {
        return wrap(SearchUtils.getObjectsContainingTags(getObjectsWithNeoComponent(), positiveTags,
                optionalTags, mustHaveAtLeastTagCount, mustNotHaveOtherTags));
    }

    /**
     * Wraps a list of jvreng SimulationObjects to one of NeoObjects.
     *
     * @param simos List of SimulationObject instances
     * @return List of NeoObjects
     */
    @Override
    public List<NeoObject> wrap(List<SimulationObject> simos) {
        List<NeoObject> result = new ArrayList<NeoObject>();
        for (SimulationObject so : simos) {
            result.add(wrap(so));
        }
        return result;
    }

    /**
     * Wraps a SimulationObject to a NeoObject. A new NeoObject is created only
     * for objects that do not exists previously. If an instance was previously
     * created, that one is returned instead.
     *
     * @param simo SimulationObject
     * @return NeoObject
     */
    @Override
    public NeoObject wrap(SimulationObject simo) {
        NeoObjectImpl no = objectWrappers.get(simo);
        if (no == null) {
            no = new NeoObjectImpl(this, simo);
            objectWrappers.put(simo, no);
        }
        return no;
    }

    @Override
    public Iterable<Pair<NeoObject, NeoObject>> createPairs(String tag1, String tag2) {
        Collection<Pair<NeoObject, NeoObject>> pairs = new HashSet<Pair<NeoObject, NeoObject>>();
        for (NeoObject item1 : getObjectsContainingSomeTags(tag1)) {
            for (NeoObject item2 : getObjectsContainingSomeTags(tag2)) {
                // Don't add same object as both "from" and "to"
                // in a pair.
                if (item1 != item2) {
                    // The set drops a pair that is equal to one already added. item1 != item2
                    // above is an identity check, which works because wrap returns one wrapper per
                    // object.
                    if (!pairs.add(new Pair<NeoObject, NeoObject>(item1, item2))) {
                        System.err.println("RuleWorldUtils.createPairs() ERROR: from and to pair already exist???");
                    }
                }
            }
        }
        return pairs;
    }

    @Override
    public NeoWorldUtils getUtils() {
        return utils;
    }

    @Override
    public SimulationObject[] getIgnoreList() {
        // Returns a new array, so changes to it do not affect the ignore list.
        return pickIgnoreList.toArray(new SimulationObject[pickIgnoreList.size()]);
    }

    @Override
    public float getBackgroundNoise() {
        // Used when no object has a BackgroundNoiseComponent. Otherwise the first one found, in
        // getAllObjects order, wins.
        float noiseLevel = (float) 60.0; // Default value
        // TODO: separate Calc class to get background noise

        for (NeoObject no : getAllObjects()) { // TODO: only check top-level obs
            BackgroundNoiseComponent bnc = no.getSimulationObject().getComponent(BackgroundNoiseComponent.class);
            if (bnc != null) {
                noiseLevel = bnc.backgroundNoise.get();
                break;
            }
        }

        return noiseLevel;
    }

    @Override
    public NoiseLevel getNoiseLevel() {
        return new NoiseLevel(this);
    }

    /**
     * Returns the visualisation/overlay branchgroup
     *
     * @return the visualisation branchgroup
     */
    @Override
    public BranchGroup getVisualisationBg() {
        return visBG;
    }

    @Override
    public void setVisualisationBg(BranchGroup visBG) {
        this.visBG = visBG;
        // The new group is attached under the scene graph root. The previous group is not detached
        // here.
        addVisBGToWorldSceneGraph();
    }

    private void addVisBGToWorldSceneGraph() {
        getSystem(SceneGraphSystem.class).getRootBG().addChild(visBG);
    }

    @Override
    public List<String> getManikinNames() {
        return getSystem(ManikinSystem.class).getManikinNames();
    }

    @Override
    public <T> T getSystem(Class<T> systemComponentCls) {
        return world.getSystem(systemComponentCls);
    }

    @Override
    public void addSimulationObject(SimulationObject obj) {
        world.addSimulationObject(obj);
    }

    @Override
    public void removeSimulationObject(SimulationObject obj) {
        // The object leaves the pick ignore list before the world removes it, so the list does not
        // keep removed objects.
        if (pickIgnoreList.contains(obj)) {
            pickIgnoreList.remove(obj);
        }
        world.removeSimulationObject(obj);
    }

    @Override
    public NeoObject createManikinNeoObject(ManikinInfo info) {
        String manikinName = info.name;

        SimulationObject simo = SimulationObject.create();

        Transform transform = simo.getComponent(Transform.class);
        transform.name.set(manikinName);

        // Hide the inserted manikin by default, appears e.g. in visibility calculcation
        simo.getTransform().visible.set(false);
        addManikinComponents(simo, info, true);
        addSimulationObject(simo);
        addObjectToPickIgnoreList(simo);
        simo.getTransform().setShowInTransformTree(false);

        // Runs after the components are added because it reads ManikinInfoComponent from the
        // object. It does nothing if that component is missing.
        fixManikinLineOfSight(simo.getComponent(ManikinInfoComponent.class), getSystem(SceneGraphSystem.class));

        return wrap(simo);
    }

    public static void addManikinComponents(SimulationObject simo, ManikinInfo info,
            boolean draggable) {

        Manikin manikin = info.manikin;

        // Model component
        manikin.getScene().getSceneGroup().detach();
        // Locked is the inverse of draggable.
        manikin.setLocked(!draggable);
        simo.addComponent(new Model(manikin.getScene()));

        // NeoComponent
        NeoComponent neoComponent = new NeoComponent();
        neoComponent.tags.set("manikin");
        simo.addComponent(neoComponent);

        // Optionally set draggable
        DraggableComponent dc = new DraggableComponent();
        dc.draggable.set(draggable);

        simo.addComponent(dc);

        // Add manikininfocomponent so that e.g. cross collision can be detected
        ManikinInfoComponent mic = new ManikinInfoComponent();
        mic.manikinInfo.set(info);
        simo.addComponent(mic);
    }

    /**
     * This will fix collision between the field of view of the manikin and
     * intersection with floor. Essentially it will add line of sight collision
     * detection between the manikin branchgroup, its simo branchgroup and
     * scene graph (root) to its line of sight branchgroup.
     *
     * @param component
     * @param sceneGraphSystem
     */
    public static void fixManikinLineOfSight(ManikinInfoComponent component, SceneGraphSystem sceneGraphSystem) {

        // Any missing link leaves line of sight collision detection unset, with no error.
        if (component != null
                && component.manikinInfo.get() != null
                && component.manikinInfo.get().manikin != null
                && component.manikinInfo.get().manikin.getViewConeDialog() != null
                && component.getSimulationObject() != null) {

            Manikin manikin = component.manikinInfo.get().manikin;

            // Fix collision
            // We add the line of sight collision detection branchgroup (child) to the
            // scene graph branchgroup and pass the manikin + simulationobject as 
            // branchgroups associated with the given child. That will then ignore
            // these bgs when detecting collisions.
            manikin.getViewConeDialog().addLineOfSightCollisionDetection(
                    sceneGraphSystem.getRootBG(),
                    new Group[]{
                        manikin.getManikinBG(),
                        component.getSimulationObject().getTransform().getRoot()});
        }
    }

    public void addObjectToPickIgnoreList(SimulationObject obj) {
        // Keeps the list free of duplicates.
        if (pickIgnoreList.contains(obj) == false) {
            pickIgnoreList.add(obj);
        }
    }

    /**
     * {@inheritDoc}
     *
     * This implementation also destroys the manikins of all objects.
     */
    @Override
    public void destroy() {
        // Manikins are destroyed first, while their objects can still be reached through the
        // world. The world itself is destroyed last.
        getAllObjects().forEach(obj -> {

            ManikinInfoComponent mic = obj.getComponent(ManikinInfoComponent.class);

            if (mic != null && mic.manikinInfo.get() != null) {
                mic.manikinInfo.get().manikin.destroy();
            }
        });

        // Detaching first means the group is no longer live when its children are cleared.
        visBG.detach();
        visBG.removeAllChildren();

        objectWrappers.clear();
        pickIgnoreList.clear();

        if (world != null) {
            world.destroy();
        }
    }
}
