package no.zenriro.hvrc.create.layouttool.application;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import no.zenriro.hvrc.create.core.application.mvc.AbstractController;
import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.layouttool.annotations.AnnotationComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;

import org.jogamp.vecmath.Color3f;

/**
 * The SceneController is used for controlling non editor actions done by the end user in the scene and by correlating non ui related
 * with modelproperties in the SceneModel 
 */
public class SceneController extends AbstractController {
  
  //Default prefix for an event that occurs before the eventready event
  public static final String PRE_ = "PRE_";
  //Default prefix for an event that occurs after the eventready event
  public static final String POST_ = "POST_";
  
  //Scene identifiers
  public static final String NEW_SCENE_LOADED = "NewSceneLoaded";
  public static final String CLEAR_SCENE = "ClearScene";
  
  //Edit identifiers
  public static final String UNDO = "Undo";
  public static final String REDO = "Redo";
  public static final String GROUP_OBJECTS_TRIGGERED = "Group";
  public static final String UNGROUP_OBJECTS_TRIGGERED = "UnGroup";
  public static final String GROUP_SELECTION_POLICY = "GroupSelectionPolicy";
  public static final String LINK_MODE = "LinkMode";
  public static final String UNLINK = "Unlink";
  public static final String MULTISELECT_OBJECTS_TRIGGERED = "MultiSelect";
  public static final String DELETE_OBJECTS_TRIGGERED = "Delete";
  public static final String DELETE_OBJECT = "DeleteObject";
  public static final String DUPLICATE = "Duplicate";
  public static final String COPY = "Copy";
  public static final String PASTE = "Paste";
  public static final String HIDE = "Hide";
  public static final String HIDE_OBJECT = "HideObject";
  public static final String OBJECT_SELECTED = "ObjectSelected";
  public static final String DESELECT_OBJECT = "DeselectObject";
  public static final String CLEAR_SELECTION = "ClearSelection";
  public static final String EDIT = "Edit";
  public static final String POSITION_LOCKED = "PositionLocked";
  public static final String ROTATION_LOCKED = "RotationLocked";
  
  //View identifiers
  public static final String NAVIGATION_MODE_CHANGED = "NavigationModeChanged";
  public static final String ROTATION_MODE = "RotationMode";
  public static final String PIVOT_ROTATE = "PivotRotate";
  public static final String NAVIGATION_STARTED = "NavigationStarted";
  public static final String NAVIGATION_STOPPED = "NavigationStopped";
  public static final String NAVIGATION_TOOLS_ENABLE = "NavigationToolsEnable";
  public static final String INDOOR_LIGHTS = "IndoorLights";
  public static final String ALIGN_OBJECTS = "AlignObjects";
  public static final String DISTRIBUTE_OBJECTS = "DistributeObjects";
  public static final String SHOW_SNAP_BOX = "ShowSnapBox";
  public static final String SHOW_DIMENSIONS = "ShowDimensions";
  public static final String SHOW_ANNOTATIONS = "ShowAnnotations";
  public static final String ANNOTATE_OBJECT = "AnnotateObject";
  public static final String EDIT_ANNOTATION = "EditAnnotation";
  
  //Object identifiers
  public static final String REMOVE = "Remove";
  public static final String MODEL_INFO = "ModelInfo";
  public static final String RENAME = "Rename";
  public static final String CHANGED_OBJECT = "ChangedObject";
  public static final String CHANGED_OBJECTS = "ChangedObjects";
  
  //Grid identifiers
  public static final String SNAP_TO_GRID_TOGGLED = "SnapToGrid";
  public static final String AUTO_SET_SNAP = "AutoSetSnap";
  public static final String IGNORE_SNAP_INTERVAL = "IgnoreSnapInterval";
  public static final String SHOW_GRID = "ShowGrid";
  public static final String GRID_OPTIONS = "GridOptions";
  
  //Background identifiers
  public static final String SHOW_BACKGROUND = "ShowBackground";
  public static final String BACKGROUND_OPTIONS = "BackgroundOptions";
  public static final String BACKGROUND_COLOR = "BackgroundColor";

