package no.zenriro.hvrc.create.layouttool.layout.userdata;

import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapRotationWrapper;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.ui.SnapToGridInfoWrapper;
import no.zenriro.hvrc.create.util.parametric.editors.geometry.ParametricBaseBox;
import no.zenriro.hvrc.utils.vrmlsensor.SensorBrowser;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.TransformGroup;

/**
 * Per-object record for the layout scene: node references, lock and link flags, type code,
 * rotation and navigator tree state. Node references are stored as given and shared with callers,
 * never copied.
 */
@Deprecated
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"EI_EXPOSE_REP", "EI_EXPOSE_REP2",
	"URF_UNREAD_FIELD", "UUF_UNUSED_FIELD", "DLS_DEAD_LOCAL_STORE"},
        justification = "Legacy class, not used anymore")
public class UserData{

	// Name and location start as empty strings rather than null, so their getters return non-null
	// values unless null is set explicitly. Tags start as null.
	private String name = "";
	private int id = 0;
	private boolean isLinked = false;
	private boolean IS_PARENT = false;
	private boolean IS_WIREFRAME_VISIBLE = false;

	private boolean IS_GROUPED = false;
	private TransformGroup TG = null;
	private TransformGroup parentTG = null;
	private BranchGroup removableBBoxBG;
	private BranchGroup BG;
	private BranchGroup objectBG = null;
	private String location = "";
	private BoundingBox boundingBox;

	private DefaultMutableTreeNode jTreeNode; // Dette er objektet som representerer dette userdata-objektet i JTree objektet navigator i Mainframe

	private SnapToGridInfoWrapper snapToGridInfo;
        @SuppressWarnings("MS_CANNOT_BE_FINAL")
	public static final int GROUP_TYPE = 100;
        @SuppressWarnings("MS_CANNOT_BE_FINAL")
	public static final int ROOM_TYPE = 101;
        @SuppressWarnings("MS_CANNOT_BE_FINAL")
	public static final int PARAMETRIC_TYPE = 102;
        @SuppressWarnings("MS_CANNOT_BE_FINAL")
	public static final int OBJECT_TYPE = 103;
	// Objects built with the no-argument or name-only constructor count as model objects (103)
	// until setType is called.
	private int type = OBJECT_TYPE;

	private boolean isPositionLocked = false;
	private boolean isRotationLocked = false;
	private boolean isSaveable = false;

	private double yRotation = 0; // rotation around Y-axis measured in radians

	private TransformGroup oldParentTG = null; // OBS: trenger vi denn??

	private boolean strongLink = false;

	private Hashtable namedObjects = null; // Treeoppbygning med navngitte objekter der kryssreferanser er byttet ut med C3DRefereanse-objekter

	private ParametricBaseBox parametricBox = null;
	private Switch parametricSwitch;
        
	private BranchGroup outlineBoxBG;
        private BranchGroup parametricBoxBG;

	private Switch objectSwitch;

	// Subtree used for outline box rotation for imported objects

	private TransformGroup yRotTG = null; // siste komponent i rotasjon M0 * ... * Mi * yRotTG

	private boolean selectedInTree;
	
	private boolean hasSensor = false;
	private SensorBrowser sensorBrowser;
	
	// Starts true for the no-argument and name-only constructors. The full and copy constructors
	// overwrite it with the saveable flag.
	private boolean visibleInTree = true;
	
	private String tags;
	
	public UserData() {
	}

	// Sets only the name; every other field keeps its default, including the object type.
	public UserData(String name){ // this may be used in the case of a folder being created
        this.name = name;
    }

   	// Location comes before name here, unlike the name-only constructor. The bounding box, parent
   	// data, rotation and snap settings keep their defaults.
   	public UserData(String location, 
                        String name, 
                        int id, 
                        TransformGroup tg, 
                        BranchGroup bg,
                        BranchGroup objectBG, 
                        boolean isLinked, 
                        boolean isGrouped,
                        int type, 
                        boolean isPositionLocked, 
                        boolean isRotationLocked, 
                        boolean isSaveable){
		this.name    = name;
		this.id      = id;
		this.TG      = tg;
		this.BG      = bg;
		this.location = location;
                this.isLinked = isLinked;
                this.objectBG = objectBG;
		this.IS_GROUPED = isGrouped;
		this.type = type;
		this.isPositionLocked = isPositionLocked;
		this.isRotationLocked = isRotationLocked;
		this.isSaveable = isSaveable;
		// Tree visibility follows the saveable flag, so an object that is not saveable is hidden
		// from the tree.
		this.visibleInTree = isSaveable;
	}

