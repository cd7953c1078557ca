package no.zenriro.hvrc.lodtool.gui;

import org.jogamp.java3d.utils.geometry.Box;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.Vector;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.DistanceLOD;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.VirtualUniverse;
import javax.swing.JPanel;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

import no.zenriro.hvrc.lodtool.util.LODToolUtil;
import no.zenriro.hvrc.lodtool.vrml.LODToolVRMLUtil;
import no.zenriro.hvrc.navigation.FrameUpdateListener;
import no.zenriro.hvrc.navigation.NavigationStateManager;
import no.zenriro.hvrc.navigation.NavigationToolbar;
import no.zenriro.hvrc.create.util.viewer.SimpleView;
import no.zenriro.hvrc.viewers.simpleviewer.SimpleViewer;

public class ViewerPanel extends JPanel implements MouseListener, MouseMotionListener, FrameUpdateListener{

    protected TransformGroup viewTG;

    protected Locale locale = null;

    protected SimpleView simpleView;

    protected SimpleViewer simpleViewer;

    protected Canvas3D canvas3dC3D = null;

    protected NavigationToolbar navToolbar = null;

    protected DistanceViewer distanceViewer = null;

    protected DirectionalLight directLight;

    protected BranchGroup viewBG;

    protected BranchGroup bg; // the current model branch group

    protected BranchGroup lockSavebg;   // saves current model branch group when locked

    protected CachedModels cache; // cached models

    protected Switch targetSwitch;  // the switch under the shown model

    private boolean isMoving = false;

    protected boolean isLocked = false;

    protected boolean showingMultipleModels = false;

    /**
     * lodBGcache holds the unattached level graphs by switch child index; fileBGcache and
     * lodDistances hold the arguments they were built from. All three stay null until
     * createLODSceneGraph completes.
     */
    BranchGroup[] lodBGcache=null;
    File[] fileBGcache=null;
    float[] lodDistances=null;

    public ViewerPanel(){

        this(null);
    }