  //Object identifiers
  public static final String ADD_OBJECT = "AddObject"; 
  public static final String OBJECTS_WAS_ADDED = "ObjectsWasAdded"; 
  
  //Other identifiers
  public static final String TOOLBAR_SELECTION_CHANGED = "ToolbarSelectionChanged";
  public static final String SHOW_VIEWPOINTS = "ShowViewpoints"; 
  public static final String VIEWPOINT_TRANSITION = "ViewpointTransition"; 
  public static final String VIEWPOINT_TRANSITION_END = "ViewpointTransitionEnd"; 
  public static final String VIEWPOINT_SELECTED = "ViewpointSelected"; 
  public static final String TAG_LIST_CHANGED = "TagListChanged";
  public static final String ABORT_ACTION = "AbortAction";
  
  //3D tool identifiers
  public static final String SHOW_COMPASS = "ShowCompass";
  public static final String SHOW_ORIGO = "ShowOrigo";
  public static final String STRAIGHTEN = "Straighten";
  public static final String STRAIGHTEN_END = "StraightenEnd";
  public static final String SEEK = "Seek";
  public static final String SEEK_END = "SeekEnd";
  public static final String PAN = "Pan";
  public static final String PAN_END = "PanEnd";
  public static final String ZOOM = "Zoom";
  public static final String ZOOM_END = "ZoomEnd";
  public static final String ALIGN = "Align";
  public static final String ALIGN_END = "AlignEnd";
  public static final String WIREFRAME = "Wireframe";
  public static final String PERSPECTIVE_MODE = "PerspectiveMode";
  public static final String LAST_USED_COLOR = "LastUsedColor";

  
  /**
   * Sets the NewSceneLoaded initiator
   * @param newSceneLoaded setting
   */
  public void setNewSceneLoaded(Boolean newSceneLoaded) {
    // Setters that take a boxed Boolean pass null through to the model unchanged. The setters that
    // take a primitive boolean cannot send null.
    setModelProperty(NEW_SCENE_LOADED, newSceneLoaded);
  }
  
  /**
   * Sets the ClearScene initiator
   * @param clearScene setting  
   */
  public void setClearScene(Boolean clearScene) {
    setModelProperty(CLEAR_SCENE, clearScene);
  }
  
  /**
   * Adds an Object into the scenegraph
   * @param object TransformObject component to add
   */
  public void setAddObject(TransformObject object) {
    setModelProperty(ADD_OBJECT, object);
  }
  
  /**
   * Tells that objects was added
   * @param objects addded objects
   */
  public void setObjectsWasAdded(List<TransformObject> objects) {
    // The parameter type is passed explicitly as List, so the property is matched by the declared
    // type rather than by the list's concrete runtime class. This form also works when objects is
    // null, since a null argument has no class to take a type from.
    setModelProperty(OBJECTS_WAS_ADDED, new Class[]  {List.class}, new Object[]  {objects});
  }

  
  /**
   * Sets the Undo event
   */
  public void setUndo() {
    // Trigger-style events always carry a constant true; the property name alone identifies the
    // action.
    setModelProperty(UNDO, true);
  }
  
  /**
   * Sets the redo event
   */
  public void setRedo() {
    setModelProperty(REDO, true);
  }
  
  /**
   * Sets the Rename event
   */
  public void setRename() {
    setModelProperty(RENAME, true);
  }
  
  /**
   * Sets the Remove event 
   */
  public void setRemove() {
    setModelProperty(REMOVE, true);
  }

  /**
   * Sets the Group event
   */
  public void setGroup() {
    setModelProperty(GROUP_OBJECTS_TRIGGERED, true);
  }
  
  /**
   * Sets the UnGroup event
   */
  public void setUnGroup() {
    setModelProperty(UNGROUP_OBJECTS_TRIGGERED, true);
  }

  /**
   * Sets the group selection policy
   * @param groupPolicy group selection policy setting
   */
  public void setGroupSelectionPolicy(SceneModel.GroupSelectionPolicy groupPolicy){
    setModelProperty(GROUP_SELECTION_POLICY, groupPolicy);
  }
  