   	// Copies values and node references, so both instances point to the same scene graph nodes.
   	// Fields not read here keep their defaults: object branch group, tree node, parametric box and
   	// switches, outline box, object switch, rotation group, sensor browser, tags, strong link,
   	// named objects and the old parent group.
   	public UserData(UserData data) { // copy constructor
   		this.name  = data.get3DObjectName();
   		this.id    = data.getIndex();
   		this.TG    = data.getTG();
   		this.BG    = data.getBG();
   		this.location = data.getLocation();
   		this.IS_GROUPED = data.getGrouped();
   		this.type  = data.getType();
   		this.boundingBox = data.getBoundingBoxValue();
   		this.removableBBoxBG = data.getRemovableBBoxBG();
   		this.isLinked = data.isLinked();
   		this.IS_PARENT = data.isParent();
   		this.parentTG = data.getParentTG();
   		this.isPositionLocked = data.isPositionLocked();
   		this.isRotationLocked = data.isRotationLocked();
   		this.isSaveable = data.isSaveable();
   		this.yRotation = data.getYRotation();
   		this.snapToGridInfo = data.getSnapToGridInfo();
   		// Works because snapRotationWrapper is created by its field initializer, which runs before
   		// this constructor body. The source's wrapper is not shared; only its interval value is
   		// copied.
   		this.snapRotationWrapper.setRotationInterVal(data.getRotationInterval());
   		// Taken from the saveable flag copied above, not from the source's tree visibility, so a
   		// changed visibleInTree on the source is not carried over.
   		this.visibleInTree = this.isSaveable;
   		this.wireframeBoxIsVisible(data.isWireFrameVisible());
   	}

	public void setSelectedInTree(boolean selectedInTree) {
		this.selectedInTree = selectedInTree;		
	}
	
	/** The name of the 3D object associated with the object given with BG.
	 *  */
	public void set3DObjectName(String name){
		this.name = name;
	}

	/** The name of the 3D object associated with the object given with BG.
	 * @return the name */
	public String get3DObjectName(){
		return name;
	}

	/**
	 * The meaning is as follows:
	 * 100 = "Group" and can be removed
	 * 101 = Room and cannot be removed
	 * 102 = parametric 3D object and cannot be removed
	 * 103 = "model" and cannot be removed
	 * */
        public void setType(int type){
            this.type = type;
        }

   	public int getType(){
    	return type;
    }

	public void setSaveable(boolean b){
		isSaveable = b;
	}

	public boolean isSaveable(){
		return isSaveable;
	}
	
	/** The rotation configured by the user. Measured in radians around
	 *   the fixed Y-axis relative to the default direction. */
	public void setYRotation(double yrot){
		yRotation = yrot;
	}

	public double getYRotation(){
		return yRotation;
	}

	public void setStrongLink(boolean b){
		strongLink = b;
	}

	public boolean getStrongLink(){
		return strongLink;
	}

	public void setLocation(String s){
		location = s;
	}

	/**
        * When a room is rotated, the rotTG is updated
        * and the old tranform information is kept in this value.
        * */
	public void setOldParentTG(TransformGroup otrans){
		oldParentTG = otrans;
	}

	/**
	* When a room is rotated, the rotTG is updated
	* and the old tranform information is kept in this value.
	* */
	public TransformGroup getOldParentTG(){
		return oldParentTG;
	}

	/**
	* Returns whether the position of this object is locked against moving.
	* */
	public boolean isPositionLocked(){
		return isPositionLocked;
	}

	/**
	* Returns whether the rotation of this object is locked against rotating.
	* */
	public boolean isRotationLocked(){
		return isRotationLocked;
	}

	/**
	* Locks the position of this object to prevent it from being moved
	* @param b : Setting this true will make this object non moveable.
	* */
	public void setPositionLock(boolean b){
		isPositionLocked = b;
	}

	/**
	* Locks the rotation of this object to prevent it from being rotated.
	* @param b : Setting this true will make this object non rotatable.
	* */
	public void setRotationLock(boolean b){
		isRotationLocked = b;
	}

	/**
	* Returns the location of the object given by BG.
	* **/
	public String getLocation() {
		return location;
	}

	/**
	 * Returns the ID of the object given by BG.
	 */
	public int getIndex() {
		return id;
	}