    public ViewerPanel(NavigationToolbar navToolbar2){

        setLayout(new BorderLayout());

        // Create a simpleview with no model
        simpleView = new SimpleView();
        // Lets transparent geometry, such as the half-transparent placeholder box, write to the
        // depth buffer.
        simpleView.getView().setDepthBufferFreezeTransparent(false);

        // Create a Universe and its Locale
        VirtualUniverse universe = new VirtualUniverse();
        locale = new Locale(universe);

        // Get the simpleview's viewTG
        viewTG = simpleView.getViewTransformGroup();
        viewTG.setCapability(Group.ALLOW_CHILDREN_READ);
        LODToolVRMLUtil.setNodePropertiesParser(viewTG);

        // setLight needs viewTG already set. It must also run before the directLight capabilities
        // below are set.
        setLight();

        // Create the simpleviewer's mouse interaction handlers and behaviours
        canvas3dC3D = simpleView.getCanvas3D();
        canvas3dC3D.addMouseListener(this);
        canvas3dC3D.addMouseMotionListener(this);

        simpleViewer = new SimpleViewer(viewTG, canvas3dC3D);

        // Create the viewBranhGroup to hold the viewTG with the model
        viewBG = new BranchGroup();
        // Enable live editing for viewBG; required for loading files run time
        viewBG.setCapability(BranchGroup.ALLOW_DETACH);
        viewBG.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        viewBG.setCapability(Node.ALLOW_BOUNDS_READ);
        viewTG.setCapability(Group.ALLOW_BOUNDS_READ);
        viewBG.setCapability(Group.ALLOW_CHILDREN_READ);
        viewBG.setCapability(Node.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
        viewBG.setCapability(Node.ALLOW_BOUNDS_READ);

        directLight.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
        directLight.setCapability(Light.ALLOW_STATE_WRITE);
        directLight.setCapability(DirectionalLight.ALLOW_STATE_READ);

        // Add viewTG to the branch graph and add it to locale
        viewBG.addChild(viewTG);
        // All capabilities must be set before this call, because Java 3D refuses capability
        // changes on live nodes. The same holds for each model branch group set up before
        // addBranchGraph.
        locale.addBranchGraph(viewBG);

        setLayout(new BorderLayout());
        this.navToolbar = navToolbar2;
        if (navToolbar2 != null)
            getNavigationStateManager().setToolbar(navToolbar2);

        add(canvas3dC3D , BorderLayout.CENTER);

        cache = new CachedModels();  // cache models in memory
    }

    public TransformGroup getViewTG() {

        return simpleView.getViewTransformGroup();
    }

    public void setViewTG(TransformGroup transformG) {

        simpleView.setViewTransformGroup(transformG);
    }

    /**
     * Only turns navigation on or off; the panel's own enabled state is left unchanged.
     */
    public void setEnabled(boolean value) {

        if (value == true) {
            simpleViewer.enableNavigation();
        } else {
            simpleViewer.disableNavigation();
        }
    }

    public void reset() {

        // Unlocking first clears isLocked and moves lockSavebg back into bg, which detach() then
        // removes; without it the lock state would outlast the reset.
        if (isLocked())
            unlockViewer();
        detach();
        getViewTransformGroup().setTransform(new Transform3D());
        // Emptying the cache makes the next load read the files again.
        if (cache != null)
            cache.empty();
        else
            cache = new CachedModels();
    }

    public void showFile(File aFile) throws org.jogamp.java3d.loaders.IncorrectFormatException,
                                             org.jogamp.java3d.loaders.ParsingErrorException,
                                             java.io.FileNotFoundException{

        if (aFile == null) return;   // no model file

        // Same order as in reset: unlock before detach, so the saved graph is put back and then
        // removed.
        if (isLocked)
            unlockViewer();
        detach();
        showingMultipleModels = false;
        BranchGroup aBG = loadVRML(aFile);
        aBG.setCapability(BranchGroup.ALLOW_DETACH);
        aBG.setCapability(Group.ALLOW_CHILDREN_READ);
        LODToolVRMLUtil.setNodePropertiesParser(aBG);
        bg = aBG;
        addBranchGraph(aBG);
    }

    public void showFiles(File[] files, float[] distances) throws org.jogamp.java3d.loaders.IncorrectFormatException,
                                                            org.jogamp.java3d.loaders.ParsingErrorException,
                                                            java.io.FileNotFoundException{

        showFiles(files, distances, true);
    }

    public void showFiles(File[] files, float[] distances, boolean showEmpty)
                                                            throws org.jogamp.java3d.loaders.IncorrectFormatException,
                                                            org.jogamp.java3d.loaders.ParsingErrorException,
                                                            java.io.FileNotFoundException{

        if ((files == null) || (files.length < 1)) return;   // no model file
        // One file with no distances needs no DistanceLOD and is shown as a single model.
        if ((files.length == 1) && (distances.length == 0)) {
            showFile(files[0]);
            return;
        }

        // construct a branch group with a switch group with one node for each VRML file in the list
        if (isLocked)
            unlockViewer();
        showingMultipleModels = true;
        detach();
        BranchGroup multiModelBG = createLODSceneGraph(files, distances, showEmpty);
        multiModelBG.setCapability(BranchGroup.ALLOW_DETACH);
        multiModelBG.setCapability(Group.ALLOW_CHILDREN_READ);
        LODToolVRMLUtil.setNodePropertiesParser(multiModelBG);
        bg = multiModelBG;
        addBranchGraph(multiModelBG);
    }

    /*
     * Create separate VRML model branch groups for the files in lodSegmentFiles.
     * Return a branchgroup holding a switch with the models as children
     * and a DistanceLOD node.
     * Placeholders are added after the models: a box when createPlaceholders is true
     * and there are at least as many distances as files, and an empty node when there
     * are more distances than files, or as many when createPlaceholders is false.
     */
    protected BranchGroup createLODSceneGraph(File[] lodSegmentFiles, float[] lodDistances, boolean createPlaceholders)
                                                    throws org.jogamp.java3d.loaders.IncorrectFormatException,
                                                    org.jogamp.java3d.loaders.ParsingErrorException,
                                                    java.io.FileNotFoundException{

        BranchGroup aBG;

        // Create a root branch graph
        BranchGroup retBG = new BranchGroup();
        // Cleared first, so if a load below throws, lockAtLevel and lockLevelAtDistance find no
        // levels and do nothing instead of using the previous model's levels.
        lodBGcache = null;
        fileBGcache = null;
        this.lodDistances = null;

        // decide if there should be a place holder node at the beginning of the DistanceLOD list
        boolean placeHolderAtStart = (lodDistances.length >= lodSegmentFiles.length) && (createPlaceholders == true);
        // decide if there should be a place holder node at the end of the DistanceLOD list
        boolean placeHolderAtEnd = (lodDistances.length >= lodSegmentFiles.length+1)
                                    || (lodDistances.length >= lodSegmentFiles.length) && (createPlaceholders == false);

        // && binds tighter than ||, so the end placeholder appears when there are more distances
        // than files, or exactly as many and createPlaceholders is false. With 3 files: 3
        // distances and true give the models plus a box (4 nodes); 4 distances and true give
        // models, box and an empty node (5); 3 distances and false give models and an empty node
        // (4); 2 distances give the 3 models only.
        int nodeNumber = lodSegmentFiles.length;
        if (placeHolderAtStart) {
            nodeNumber ++;
        }
        if (placeHolderAtEnd) {
            nodeNumber ++;
        }
        BranchGroup[] lodNodes = new BranchGroup[nodeNumber];

        TransformGroup placementTransformG = new TransformGroup();

        targetSwitch = new Switch();
        // Make the switch writeable at runtime
        targetSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        targetSwitch.setCapability(Switch.ALLOW_SWITCH_READ);

        // create a list of nodes with models for each level
        for ( int index = 0; index < lodSegmentFiles.length; index++) {
            // Load the VRML file for this LOD node
            aBG = loadVRML(lodSegmentFiles[index]);

            aBG.setCapability(BranchGroup.ALLOW_DETACH);
            aBG.setCapability(Group.ALLOW_CHILDREN_READ);
            LODToolVRMLUtil.setNodePropertiesParser(aBG);
            // detach from parent
            aBG.detach();
            // add the branch group as node for a Switch
            lodNodes[index] = aBG;
        }
        if (placeHolderAtStart) {
            // Place a box the size of the first model's bounding box
            BranchGroup lastNodeBG = makeBox(LODToolVRMLUtil.getBoundingBox( lodNodes[0], new BoundingBox()));

            lastNodeBG.setCapability(BranchGroup.ALLOW_DETACH);
            lastNodeBG.setCapability(Group.ALLOW_CHILDREN_READ);
            LODToolVRMLUtil.setNodePropertiesParser(lastNodeBG);
            // detach from parent
            lastNodeBG.detach();
            // add the branch group as node for a Switch
            lodNodes[lodSegmentFiles.length] = lastNodeBG;
        }
        if (placeHolderAtEnd) {
            BranchGroup aAddBG = new BranchGroup();

            aAddBG.setCapability(BranchGroup.ALLOW_DETACH);
            aAddBG.setCapability(Group.ALLOW_CHILDREN_READ);
            LODToolVRMLUtil.setNodePropertiesParser(aAddBG);
            // detach from parent
            aAddBG.detach();
            // add the branch group as node for a Switch
            lodNodes[lodNodes.length-1] = aAddBG;
        }
        // add the nodes as children to the switch
        for (int index = 0; index < lodNodes.length; index++) {
            // Each switch child is a clone. A node can have only one parent, so this lets a file
            // listed twice appear twice. It also leaves the originals kept in lodBGcache
            // unattached, so lockAtLevel can clone them again. The child index equals the lodNodes
            // index.
            targetSwitch.addChild(lodNodes[index].cloneTree());
        }

        // Create a DistanceLOD node and set it scheduling bounds to a very large bounding sphere
        // to ensure that it is always updated by cullPass
        DistanceLOD aDLOD = new DistanceLOD(lodDistances);
        aDLOD.setSchedulingBounds(new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1.0E6));
        // add the switch to the DistanceLOD node

        aDLOD.addSwitch(targetSwitch);
        // add the placementTransformGroup to the root branch group
        retBG.addChild(placementTransformG);
        // add the DisranceLOD to the placementTransformGroup
        placementTransformG.addChild(aDLOD);
        // add the switch to the placement transform group
        placementTransformG.addChild(targetSwitch);

        // cache the branchgroups for changing level
        lodBGcache = lodNodes;

        // cache files and distances
        fileBGcache = lodSegmentFiles;
        this.lodDistances = lodDistances;

        return retBG;
    }