  /**
   * Sets the multi select event triggered state
   * @param multiSelect MultiSelect triggered state
   */
  public void setMultiSelect(Boolean multiSelect) {
    setModelProperty(MULTISELECT_OBJECTS_TRIGGERED, multiSelect);
  }
 
  /**
   * Sets the openModelInfo event
   */
  public void setModelInfo() {
    setModelProperty(MODEL_INFO, true);
  }
  
  /**
   * Sets the LinkMode event
   */
  public void setLinkMode() {
    setModelProperty(LINK_MODE, true);
  }
  
  /**
   * Sets the Unlink event
   */
  public void setUnlink() {
    setModelProperty(UNLINK, true);
  }
  
  /**
   * Sets the delete event
   */
  public void setDelete() {
    setModelProperty(DELETE_OBJECTS_TRIGGERED, true);
  }
  
  /**
   * Sets the DeleteObject event
   * @param object TransformObject to delete
   */
  public void setDeleteObject(TransformObject object) {
    setModelProperty(DELETE_OBJECT, object);
  }
  
  /**
   * Sets the Duplicate event
   */
  public void setDuplicate() {
    setModelProperty(DUPLICATE, true);
  }
  
  /**
   * Sets the Copy event
   */
  public void setCopy() {
    setModelProperty(COPY, true);
  }
  
  /**
   * Sets the Paste event
   */
  public void setPaste() {
    setModelProperty(PASTE, true);
  }
  
  /**
   * Sets the Hide event
   * @param hide Hide triggered state
   */
  public void setHide(Boolean hide) {
    setModelProperty(HIDE, hide);
  }
  
  /**
   * Sets the hide  object state 
   * @param object TransformObject that is hidden
   * @param hide hidden state 
   */
  public void setHideObject(TransformObject object, boolean hide) {
    // The object and the flag are passed as two separate arguments under one property name.
    setModelProperty(HIDE_OBJECT, object, hide);
  }
  
  /**
   * Sets the selected object
   * @param object TransformObject 
   */
  public void setObjectSelected(TransformObject object) {
    setModelProperty(OBJECT_SELECTED, object);
  }
 
  /**
   * Deselects the deselectObject
   * @param deselectObject TransformObject to deselect
   */
  public void setDeselectObject(TransformObject deselectObject) {
    setModelProperty(DESELECT_OBJECT, deselectObject);
  }

  /**
   * Clear all selections
   */
  public void setClearSelection() {
    setModelProperty(CLEAR_SELECTION, true);
  }
  
  /**
   * Sets the editObject event
   */
  public void setEdit() {
    setModelProperty(EDIT, true);
  }
  
  /**
   * Sets the lockposition state
   * @param locked position state
   */
  public void setPositionLocked(boolean locked) {
    setModelProperty(POSITION_LOCKED, locked);
  }
  
  /**
   * Sets the lockposition state
   * @param object Changes position lock state for this Object 
   * @param locked position state
   */
  public void setPositionLocked(TransformObject object, boolean locked) {
    // Shares the POSITION_LOCKED name with the one-argument overload. Receivers see either a lone
    // flag or an object plus a flag under the same name.
    setModelProperty(POSITION_LOCKED, object, locked);
  }
  
  /**
   * Sets the lock rotation state
   * @param locked rotation state
   */
  public void setRotationLocked(boolean locked) {
    setModelProperty(ROTATION_LOCKED, locked);
  }
  
  /**
   * Sets the lock rotation state
   * @param object Changes rotation lock state for this TransformObject
   * @param locked rotation state
   */
  public void setRotationLocked(TransformObject object, boolean locked) {
    // Same two-shape pattern as POSITION_LOCKED: a lone flag or an object plus a flag.
    setModelProperty(ROTATION_LOCKED, object, locked);
  }
   