	/**
	 * Stores an integer representing an ID of the object given by BG.
	 *
	 * @param id - the id to store
	 */
	public void setIndex(int id) {
		this.id = id;
	}

	/**
	 * Stores a reference to the branch group of the object given by BG.
	 *
	 * @param bg - reference to branch group
	 */
	public void setBG(BranchGroup bg) {
		BG = bg;
	}

	/**
	 * @return reference to branch group
	 */
	public BranchGroup getBG() {
		return BG;
	}

	/**
	 * Stores a reference to the transform group of the object given by BG.
	 *
	 * @param tg - the reference
	 */
	public void setTG(TransformGroup tg) {
		TG = tg;
	}

	/**
	 * @return reference to transform group
	 */
	public TransformGroup getTG() {
		return TG;
	}

	/**
	 * Use this method to register whether the object given by BG is
	 * grouped or not. In order for this to work, there needs to be three
	 * nodes of type BranchGroup since we are dealing with two-part
	 * selections. They should all store the same information - a value
	 * {@code true}.
	 * <p>
	 * Especially note this set-method for groups. Together with the setIndex-method
	 * it makes up a map between the InputHandler and LayoutManager class.
	 *
	 * @param b - whether this object is grouped
	 */
	public void setGrouped(boolean b) {
		IS_GROUPED = b;
	}

	public boolean getGrouped() {
		return IS_GROUPED;
	}

	/**
	 * Sets object unlinked.
	 */
	public void setUnLinked() {
		isLinked = false;
	}

	/**
	 * Sets object linked.
	 */
	public void setLinked() {
		isLinked = true;
	}

	/**
	 * Use this method to determine if the object given by BG is linked or
	 * not. In order for this to work, there needs to be three nodes of
	 * type BranchGroup since we are dealing with multiple selections. They
	 * should be grouped in pairs where an edge will connect laterally. On
	 * an edge, both nodes will contain a value {@code true}
	 *
	 * @return whether object is linked or not
	 */
	public boolean isLinked() {
		return isLinked;
	}
	
	/** Returns the parametric box associated with the object given 
	 *  by this userdata.
	 *  <br/>
	 *  Note that this box contains all the information necessary to save 
	 *  the object to disk.
	 * */
	public ParametricBaseBox getParametricBox(){
		return parametricBox;
	}

	/** Associates the object given by this userdata with a parametric box
	 *  <br/>
	 *  Note that this box contains all the information necessary to save 
	 *  the object to disk.
	 * */
	public void setParametricBox(ParametricBaseBox parametricBox){
		this.parametricBox = parametricBox;
	}
        
        /**
         * Stores the branch group located in the scene graph
         * at the same height as the TG which is associated with
         * the object given by this user data.
         */
        public void setParametricBoxBG( BranchGroup bg ){
        	parametricBoxBG = bg;
        }
        
        /**
         * Returns the reference to the branch group stored when setting it earlier 
         * in the method setParametricBoxBG(BranchGroup bg). This is useful when deleting
         * objects in the scene.
         */
        public BranchGroup getParametricBoxBG(){
        	return parametricBoxBG;
        }

	public Switch getParametricSwitch() {
		return parametricSwitch;
	}

	public void setParametricSwitch(Switch parametricSwitch) {
		this.parametricSwitch = parametricSwitch;
	}

	/**
	 * Sets the reference to the BranchGroup of the parametric wire
	 * outline box.
	 *
	 * @param bg - BranchGroup reference
	 */
	public void setOutlineBoxBG(BranchGroup bg) {
		outlineBoxBG = bg;
	}

	/**
	 * Returns the reference to the BranchGroup of the parametric wire
	 * outline box.
	 */
	public BranchGroup getOutlineBoxBG() {
		return outlineBoxBG;
	}

	public void setRemovableBBoxBG(BranchGroup bg) {
		removableBBoxBG = bg;
	}

	public BranchGroup getRemovableBBoxBG() {
		return removableBBoxBG;
	}

	/**
     * Use this method to register the subgraph underneath the node given
     * by TG where this piece of information is to be stored.
     * 
     * @param tg - reference to a tg
     */
    public void setParentTG(TransformGroup tg) {
        parentTG = tg;
    }

    /**
     * @return the parent tg
     */
    public TransformGroup getParentTG() {
        return parentTG;
    }

	/**
	 * Use this method to register if the object given by BG is a parent
	 * node in a scene graph
	 *
	 * @param b
	 */
	public void setParent(boolean b) {
		IS_PARENT = b;
	}