    public void addBranchGraph(BranchGroup bg) {

        locale.addBranchGraph(bg);
    }

    public TransformGroup getViewTransformGroup() {

        return simpleView.getViewTransformGroup();
    }

    public void enableLight(boolean value) {

        directLight.setEnable(value);
    }

    public void setLight() {

        directLight = new DirectionalLight();
        directLight.setColor(new Color3f(1.0f, 1.0f, 1.0f));
        directLight.setDirection(new Vector3f(0.0f, 1.0f, -1.0f));
        directLight.setInfluencingBounds(new BoundingSphere(new Point3d(0.0, 1.0, 10.0), 100000.0));
        // The light is a child of viewTG, so it moves with the viewer like a headlight and lights
        // everything within a radius of 100000.
        viewTG.addChild(directLight);
    }

    public void setDistanceViewer(DistanceViewer aDV) {

        distanceViewer = aDV;
    }

    public double getModelDistance() {

        Transform3D aTransf3D = new Transform3D();
        viewTG.getTransform(aTransf3D);
        Point3d aPoint3d = new Point3d();
        // Transforming the origin gives the eye position in world coordinates; the result is its
        // distance from the world origin.
        aTransf3D.transform(aPoint3d);        

        return aPoint3d.distance(new Point3d(0.0, 0.0, 0.0));
    }