  /**
   * Sets the navigation mode for the UI
   * @param mode Navigation mode CameraHandler.NavigationMode
   */
  public void setNavigationModeChanged(CameraHandler.NavigationMode mode) {
    setModelProperty(NAVIGATION_MODE_CHANGED, mode);  
  }
  
  
  /**
   * Turns the rotate mode on/off
   * @param rotateModeChanged to set 
   */
  public void setRotationMode(Boolean rotateModeChanged) {
    setModelProperty(ROTATION_MODE, rotateModeChanged);
  }
  
  /**
   * Turns the pivot rotate mode on/off
   * @param pivotRotateChanged 
   */
  public void setPivotRotate(Boolean pivotRotateChanged) {
    setModelProperty(PIVOT_ROTATE, pivotRotateChanged);
  }
  
  /**
   * Sets the navigation started event
   */
  public void setNavigationStarted() {
    setModelProperty(NAVIGATION_STARTED, true);
  }
  
  /**
   * Sets the navigation stopped event
   */
  public void setNavigationStopped() {
    setModelProperty(NAVIGATION_STOPPED, true);
  }
  
  /**
   * Sets the navigationtools enabled state
   * @param enabled to set
   */
  public void setNavigationToolsEnable(boolean enabled) {
    setModelProperty(NAVIGATION_TOOLS_ENABLE, enabled);
  }
  
  /**
   * Sets the indoor lights event
   * @param indoorLights setting 
   */
  public void setIndoorLights(Boolean indoorLights) {
    setModelProperty(INDOOR_LIGHTS, indoorLights);
  }
  
  /**
   * Sets the alignObjects event
   */
  public void setAlignObjects() {
    setModelProperty(ALIGN_OBJECTS, true);
  }
  
  /**
   * Sets the distributeObjects event
   */
  public void setDistributeObjects() {
    setModelProperty(DISTRIBUTE_OBJECTS, true);
  }
  
  /**
   * Sets the show snap box event 
   * @param showSnapBox setting
   */
  public void setShowSnapBox(Boolean showSnapBox) {
    setModelProperty(SHOW_SNAP_BOX, showSnapBox);
  }
  
  /**
   * Sets the show dimensions visibility
   * @param showDimensions setting
   */
  public void setShowDimensions(Boolean showDimensions) {
    setModelProperty(SHOW_DIMENSIONS, showDimensions);
  }
   
  /**
   * Sets the show annotations visibility
   * @param showAnnotations setting
   */
  public void setShowAnnotations(Boolean showAnnotations) {
    setModelProperty(SHOW_ANNOTATIONS, showAnnotations);
  }
  
  /**
   * Sets the annotate object event
   */
  public void setAnnotateObject() {
    setModelProperty(ANNOTATE_OBJECT, true);
  }
  
  /**
   * Sets the edit Annotation event
   * @param annotationComponent Annotation to edit
   */
 public void setEditAnnotation(AnnotationComponent annotationComponent) {
    setModelProperty(EDIT_ANNOTATION, annotationComponent);
  }
  
  /**
   * Sets the changed object event
   * @param transformObject The changed TransformObject
   * @param methodDescription str
   */
  public void setChangedObject(TransformObject transformObject, String methodDescription) {
    // Single-object counterpart of CHANGED_OBJECTS. No Change is built and no undo flag is passed
    // on this path.
    setModelProperty(CHANGED_OBJECT, transformObject, methodDescription);
  }
  
  /**
   * Sets the changed object event
   * @param transformObjects The changed TransformObjects
   * @param description to set
   */
  public void setChangedObjects(List<TransformObject> transformObjects, String description) {
    // Delegates with disableUndo false, so this change is recorded for undo.
    setChangedObjects(transformObjects, Boolean.valueOf(false), description);    
  }
  
  /**
   * Sets the changed object event
   * @param transformObjects The changed TransformObjects
   * @param disableUndo to set
   * @param methodDescription to set
   */
  public void setChangedObjects(List<TransformObject> transformObjects, Boolean disableUndo, String methodDescription) {
    // The two flags are always opposite: undo is recorded exactly when disableUndo is false. A
    // null disableUndo throws NullPointerException here, when it is unboxed for the negation.
    setChangedObjects(Change.get(transformObjects, !disableUndo, disableUndo), methodDescription);
  }
  