	/**
	 * Sets a reference of the DefaultMutableTreeNode associated with this 3D object 
	 * in the navigation tree (class Navigation) in Mainframe.
	 * */
	public void setJTreeNodeReference(DefaultMutableTreeNode node){
		jTreeNode = node;
	}

	/**
	 * Gets a reference of the DefaultMutableTreeNode associated with this 3D object 
	 * in the navigation tree (class Navigation) in Mainframe.
	 * */
	public DefaultMutableTreeNode getJTreeNode(){
		return jTreeNode;
	}

	/**
	 * @return whether object is parent node.
	 */
	public boolean isParent() {
		return IS_PARENT;
	}

	/**
	 * Methods for snap to grid
	 * */
	public void setSnapToGridInfo(SnapToGridInfoWrapper w){
		snapToGridInfo = w;
	}

	public SnapToGridInfoWrapper getSnapToGridInfo(){
		return snapToGridInfo;
	}

	/**
	 * Methods for rotation intervals
	 */
	private SnapRotationWrapper snapRotationWrapper = new SnapRotationWrapper();

	// Forwards to the wrapper created at construction, so this never meets a null wrapper.
	public void setSnapRotationInfo(double snapInfo){
		snapRotationWrapper.setRotationInterVal(snapInfo);
	}

	public double getRotationInterval(){
		return snapRotationWrapper.getRotationInterval();
	}

	public void setObjectBG(BranchGroup b){
		objectBG = b;
	}

	public BranchGroup getObjectBG(){
		return objectBG;
	}

	// Stores the given box reference; later changes to that box show through getBoundingBoxValue.
	public void setBoundingBoxValue(BoundingBox b){
		boundingBox = b;
	}

	public BoundingBox getBoundingBoxValue(){
		return boundingBox;
	}

	public void wireframeBoxIsVisible(boolean b){
		IS_WIREFRAME_VISIBLE = b;
	}

	public boolean isWireFrameVisible(){
		return IS_WIREFRAME_VISIBLE;
	}

	/**
	 * Stores (in this user data), the named object tree where cross links have been
	 * replaced with cross link references (C3DShortCrossReference). The top node
	 * of the tree is an C3DObjectSwitch.
	 * */
	public void setNamedObjects(Hashtable namedObjects) {

		// The table is kept by reference; null is accepted and is the initial value.
		this.namedObjects = namedObjects;
	}

	/**
	 * Same as {@link #setNamedObjects(Hashtable)} but again returns the stored tree.
	 */
	public Hashtable getNamedObjects() {
		return namedObjects;
	}

	public void setSwitch(Switch s){
		objectSwitch = s;
	}

	// With no switch set, the object always counts as visible. With a switch, only CHILD_ALL
	// counts as visible; CHILD_NONE or a single child index reports false.
	public boolean getVisible() {
		if(objectSwitch == null){
			return true;
		}
		if(objectSwitch.getWhichChild() == Switch.CHILD_ALL){
			return true;
		}else{
			return false;
		}
	}

	// Does nothing when no switch is set, so getVisible keeps returning true after
	// setVisible(false) in that case.
	public void setVisible(boolean b) {
		if(objectSwitch != null){
			if(b){
				objectSwitch.setWhichChild(Switch.CHILD_ALL);
			}else{
				objectSwitch.setWhichChild(Switch.CHILD_NONE);
			}
		}
	}

	/**
	 * Returns the rotation tg associated with this object
	 * */
	public TransformGroup getYRotTG(){
		return yRotTG;
	}

	/**
	 * Sets the rotation tg associated with this object
	 * */
	public void setYRotTG(TransformGroup tg){
		yRotTG = tg;
	}

	public boolean isSelectedInTree() {
		return selectedInTree;
		
	}
	
	public boolean hasSensor(){
		// True exactly when a sensor browser has been set.
		return (sensorBrowser != null ? true : false);
	}

	public SensorBrowser getSensorBrowser() {
		return sensorBrowser;
	}

	public void setSensorBrowser(SensorBrowser sensorBrowser) {
		this.sensorBrowser = sensorBrowser;
	}
        
public void setVisibleInTree(boolean b){
	visibleInTree = b;
}

public boolean isVisibleInTree(){
	return visibleInTree;
}

public void setTags(String t){
	tags = t;
}

public String getTags(){
	return tags;
}
}