    public double[] getModelCoords() {

        Transform3D aTransf3D = new Transform3D();
        Vector3d aVector3d = new Vector3d();
        viewTG.getTransform(aTransf3D);
        // Only the translation part is read; rotation and scale are ignored.
        aTransf3D.get(aVector3d);

        double[] aCoords = new double[3];
        aVector3d.get(aCoords);

        return aCoords;
    }

    public void setModelDistance(double value) {

        Transform3D aTransf3D = new Transform3D();
        double[] aCoords = getModelCoords();
        aCoords[2] = value;

        // Starting from a fresh Transform3D drops any rotation or scale of the view. Example: a
        // view at (1, 2, 5) with value 10 moves to (1, 2, 10), and the shown distance becomes
        // about 10.25.
        aTransf3D.setTranslation(new Vector3f((float)aCoords[0], (float)aCoords[1], (float)aCoords[2]));
        viewTG.setTransform(aTransf3D);
        if (distanceViewer != null)
            distanceViewer.displayDistance((float)getModelDistance());
    }

    public BoundingBox getViewerBoundingBox() {
        
        return LODToolVRMLUtil.getBoundingBox(bg);
    }

    /*
     * Remove model BranchGroup from tree
     */
    public void detach() {
        if (bg != null) {
            bg.detach();
            bg = null;
        }
    }

    public NavigationStateManager getNavigationStateManager() {

        return simpleViewer.getNavigationStateManager();
    }