  /**
   * Sets the changedobject event
   * @param transformObjects change to set
   * @param methodDescription to set 
   */
  public void setChangedObjects(Change transformObjects, String methodDescription) {
    // All list-based overloads end here, with a Change built by Change.get. CHANGED_OBJECTS
    // carries the Change and the description as two arguments.
    setModelProperty(CHANGED_OBJECTS, transformObjects, methodDescription);
  }
  
  /**
   * Sets the AutoSetSnap state
   * @param autoSetSnap
   */
  public void setAutoSetSnap(Boolean autoSetSnap) {
    setModelProperty(AUTO_SET_SNAP, autoSetSnap);
  }
  
  /**
   * Sets the IgnoreSnapInterval state
   * @param ignoreSnapInterval to set
   */
  public void setIgnoreSnapInterval(Boolean ignoreSnapInterval) {
    setModelProperty(IGNORE_SNAP_INTERVAL, ignoreSnapInterval);
  }
  
  /**
   * Sets the snap to grid state
   * @param snapToGrid to set
   */
  public void setSnapToGrid(Boolean snapToGrid) {
    setModelProperty(SNAP_TO_GRID_TOGGLED, snapToGrid);
  }
  
  /**
   * Sets the show grid state
   * @param showGrid to set
   */
  public void setShowGrid(Boolean showGrid) {
    setModelProperty(SHOW_GRID, showGrid);
  }
  
  /**
   * Toggle grid options 
   */
  public void setGridOptions() {
    setModelProperty(GRID_OPTIONS, true);
  }
  
  /**
   * Sets the showBackground
   * @param showBackground to set
   */
  public void setShowBackground(Boolean showBackground) {
    setModelProperty(SHOW_BACKGROUND, showBackground);
  }
  
  /**
   * Sets the background color
   * @param backgroundColor to set
   */
  public void setBackgroundColor(Color backgroundColor) {
    setModelProperty(BACKGROUND_COLOR, backgroundColor);
  }
  
  /**
   * Toggle background options 
   */
  public void setBackgroundOptions() {
    setModelProperty(BACKGROUND_OPTIONS, true);
  }
  
  /**
   * Sets the selected toolbarcomponent
   * @param toolbarComponent to set
   */
  public void setToolbarSelectionChanged(Component toolbarComponent) {
    // Component is given explicitly for the same reason as in setObjectsWasAdded: the argument's
    // runtime class is usually a subclass, and null carries no type.
    setModelProperty(TOOLBAR_SELECTION_CHANGED, new Class[] {Component.class}, new Object[] {toolbarComponent});
  }

  /**
   * Sets the viewpoint transition to the current camera position
   */
  public void setViewpointTransition(){
    setModelProperty(VIEWPOINT_TRANSITION, true);
  }
  
  /**
   * Sets the viewpoint transtion to a viewpoint
   * @param activeViewpoint to use
   */
  public void setViewpointTransition(Viewpoint activeViewpoint){
    // Uses the same name as the no-argument overload, which passes true instead of a Viewpoint.
    // Receivers of VIEWPOINT_TRANSITION must handle both value types.
    setModelProperty(VIEWPOINT_TRANSITION, activeViewpoint);
  }

  /**
   * Sets the end of camera transition event ready
   */
  public void setViewpointTransitionEnd(){
    setModelProperty(VIEWPOINT_TRANSITION_END, true);
  }
  
  /**
   * Sets the showViewpoints state
   * @param showViewpoints to set
   */
  public void setShowViewpoints(Boolean showViewpoints) {
    setModelProperty(SHOW_VIEWPOINTS, showViewpoints);
  }
  
  /**
   * Sets the selected viewpoint
   * @param viewpointObject to set
   */
  public void setViewpointSelected(TransformObject viewpointObject) {
    setModelProperty(VIEWPOINT_SELECTED, viewpointObject);
  }
  
  /**
   * Sets the tags list changed
   * @param tagsList to set as changing
   */
  public void setTagListChanged(Tag[] tagsList) {
    // The array is wrapped in a one-element Object[] so it arrives as a single Tag[] argument and
    // is not spread out into separate arguments. Tag[].class fixes the type even when tagsList is
    // null.
    setModelProperty(TAG_LIST_CHANGED, new Class[] {Tag[].class}, new Object[]{tagsList});
  }
  
  /**
   * Sets the AbortAction
   */
  public void setAbortAction() {
    setModelProperty(ABORT_ACTION, SceneController.class);
  }
  
  /**
   * Sets the AbortAction class
   * @param actionClass to set, SceneController class is used if set to null
   */
  public void setAbortAction(Class actionClass) {
    // Listeners of ABORT_ACTION always receive a class and never null. Both abort overloads fall
    // back to SceneController.class.
    actionClass = actionClass != null ? actionClass : SceneController.class;
    setModelProperty(ABORT_ACTION, actionClass);
  }
  
  /**
   * Enables/Disables the Compass
   * @param showCompass to set
   */
  public void setShowCompass(boolean showCompass) {
    setModelProperty(SHOW_COMPASS, showCompass);
  }
  
  /**
   * Enables/Disables the Origo
   * @param showOrigo to set
   */
  public void setShowOrigo(boolean showOrigo) {
    setModelProperty(SHOW_ORIGO, showOrigo);
  }
  
  /**
   * Ends the straighten tool
   */
  public void setStraightenEnd(){
    setModelProperty(STRAIGHTEN_END, true);
  }
  
  /**
   * Enables the straighten tool
   */
  public void setStraighten(){
    setModelProperty(STRAIGHTEN, true);
  }
  
  /**
   * Enables the seek Tool
   */
  public void setSeek(){
    setModelProperty(SEEK, true);
  }
  
  /**
   * Ends the seek Tool
   */
  public void setSeekEnd(){
    setModelProperty(SEEK_END, true);
  }
  
  /**
   * Enables the pan Tool
   */
  public void setPan(){
    setModelProperty(PAN, true);
  }
  
  
  /**
   * Enables the pan Tool
   * @param object to set
   */
  public void setPan(TransformObject object){
    // PAN carries either true or a TransformObject, depending on the overload.
    setModelProperty(PAN, object);
  }
  

  /**
   * Ends the pan Tool
   */
  public void setPanEnd(){
    setModelProperty(PAN_END, true);
  }

  /**
   * Enables the zoom Tool
   */
  public void setZoom(){
    setModelProperty(ZOOM, true);
  }
  
  
  /**
   * Sets the target to zoom to
   * @param target to set
   */
  public void setZoom(TransformObject target){
    // ZOOM carries either true or the target TransformObject, depending on the overload.
    setModelProperty(ZOOM, target);
  }

  
  /**
   * Ends the zoom Tool
   */
  public void setZoomEnd(){
    setModelProperty(ZOOM_END, true);
  }
  
  /**
   * Enables the align Tool
   */
  public void setAlign(){
    setModelProperty(ALIGN, true);
  }
  
  /**
   * Sets the target to align
   * @param targetToAlign to set
   */
  public void setAlign(TransformObject targetToAlign){
    // ALIGN carries either true or the target TransformObject, depending on the overload.
    setModelProperty(ALIGN, targetToAlign);
  }

  /**
   * Ends the align Tool
   */
  public void setAlignEnd(){
    setModelProperty(ALIGN_END, true);
  }
  
  /**
   * Enables/disables wireframe
   */
  public void setWireframe() {
    setModelProperty(WIREFRAME, true);
  }
  
  
  /**
   * Sets the perspective mode state. It takes a primitive, so the value is never null.
   */
  public void setPerspectiveMode(boolean perspectiveViewChanged) {
    setModelProperty(PERSPECTIVE_MODE, perspectiveViewChanged);
  }
  
  /**
   * Stores the last used colour as a vecmath Color3f, unlike setBackgroundColor, which takes an
   * AWT Color.
   */
  public void setLastUsedColor(Color3f lastColor) {
    setModelProperty(LAST_USED_COLOR, lastColor);
  }
}