    public BranchGroup loadVRML(File vrmlFile) throws org.jogamp.java3d.loaders.IncorrectFormatException,
                                                      org.jogamp.java3d.loaders.ParsingErrorException,
                                                      java.io.FileNotFoundException {
        BranchGroup retBG = null;

        // A hit returns the cached instance itself rather than a copy, so all callers for the same
        // file share one BranchGroup. A null result is never cached.
        if (cache != null && !cache.isEmpty()) {   // cache file BranchGraphs in memory
            retBG = cache.getModel(vrmlFile);    // get the cached branchgraph for the load file
            if (retBG != null) {
                return retBG;
            }
        }
        retBG = LODToolVRMLUtil.loadVRML(vrmlFile);
        if (cache != null && retBG != null) {
            cache.addModel(vrmlFile, retBG);
        }
        return retBG;
    }


    public BranchGroup makeBox(BoundingBox aBB) {
        // make a box the size of the bounding box
        Point3d upperPt = new Point3d();
        aBB.getUpper(upperPt);
        Point3d lowerPt = new Point3d();
        aBB.getLower(lowerPt);

        // Example: bounds from (-1, 0, -2) to (3, 4, 2) give 4 x 4 x 4. Box takes half sizes, so 2
        // is passed for each. The box is centred on the local origin, not on the centre of the
        // bounds.
        float xdim = (float)(upperPt.x - lowerPt.x);
        float ydim = (float)(upperPt.y - lowerPt.y);
        float zdim = (float)(upperPt.z - lowerPt.z);
        Point3f p3f = new Point3f(xdim, ydim, zdim);

        BranchGroup retBG = new BranchGroup();
        Transform3D placementTransform3D = new Transform3D();
        TransformGroup boxTG = new TransformGroup(placementTransform3D);
        retBG.addChild(boxTG);
        Appearance app = new Appearance();

        Material mat = new Material(new Color3f(Color.gray.getColorComponents(null)), new Color3f(Color.gray.getColorComponents(null)), new Color3f(Color.gray.getColorComponents(null)),  new Color3f(Color.gray.getColorComponents(null)), 100.0F);
        app.setMaterial(mat);
        app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.5f));
        Box boxShape = new Box(p3f.x/2.0f, p3f.y/2.0f, p3f.z/2.0f, app);
        boxTG.addChild(boxShape);

        return retBG;
    }

    /*
     * Lock the currently shown level
     */
    public void lockAtCurrentLevel() {

        if (isLocked)
            return;
        // The flag is set even for a single model, so a later unlockViewer only clears it and
        // leaves the shown model as it is.
        isLocked = true;
        if (showingMultipleModels == false)
            return;

        // clone the model to become the new model to show
        lockSavebg = bg;
        // detach() sets bg to null, so the multi-level graph must already be saved in lockSavebg
        // for unlockViewer to put it back.
        detach();

        // currentChild() reads the level the DistanceLOD last selected, which needs
        // ALLOW_SWITCH_READ on the switch; cloning leaves the switch's own child in place.
        bg = (BranchGroup)targetSwitch.currentChild().cloneTree();
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.setCapability(Group.ALLOW_CHILDREN_READ);
        LODToolVRMLUtil.setNodePropertiesParser(bg);
        addBranchGraph(bg);
    }

    /*
     * Lock the viewer at given LOD level
     */
    public void lockAtLevel(int levelNumber) {

        if (isLocked) return;
        if (lodBGcache == null)
            return;

        // ignore invalid level number
        if ((levelNumber < 0) || (levelNumber >= lodBGcache.length))
            return;

        // only a multiple level model can be locked at a level
        if (showingMultipleModels == false)
            return;

        isLocked = true;
        // As in lockAtCurrentLevel, lockSavebg must be taken before detach() clears bg.
        lockSavebg = bg;
        detach();
        // detach all segment nodes to make sure no extra instances of
        // branch groups loaded are still in the tree after detaching from the branchgroup above
        for (int index=0; index < lodBGcache.length; index++) {
            lodBGcache[index].detach();
        }
        // lock at the given level inserting a clone of the cached branchgroup
        bg = (BranchGroup)lodBGcache[levelNumber].cloneTree();
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.setCapability(Group.ALLOW_CHILDREN_READ);
        LODToolVRMLUtil.setNodePropertiesParser(bg);
        addBranchGraph(bg);
    }

    /*
     * Set the viewer level to match the given distance.
     */
    public void lockLevelAtDistance(float distance) {

        if (lodBGcache != null) {// levels loaded
            if (showingMultipleModels == true) { // multiple levels currently shown
                // Once locked, a new distance changes nothing until unlockViewer is called.
                if (isLocked)
                    return;    // has already set the level at a different distance
                
                int segmentNumber = lodDistances.length;
                for (int index = 0; index < lodDistances.length; index++) {
                    // Picks the first level whose threshold is above the distance. With distances
                    // {10, 20, 30}, a distance of 15 gives level 1 and 5 gives level 0.
                    if (!(distance >= lodDistances[index])) {
                        segmentNumber = index;
                        break;
                    }
                }
                lockAtLevel(segmentNumber);
            }
        }
    }

    public void unlockViewer() {
        unlockViewer(true);
    }

    /*
     * Change level showing to interactive mode
     */
    public void unlockViewer(boolean insertAfterDetach) {

        if (isLocked == false)
            return;
        isLocked = false;
        if (showingMultipleModels == false)
            return;

        // Removes the locked clone before the saved multi-level graph is restored.
        detach();

        bg = lockSavebg;
        lockSavebg = null;
        // With false, the saved graph becomes bg again but stays detached; the caller must add it
        // with addBranchGraph.
        if (insertAfterDetach)
            addBranchGraph(bg);
    }

    public boolean isLocked() {
        return isLocked;
    }
    /****************************************************/
    /**                MOUSE listener                    */
    /****************************************************/

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {

        isMoving = true;
    }

    public void mouseReleased(MouseEvent e) {

        // The distance display is refreshed once when a press ends, and on every drag in between.
        if (isMoving) {
            isMoving = false;
            if (distanceViewer != null)
                distanceViewer.displayDistance((float)getModelDistance());
        }

    }

    public void mouseDragged(MouseEvent e) {

        if (distanceViewer != null)
            distanceViewer.displayDistance((float)getModelDistance());
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void transitionEnded(Transform3D transform3D) {
    }

    public void viewerPositionUpdated(Transform3D transform3D) {

        // Replaces the whole view transform with the one from navigation.
        simpleView.getViewTransformGroup().setTransform(transform3D);
    }

    public void setFrameUpdateListener(FrameUpdateListener frameUpdateListener) {
        simpleViewer.getMouseViewHandler().setFrameUpdateListener(frameUpdateListener);
    }

    /**
     * Class to cache loaded model branch groups in memory by file
     */
    private class CachedModels {

        /**
         * Parallel vectors: the model at an index was loaded from the file at the same index, and
         * every add or remove changes both.
         */
        private Vector models = new Vector();
        private Vector files = new Vector();

        public CachedModels() {
        }

        public BranchGroup getModel(File file) {
            for (int index = 0; index < files.size(); index++) {
                if (LODToolUtil.areSameFile((File)files.elementAt(index), file))
                    return (BranchGroup)models.elementAt(index);
            }
            return null;
        }

        /**
         * Duplicates are not checked; getModel returns the first match.
         */
        public void addModel(File file, BranchGroup aBranchGroup) {
            files.add(file);
            models.add(aBranchGroup);
        }

        public void removeModel(File file) {
            for (int index = 0; index < files.size(); index++) {
                if ( ((File)files.elementAt(index)).equals(file)) {
                    files.removeElementAt(index);
                    models.removeElementAt(index);
                    return;
                }
            }
        }

        public void removeModel(BranchGroup aBranchGroup) {
            for (int index = 0; index < models.size(); index++) {
                if ( ((BranchGroup)models.elementAt(index)) == aBranchGroup) {
                    files.removeElementAt(index);
                    models.removeElementAt(index);
                    return;
                }
            }
        }

        public boolean isEmpty() {
            return (size() < 1);
        }

        public void empty() {
            if (isEmpty()) return;
            files.removeAllElements();
            models.removeAllElements();
        }

        public int size() {
            return files.size();
        }
    }
}
