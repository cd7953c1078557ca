/*
 * Holds the layout tool's editor state (the current selection, display and snap toggles, undo
 * history, tags, dirty objects and the last used color) and announces each user action to
 * listeners through property-change events. Most actions fire three events in a fixed order,
 * PRE_X, X and POST_X, so listeners can prepare, act and then refresh. Many setters only fire
 * these events, while others also update a field between the events. Several display settings are
 * loaded from the user preferences at construction and written back when toggled. Selection is
 * kept in an LTSelectionList, and the select, deselect and clear paths also set the objects'
 * selected, editable, moving and decoration state so the list and the scene stay in step. Clearing
 * the scene resets this state and the shared static registries that the scene uses.
 */
package no.zenriro.hvrc.create.layouttool.application;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.application.ToolFrame;
import no.zenriro.hvrc.create.core.application.mvc.AbstractModel;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.annotations.AnnotationComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.application.model.UUIDHandler;
import no.zenriro.hvrc.create.layouttool.layout.input.Decorator;
import no.zenriro.hvrc.create.layouttool.layout.input.ParametricObjectFilter;
import no.zenriro.hvrc.create.layouttool.layout.io.LocalAssetHandler;
import no.zenriro.hvrc.create.layouttool.layout.picking.LTSelectionList;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.create.layouttool.undo.xml.UndoHandler;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabase;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ImageBoxGeometry;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POPlanView;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POViewpoint;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.create.util.viewer.background.ColorSelector;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;

import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.vecmath.Color3f;

/**
 * The LayoutTool's model class implementing the MVC pattern for the
 * application.
 */
public class SceneModel extends AbstractModel {
    // Class name for logging
  private static final Logger log = Logger.getLogger(SceneModel.class.getName());

    //------------------------------------------------------------------------------------------------------------------
    //
    // Fields
    //
    //------------------------------------------------------------------------------------------------------------------
    //
    // Data objects
    private final UndoHandler undoHandler;
    /**
     * Source of the startup values for the display and snap toggles, and the store that several
     * toggles save back to as they change.
     */
    private final UserPreferences preferences;

    // The current selection.
    private final LTSelectionList selection = new LTSelectionList();
    /**
     * Objects touched since the last call to getDirtyObjects, each held at most once; that call
     * hands them over and empties this list.
     */
    private final List<TransformObject> dirtyObjects = new ArrayList<>();

    // Properties
    private TransformObject previousSelectedObject = null;
    /**
     * Starts at HIGHEST_GROUP and changes only through setGroupSelectionPolicy.
     */
    private GroupSelectionPolicy groupSelectionPolicy = GroupSelectionPolicy.HIGHEST_GROUP;
    /**
     * Null until the first setNavigationModeChanged call, so the first such event carries null as
     * its old value.
     */
    private CameraHandler.NavigationMode navigationMode;

    private boolean multiSelect = false;
    private boolean rotationMode = false;
    private boolean pivotRotationMode = true;
    /**
     * Set to true by every setNewSceneLoaded call, whatever its argument, and set back to false
     * only by postReset.
     */
    private boolean hasLoadedScene = false;

    // Grid properties
    private boolean prevIgnoreObjectSnapInterval = false;
    /**
     * Holds the current snap-to-grid state that isSnapToGrid returns, and is the old value in the
     * next SnapToGrid events.
     */
    private boolean prevIsSnapToGrid = false;
    private boolean prevIsAutoSetSnap = false;
    private boolean prevShowGrid = false;
    private boolean showSnapBox = false;
    private boolean showDimension = false;
    private boolean showViewpoints = false;
    private boolean isShowAnnotations = false;
    private boolean isShowBackground = true;
    /**
     * Initial value comes from ColorSelector and the preferences; later changes through
     * setBackgroundColor are not written back to the preferences here.
     */
    private Color backgroundColor;
    
    // Compass and orientation
    private boolean showCompass;
    private boolean showOrigo;

    // Gui Selection holders
    private boolean wireframe = false;
    private boolean isIndoorLighting = true;
    private Component selectedToolbar = null;

    // The list of tags used for this layout.
    private Tag[] tagList = new Tag[] { new Tag("", "") };

    /**
     * Placeholder for "nothing selected". Its TEMPORARY type keeps select from adding it to the
     * selection list, so selecting it leaves the list empty while listeners still get a non-null
     * object.
     */
    final TransformObject EMPTY = new TransformObject(TransformObject.ObjectType.TEMPORARY);

    /**
     * Starts at EMPTY and goes back to EMPTY in preReset, so getSelectedViewpoint returns a
     * non-null value until a caller passes null to setViewpointSelected.
     */
    private TransformObject selectedViewpoint = EMPTY;
    /**
     * The same instance is also stored in AddToSceneFactory's static field by the constructor, and
     * postReset clears its references when the scene is cleared.
     */
    private final LocalAssetHandler localAssetHandler = new LocalAssetHandler();
    
    /**
     * Set to true by setCopy and not set back to false anywhere in this class, so it stays true
     * through scene clears once a copy has been made.
     */
    private boolean hasClipboardItem = false;
    
    /**
     * Created once per model and handed out by getEditingPolicy.
     */
    final TransformObjectEditPolicy editingPolicy = new TransformObjectEditPolicy();
        
    /**
     * Changed in place by setLastUsedColor and only handed out as copies, so outside code cannot
     * change it without an event.
     */
    private Color3f lastUsedColor = new Color3f(1, 1, 1);
    
    /**
     * Cleared on scene reset and whenever wireframe is switched off, and handed out by reference
     * through getPolygonAttributesStore.
     */
    private final HashMap<PolygonAttributes, Integer> polygonAttributesStore = new HashMap<PolygonAttributes, Integer>();
    
    /**
     * Builds the model from the saved preferences and also sets up shared static state: the
     * project's model database, the model loaders, the parametric parent filter and
     * AddToSceneFactory's asset handler, so creating a second model replaces these.
     */
    public SceneModel(UserPreferences preferences) {
        log.log(Level.FINE, "Initialization");
        this.preferences = preferences;
        // Replaces whatever model database the ProjectDatabase singleton held, so getModelDatabase
        // returns this HTTP-backed one afterwards.
        ProjectDatabase.getInstance().setModelDatabase(new HttpModelDatabase());
        // The placeholder's name is the localized No_Selection text in angle brackets, which is
        // what views show when nothing is selected.
        EMPTY.setName("<" + LayoutToolI18N.getString("No_Selection") + ">");
        
        // The background color and its visibility come from ColorSelector's reading of the same
        // preferences object.
        backgroundColor = ColorSelector.getBackgroundColor(preferences);
        isShowBackground = ColorSelector.getShowBackground(preferences);
        
        // Each toggle below starts from its saved boolean preference, and the matching setter
        // saves it again with the same key.
        isShowAnnotations = preferences.getBooleanProperty("create.showAnnotations");
        showDimension = preferences.getBooleanProperty("create.lt.showDimension");
        prevShowGrid = preferences.getBooleanProperty("create.showGrid");
        showCompass = preferences.getBooleanProperty("create.showCompass");
        showOrigo = preferences.getBooleanProperty("create.showOrigo");
        showSnapBox = preferences.getBooleanProperty("create.showSnapBoxes");
        prevIsSnapToGrid = preferences.getBooleanProperty("create.lt.snapToGrid");
        prevIsAutoSetSnap = preferences.getBooleanProperty("create.lt.autoSetObjectSnapInterval");
        prevIgnoreObjectSnapInterval = preferences.getBooleanProperty("create.lt.ignoreObjectSnapInterval");
        // Read max number of stored changes and ensure at least one change is possible.
        int max;
        try {
            // The history size is clamped to at least one, so "25" gives 25 while "0" or "-5" both
            // give 1.
            max = Math.max(1, Integer.parseInt(preferences.getProperty("create.lt.change.history")));
        } catch (NumberFormatException e) {
            // A value that does not parse as an int falls back to ten stored changes.
            max = 10;
        }
        // The handler is created once here with the final size and is never replaced; scene clears
        // only empty it.
        undoHandler = new UndoHandler(max);
        // Registering the loaders here fills the extension list that getSupportedModelFormats
        // later reads from PluggableLoader.
        ToolFrame.registerModelLoaders(); // Register model loaders and supported file formats for models.
        ParametricObjectFilter.AddNotAllowedToBeParentParametricObjectType(POPlanView.class, POViewpoint.class);
        // The factory uses a static field, so every scene it builds after this point refers to
        // this model's asset handler.
        AddToSceneFactory.localAssetHandler = localAssetHandler;
    }
    
    public LocalAssetHandler getLocalAssetHandler() {
        return localAssetHandler;
    }
    
    /**
     * Builds a new filter on each call from the extensions the loaders registered in the
     * constructor.
     */
    public CustomFilter getSupportedModelFormats(){
        return new CustomFilter(PluggableLoader.getSupportedExtensions());
    }
    
    //****************//
    //*** Undo    ***//
    //****************//
    /**
     * Returns a reference to the undo handler holding the changes made by the user.
     *
     * @return undo handler.
     */
    public UndoHandler getUndoHandler() {
        return undoHandler;
    }

    /**
     * PERFORMS the Undo action.
     *
     * @param undo is a dummy parameter only added for MVC string method
     * compatibility. (NOT USED)
     */
    void setUndo(Boolean undo) {
        // The objects to be undone are peeked before undo runs, so PRE_Undo listeners see them
        // while they are still in their current state.
        firePropertyChange("PRE_Undo", null, undoHandler.peekUndoObjects());
        // Unlike setRedo, this does not check hasUndoChanges first, so what happens with an empty
        // history depends on UndoHandler.undo.
        List triplet = undoHandler.undo();
        firePropertyChange("Undo", null, triplet);
        // Undo can move or remove objects, so the selection is checked again before POST_Undo is
        // sent.
        updateSelection();
        firePropertyChange("POST_Undo", null, triplet);
    }

    // *****************************************************************************//
    // Update the internal selection when the scenegraph is changed.                //
    // Selected objects no longer below the room are deselected.                    //
    // *****************************************************************************//
    void updateSelection() {
        // Objects to drop are collected first, because setDeselectObject removes them from the
        // selection that the loop is still iterating over.
        List<TransformObject> selectionToRemove = new ArrayList<>();
        for (TransformObject to : selection) {
            // An object stays selected only while it is still under the room; for example, an
            // object whose creation was undone is no longer under it and is deselected.
            if (to.isDescendant(AddToSceneFactory.getRoomTO())) {
                to.setSelected(true);
                Decorator.decorate(to, isShowDimensions());
            } else {
                selectionToRemove.add(to);
            }
        }
        // Each removal goes through setDeselectObject, so it fires the full deselect events and
        // then selects whatever remains, or EMPTY.
        selectionToRemove.stream().forEach(this::setDeselectObject);
    }

    /**
     * Returns {@code true} if there exist changes to unDo, and {@code false} if
     * not.
     *
     * @return true if there exist changes to unDo, and false if not.
     */
    public boolean hasUndoChanges() {
        return undoHandler.hasUndoChanges();
    }

    /**
     * Returns a string description of the lates Undoable change, or null if
     * there isn't one.
     *
     * @return the latest unDoable change.
     */
    public String getLatestUndoDescription() {
        return undoHandler.peekUndoDescription();
    }

    /**
     * PERFORMS the Redo action.
     *
     * @param redo is a dummy parameter only added for MVC string method
     * compatibility. (NOT USED)
     */
    void setRedo(Boolean redo) {
        // PRE_Redo is sent even when there is nothing to redo; the check below then skips the redo
        // and the remaining events.
        firePropertyChange("PRE_Redo", null, undoHandler.peekRedoObjects());
        if (hasRedoChanges()) {
            List triplet = undoHandler.redo();
            firePropertyChange("Redo", null, triplet);
            updateSelection();
            firePropertyChange("POST_Redo", null, triplet);
        }
    }

    /**
     * Returns {@code true} if there exist changes to redo, and {@code false} if not.
     *
     * @return true if there exist changes to redo, and false if not.
     */
    public boolean hasRedoChanges() {
        return undoHandler.hasRedoChanges();
    }

    /**
     * Returns a string description of the latest Redoable change, or null if
     * there isn't one.
     *
     * @return the latest redoable change.
     */
    public String getLatestRedoDescription() {
        return undoHandler.peekRedoDescription();
    }

    /**
     * A new scene has been loaded.
     * Performs the following actions:
     *   <ul>
     *   <li>Fire pre-event</li>
     *   <li>Mark the scene as loaded.</li>
     *   <li>Fire event</li>
     *   <li>Fire post-event</li>
     *   </ul>
     *
     * @param loaded is a dummy parameter only added for MVC string method
     * compatibility.
     */
    void setNewSceneLoaded(Boolean loaded) {
        // The argument only feeds the old and new values of the events; the loaded flag below is
        // set to true either way.
        firePropertyChange("PRE_NewSceneLoaded", !loaded, loaded);
        hasLoadedScene = true;
        firePropertyChange("NewSceneLoaded", !loaded, loaded);
        firePropertyChange("POST_NewSceneLoaded", !loaded, loaded);

    }

    /**
     * A full clear runs preReset before the ClearScene event and postReset after it, so listeners
     * handle ClearScene with an empty selection and undo history, while the scene graph and shared
     * registries are only torn down once they have finished.
     */
    void setClearScene(Boolean cleared) {
        firePropertyChange("PRE_ClearScene", !cleared, cleared);
        preReset();
        firePropertyChange("ClearScene", !cleared, cleared);
        postReset();
        firePropertyChange("POST_ClearScene", !cleared, cleared);
    }

    /**
     * Clears what listeners of ClearScene should no longer see. Setting the viewpoint back to
     * EMPTY without an event means no ViewpointSelected event is sent for this change.
     */
    private void preReset() {
        log.log(Level.FINE, "Performing pre-reset operations");
        undoHandler.clearAllChanges();
        selection.clear();
        
        selectedViewpoint = EMPTY;
    }

    /**
     * The undo history and selection are cleared a second time here, which drops any changes or
     * selections that ClearScene listeners recorded while handling the event.
     */
    private void postReset() {
        log.log(Level.FINE,  "Performing post-reset operations");
        undoHandler.clearAllChanges();
        selection.clear();
        // Forgetting the previous object keeps the first selection in the next scene from
        // reporting an object of the cleared scene as its old value.
        previousSelectedObject = null;
        multiSelect = false;
        dirtyObjects.clear(); // Empty list of dirty object. No changes.
        tagList = new Tag[] { new Tag("", "") };
        hasLoadedScene = false;
        multiSelect = false;
        // The asset handler is cleared before the factory deletes the scene.
        localAssetHandler.clearReferences();
        AddToSceneFactory.deleteScene();
        
        // The static id and UUID registries are shared across the application, so clearing them
        // lets the next scene start with fresh ids.
        UniqueIdFactory.clear();
        UUIDHandler.clear();
        ImageBoxGeometry.freeResources(); // Free shared resources.
        // Cached polygon attributes refer to the cleared scene's geometry, so they are dropped
        // along with it.
        polygonAttributesStore.clear();
    }

    public boolean hasLoadedScene() {
        return hasLoadedScene;
    }

    //****************//
    //*** GROUPS   ***//
    //****************//
    void setGroup(Boolean group) {
        // Grouping itself is done by listeners; the model keeps no group state and only sends the
        // three events.
        firePropertyChange("PRE_Group", !group, group);
        firePropertyChange("Group", !group, group);
        firePropertyChange("POST_Group", !group, group);
    }

    void setUnGroup(Boolean ungroup) {
        firePropertyChange("PRE_UnGroup", !ungroup, ungroup);
        firePropertyChange("UnGroup", !ungroup, ungroup);
        firePropertyChange("POST_UnGroup", !ungroup, ungroup);
    }

    // *****************************************************************************//
    // Sets the group selection policy.
    // *** Event ***
    // Fires:
    // GroupSelectionPolicy
    // *****************************************************************************//
    void setGroupSelectionPolicy(GroupSelectionPolicy policy) {
        // The field still holds the old policy while PRE and the main event are sent, and is
        // updated just before POST, so POST carries the new policy as both its old and new value.
        firePropertyChange("PRE_GroupSelectionPolicy", groupSelectionPolicy, policy);
        firePropertyChange("GroupSelectionPolicy", groupSelectionPolicy, policy);
        groupSelectionPolicy = policy;
        firePropertyChange("POST_GroupSelectionPolicy", groupSelectionPolicy, policy);
    }

    // *****************************************************************************//
    // Enables or disables selection of multiple objects at once.                   //
    // *****************************************************************************//
    void setMultiSelect(Boolean multiSelect) {
        firePropertyChange("PRE_MultiSelect", !multiSelect, multiSelect);
        firePropertyChange("MultiSelect", !multiSelect, multiSelect);
        // Like the policy, the flag changes only after the main event, so MultiSelect listeners
        // that read isMultiSelect still see the old value.
        this.multiSelect = multiSelect;
        firePropertyChange("POST_MultiSelect", !multiSelect, multiSelect);
    }

    // *****************************************************************************//
    // Information about currently selected object.                                 //
    // *****************************************************************************//
    void setModelInfo(Boolean modelInfo) {
        firePropertyChange("PRE_ModelInfo", !modelInfo, modelInfo);
        firePropertyChange("ModelInfo", !modelInfo, modelInfo);
        firePropertyChange("POST_ModelInfo", !modelInfo, modelInfo);
    }

    //****************//
    //*** Links    ***//
    //****************//
    void setLinkMode(Boolean linkMode) {
        firePropertyChange("PRE_LinkMode", !linkMode, linkMode);
        firePropertyChange("LinkMode", !linkMode, linkMode);
        firePropertyChange("POST_LinkMode", !linkMode, linkMode);
    }

    void setUnlink(Boolean unlink) {
        firePropertyChange("PRE_Unlink", !unlink, unlink);
        firePropertyChange("Unlink", !unlink, unlink);
        firePropertyChange("POST_Unlink", !unlink, unlink);
    }

    //**********************//
    //*** Selections     ***//
    //**********************//
    void setObjectSelected(TransformObject to) {
        // previousSelectedObject is set only after select has sent its events, so during those
        // events it still names the object selected before.
        select(to);
        previousSelectedObject = to;
    }

    // *****************************************************************************//
    // Deselects all and selects the empty object.					//
    // *****************************************************************************//
    void setClearSelection(Boolean clearSelection) {
        // PRE and the main event carry null for both values, so listeners have to read the model
        // itself to know what was selected.
        firePropertyChange("PRE_ClearSelection", null, null);
        clearSelections();
        firePropertyChange("ClearSelection", null, null);
        // Selects the empty object.
        select(EMPTY);
        // Setting the previous object to null after select(EMPTY) means the next selection reports
        // no previous object.
        previousSelectedObject = null;
        firePropertyChange("POST_ClearSelection", null, null);
    }

    // *****************************************************************************//
    // Determines whether single or multi select should be performed.				//
    // *****************************************************************************//
    private void select(TransformObject to) {
        // All selection paths in this class pass through here: it decides whether to keep the
        // current selection, sends the ObjectSelected events, and for real objects adds, marks and
        // decorates them.
        log.log(Level.FINE, "{0}", to);
        // A null argument is treated as EMPTY, so listeners never receive null as the new
        // selection.
        if (to == null) {
            log.log(Level.FINE, "Selection of null is forced to {0}", EMPTY);
            to = EMPTY;
        }
        // Remove former selection if multi select is canceled, or if a room is selected.
        if (!isMultiSelect() && !selection.contains(to) || to.getType() == TransformObject.ObjectType.ROOM) {
            // The condition reads (not multi-select and not already selected) or room. Example:
            // with multi-select off and A selected, picking B clears A, while picking A again
            // keeps it; with multi-select on, picking B keeps A; picking a room always clears
            // first.
            clearSelections();
        }

        // When the same object is picked again, the old value becomes null, so listeners see old
        // and new as different objects and not as an unchanged selection.
        TransformObject previous = (previousSelectedObject != null && previousSelectedObject.equals(to)) ? null : previousSelectedObject;
        firePropertyChange("PRE_ObjectSelected", previous, to);
        // EMPTY and other TEMPORARY objects still fire the events but never go into the selection
        // list or get decorated.
        if (to.getType() != TransformObject.ObjectType.TEMPORARY) {
            // Adding, flagging, decorating and making the object the main selection all happen
            // between PRE and the main event, so the main and POST listeners see it as selected.
            selection.add(to);
            to.setSelected(true);
            Decorator.decorate(to, isShowDimensions());  // Draw BBox.
            // Main selection is the primary object of interest.
            selection.setMainSelection(to);
        }
        // The same previous value is used for both the main and POST events, as computed before
        // any change.
        firePropertyChange("ObjectSelected", previous, to);
        firePropertyChange("POST_ObjectSelected", previous, to);
    }
    
    /**
     * Sets each selected object's flags back and removes its decoration before emptying the list;
     * clearing the list alone would leave objects flagged and decorated in the scene.
     */
    private void clearSelections() {
        log.log(Level.FINE, "");
        for (TransformObject sto : selection) {
            sto.setSelected(false);
            sto.setEditable(false);
            sto.setMoving(false);
            Decorator.unDecorate(sto);
        }
        // Sends no event itself; the callers send the events around it.
        selection.clear();
    }

    // *****************************************************************************//
    // The opposite of select. Deselects an object.                                 //
    // *****************************************************************************//
    void setDeselectObject(TransformObject to) {
        // The steps run in this order: PRE, remove from the list, reset flags and decoration, the
        // main event, select a replacement, then POST.
        firePropertyChange("PRE_DeselectObject", null, to);
        // Removing the object from the list first keeps the replacement choice below from picking
        // it again.
        selection.remove(to);
        // Reset of the object's own flags and decoration goes through the static helper, which
        // does not touch the selection list.
        removeSelection(to);
        firePropertyChange("DeselectObject", null, to);
        // If there are other objects in the selection, select the current
        // selected object of them. Otherwise select the no object object.
        setObjectSelected((selection.size() > 0) ? selection.getSelectedObject() : EMPTY);
        firePropertyChange("POST_DeselectObject", null, to);
    }


    /**
     * Resets an object's selected, editable and moving flags and removes its decoration, but
     * leaves any selection list alone, so callers must remove the object from the list themselves.
     */
    public static void removeSelection(TransformObject to) {
        to.setSelected(false);
        to.setEditable(false);
        to.setMoving(false);
        Decorator.unDecorate(to);
    }

    //****************//
    //*** States   ***//
    //****************//
    // *****************************************************************************//
    // Starts the editing of the transformobject		                              //
    // *** Event ***
    // Fires:
    // Edit
    // *****************************************************************************//
    void setEdit(Boolean edit) {
        // The argument is ignored; every call sends false to true.
        firePropertyChange("PRE_Edit", false, true);
        firePropertyChange("Edit", false, true);
        firePropertyChange("POST_Edit", false, true);
    }

    // *****************************************************************************//
    // Locks or unlocks a Transformobjects position. *** Event *** Fires:
    // PositionLocked
    // *****************************************************************************//
    void setPositionLocked(Boolean locked) {
        // The selection is read once, so all three events carry the same list, with the lock value
        // as the old-value slot.
        List<TransformObject> objects = selection.getSelection();
        firePropertyChange("PRE_PositionLocked", locked, objects);
        firePropertyChange("PositionLocked", locked, objects);
        firePropertyChange("POST_PositionLocked", locked, objects);
    }

    /**
     * Single-object form of the lock event, used for one object outside the selection; listeners
     * tell the forms apart by whether the new value is a list or one object.
     */
    void setPositionLocked(TransformObject object, Boolean locked) {
        firePropertyChange("PRE_PositionLocked", locked, object);
        firePropertyChange("PositionLocked", locked, object);
        firePropertyChange("POST_PositionLocked", locked, object);
    }

    // *****************************************************************************//
    // Locks or unlocks a Transformobjects rotation. *** Event *** Fires:
    // RotationLocked
    // *****************************************************************************//
    void setRotationLocked(Boolean locked) {
        List<TransformObject> objects = selection.getSelection();
        firePropertyChange("PRE_RotationLocked", locked, objects);
        firePropertyChange("RotationLocked", locked, objects);
        firePropertyChange("POST_RotationLocked", locked, objects);
    }

    void setRotationLocked(TransformObject object, Boolean locked) {
        firePropertyChange("PRE_RotationLocked", locked, object);
        firePropertyChange("RotationLocked", locked, object);
        firePropertyChange("POST_RotationLocked", locked, object);
    }

    // *****************************************************************************//
    // Removes the selected objects from the scene (delete).                        //
    // *** Event ***
    // Fires:	PRE_Delete, Delete, POST_Delete
    // *****************************************************************************//
    void setDelete(Boolean delete) {
        // The locking is left to listeners. Because this model sends the events without changing
        // the selection, listeners that remove the objects are the ones that must deselect them.
        List<TransformObject> objects = selection.getSelection();
        firePropertyChange("PRE_Delete", null, objects);
        firePropertyChange("Delete", null, objects);
        firePropertyChange("POST_Delete", null, objects);
    }

    /**
     * Single-object delete; the model changes none of its own state, so listeners do the removal.
     */
    void setDeleteObject(TransformObject object) {
        firePropertyChange("PRE_DeleteObject", null, object);
        firePropertyChange("DeleteObject", null, object);
        firePropertyChange("POST_DeleteObject", null, object);
    }

    // *****************************************************************************//
    // Aligns a set of objects.                                                     //
    // *****************************************************************************//
    void setAlignObjects(Boolean align) {
        firePropertyChange("PRE_AlignObjects", !align, align);
        firePropertyChange("AlignObjects", !align, align);
        firePropertyChange("POST_AlignObjects", !align, align);
    }

    // *****************************************************************************//
    // Distributes a set of objects.                                                //
    // *****************************************************************************//
    void setDistributeObjects(Boolean distribute) {
        firePropertyChange("PRE_DistributeObjects", !distribute, distribute);
        firePropertyChange("DistributeObjects", !distribute, distribute);
        firePropertyChange("POST_DistributeObjects", !distribute, distribute);
    }

    // *****************************************************************************//
    // Visualize the snap boxes of the room snap and object snap.                   //
    // *****************************************************************************//
    void setShowSnapBox(Boolean enabled) {
        // The field still has the old value during PRE and the main event, and is saved to the
        // preferences before POST.
        firePropertyChange("PRE_ShowSnapBox", showSnapBox, enabled);
        firePropertyChange("ShowSnapBox", showSnapBox, enabled);
        // Finally set the value.
        showSnapBox = enabled;
        // Saving right away keeps the toggle across restarts, and the constructor reads the same
        // key.
        preferences.setBooleanPropertyAndSave("create.showSnapBoxes", showSnapBox);
        firePropertyChange("POST_ShowSnapBox", showSnapBox, enabled);
    }

    // *****************************************************************************//
    // Visualize the dimensions of selected objects.                                //
    // *****************************************************************************//
    void setShowDimensions(Boolean enabled) {
        firePropertyChange("PRE_ShowDimensions", showDimension, enabled);
        firePropertyChange("ShowDimensions", showDimension, enabled);
        // Finally set the value.
        showDimension = enabled;
        preferences.setBooleanPropertyAndSave("create.lt.showDimension", showDimension);
        firePropertyChange("POST_ShowDimensions", showDimension, enabled);
    }

    // *****************************************************************************//
    // Visualize annotations.                                                //
    // *****************************************************************************//
    void setShowAnnotations(Boolean showAnnotations) {
        firePropertyChange("PRE_ShowAnnotations", isShowAnnotations, showAnnotations);
        firePropertyChange("ShowAnnotations", isShowAnnotations, showAnnotations);
        // Finally set the value.
        isShowAnnotations = showAnnotations;
        preferences.setBooleanPropertyAndSave("create.showAnnotations", isShowAnnotations);
        firePropertyChange("POST_ShowAnnotations", isShowAnnotations, showAnnotations);
    }

    public boolean isShowAnnotations() {
        return isShowAnnotations;
    }

    // *****************************************************************************//
    // Visualize an annotation above the selected components.                       //
    // *****************************************************************************//
    void setAnnotateObject(Boolean value) {
        // The selected object is read once for each event, so a listener that changes the
        // selection during PRE changes what the later events carry.
        firePropertyChange("PRE_AnnotateObject", null, selection.getSelectedObject());
        firePropertyChange("AnnotateObject", null, selection.getSelectedObject());
        firePropertyChange("POST_AnnotateObject", null, selection.getSelectedObject());
    }
    
    /**
     * Public so that annotation components can start their own editing without going through the
     * package-private setters.
     */
    public void setEditAnnotation(AnnotationComponent ac) {
        firePropertyChange("PRE_EditAnnotation", null, ac);
        firePropertyChange("EditAnnotation", null, ac);
        firePropertyChange("POST_EditAnnotation", null, ac);
    }

    // *****************************************************************************//
    // Duplicates a set of objects.                                                     //
    // *** Event ***
    // Fires:	Duplicate
    // *****************************************************************************//
    void setDuplicate(Boolean duplicate) {
        firePropertyChange("PRE_Duplicate", !duplicate, duplicate);
        firePropertyChange("Duplicate", !duplicate, duplicate);
        firePropertyChange("POST_Duplicate", !duplicate, duplicate);
    }

    // *****************************************************************************//
    // Remove a set of objects from the scene.                                      //
    // *** Event ***
    // Fires:	Remove
    // *****************************************************************************//
    void setRemove(Boolean remove) {
        firePropertyChange("PRE_Remove", null, selection.getSelection());
        firePropertyChange("Remove", null, selection.getSelection());
        firePropertyChange("POST_Remove", null, selection.getSelection());
    }

    // *****************************************************************************//
    // Rename a transformobject.                                                    //
    // *** Event ***
    // Fires:	Rename
    // *****************************************************************************//
    void setRename(Boolean rename) {
        firePropertyChange("PRE_Rename", !rename, rename);
        firePropertyChange("Rename", !rename, rename);
        firePropertyChange("POST_Rename", !rename, rename);
    }

    // *****************************************************************************//
    // Copy a transformobject.                                                      //
    // *** Event ***
    // Fires:	Copy
    // *****************************************************************************//
    void setCopy(Boolean copy) {
        firePropertyChange("PRE_Copy", !copy, copy);
        // The flag is set after PRE but before the main event, so Copy listeners already see
        // hasClipboardItem as true.
        hasClipboardItem = true;
        firePropertyChange("Copy", !copy, copy);
        firePropertyChange("POST_Copy", !copy, copy);
    }

    /**
     * Only tells whether a copy has ever been made in this model; the copied content is kept by
     * the listeners.
     */
    public boolean hasClipboardItem() {
        return hasClipboardItem;
    }
    // *****************************************************************************//
    // Paste a transformobject.                                                     //
    // *** Event ***
    // Fires:	Paste
    // *****************************************************************************//
    void setPaste(Boolean paste) {
        firePropertyChange("PRE_Paste", !paste, paste);
        firePropertyChange("Paste", !paste, paste);
        firePropertyChange("POST_Paste", !paste, paste);
    }

    // *****************************************************************************//
    // Visibility state.                                                            //
    // *** Event ***
    // Fires:	Hide
    // *****************************************************************************//
    void setHide(Boolean hide) {
        firePropertyChange("PRE_Hide", !hide, hide);
        firePropertyChange("Hide", !hide, hide);
        firePropertyChange("POST_Hide", !hide, hide);
    }

    // *****************************************************************************//
    // Visibility state of a single object.                                         //
    // *** Event ***
    // Fires:	HideObject
    // *****************************************************************************//
    void setHideObject(TransformObject object, Boolean hidden) {
        // The hidden flag is sent in the old-value slot and the object in the new-value slot, the
        // same layout as the lock events.
        firePropertyChange("PRE_HideObject", hidden, object);
        firePropertyChange("HideObject", hidden, object);
        firePropertyChange("POST_HideObject", hidden, object);
    }
    
    // *****************************************************************************//
    // Navigation state.                                                            //
    // *** Event ***
    // Fires:	NavigationModeChanged
    // *****************************************************************************//
    /**
     * Sets the current navigation mode.
     *
     * @param navMode is the model navigation mode to set.
     */
    void setNavigationModeChanged(CameraHandler.NavigationMode navMode) {
        // The stored mode changes only after the main event, so POST carries the new mode as both
        // its old and new value.
        firePropertyChange("PRE_NavigationModeChanged", this.navigationMode, navMode);
        firePropertyChange("NavigationModeChanged", this.navigationMode, navMode);
        this.navigationMode = navMode;
        firePropertyChange("POST_NavigationModeChanged", this.navigationMode, navMode);
    }

    /**
     * Returns the logical current navigation mode.
     *
     * @return the current navigation mode.
     */
    public CameraHandler.NavigationMode getNavigationMode() {
        return navigationMode;
    }
    // *****************************************************************************//
    // Rotation mode.                                        //
    // *** Event ***
    // Fires:	RotationMode
    // *****************************************************************************//
    void setRotationMode(Boolean rotationMode) {
        firePropertyChange("PRE_RotationMode", !rotationMode, rotationMode);
        firePropertyChange("RotationMode", !rotationMode, rotationMode);
        this.rotationMode = rotationMode;
        firePropertyChange("POST_RotationMode", !rotationMode, rotationMode);
    }

    /**
     * The argument sets pivotRotationMode, which isPivotRotation returns.
     */
    void setPivotRotate(Boolean locked) {
        firePropertyChange("PRE_PivotRotate", !locked, locked);
        firePropertyChange("PivotRotate", !locked, locked);
        // Set between the main and POST events, matching setRotationMode.
        pivotRotationMode = locked;
        firePropertyChange("POST_PivotRotate", !locked, locked);
    }

    void setNavigationStarted(Boolean started) {
        // Only one event with no PRE or POST, and with fixed values whatever the argument.
        firePropertyChange("NavigationStarted", false, true);
    }

    void setNavigationStopped(Boolean stopped) {
        firePropertyChange("NavigationStopped", false, true);
    }

    // *****************************************************************************//
    // Enables/disables navigation tools.                                           //
    // *****************************************************************************//
    void setNavigationToolsEnable(Boolean active) {
        firePropertyChange("PRE_NavigationToolsEnable", !active, active);
        firePropertyChange("NavigationToolsEnable", !active, active);
        firePropertyChange("POST_NavigationToolsEnable", !active, active);
    }

    // *****************************************************************************//
    // Enables/disables indoor lights.                                              //
    // *****************************************************************************//
    void setIndoorLights(Boolean on) {
        // Unlike most setters, the field changes before PRE, so every listener already sees the
        // new lighting state through isIndoorLighting.
        isIndoorLighting = on;
        firePropertyChange("PRE_IndoorLights", !on, on);
        firePropertyChange("IndoorLights", !on, on);
        firePropertyChange("POST_IndoorLights", !on, on);
    }

    public boolean isIndoorLighting() {
        return isIndoorLighting;
    }

    /**
     * Returns the set of selected objects that is held by the model.
     *
     * @return the current selection.
     */
    public LTSelectionList getSelection() {
        // Returns the live list and not a copy, so changes made through it skip the events and
        // decoration done by select and setDeselectObject.
        return selection;
    }

    /**
     * Returns whether the current selection is empty.
     *
     * @return true if nothing is selected.
     */
    public boolean isEmpty() {
        // Counts EMPTY as no selection, since select never adds TEMPORARY objects to the list.
        return (selection.size() == 0);
    }

    // *****************************************************************************//
    // Call to inform that a TransformObject has changed.                    		//
    // *****************************************************************************//
    void setChangedObject(TransformObject to, String eventType) {
        // The event type string rides in the old-value slot and the changed object in the
        // new-value slot.
        firePropertyChange("PRE_ChangedObject", eventType, to);
        firePropertyChange("ChangedObject", eventType, to);
        firePropertyChange("POST_ChangedObject", eventType, to);
    }

    // *****************************************************************************//
    // Call to inform that multiple TransformObjects has changed.            		//
    // *****************************************************************************//
    void setChangedObjects(Change change, String eventType) {
        // Same layout as setChangedObject, but with a Change holding several objects.
        firePropertyChange("PRE_ChangedObjects", eventType, change);
        firePropertyChange("ChangedObjects", eventType, change);
        firePropertyChange("POST_ChangedObjects", eventType, change);
    }

    // *****************************************************************************//
    // Event for picking with disabled snapping.                                    //
    // *****************************************************************************//
    void setIgnoreSnapInterval(Boolean ignore) {
        // The old preference value is sent with PRE and the main event, then the field is updated
        // and saved before POST.
        firePropertyChange("PRE_IgnoreSnapInterval", prevIgnoreObjectSnapInterval, ignore);
        firePropertyChange("IgnoreSnapInterval", prevIgnoreObjectSnapInterval, ignore);
        prevIgnoreObjectSnapInterval = ignore;
        preferences.setBooleanPropertyAndSave("create.lt.ignoreObjectSnapInterval", prevIgnoreObjectSnapInterval);
        firePropertyChange("POST_IgnoreSnapInterval", prevIgnoreObjectSnapInterval, ignore);
    }

    // *****************************************************************************//
    // Event for grid snapping.                                                     //
    // *****************************************************************************//
    void setSnapToGrid(Boolean snap) {
        firePropertyChange("PRE_SnapToGrid", prevIsSnapToGrid, snap);
        firePropertyChange("SnapToGrid", prevIsSnapToGrid, snap);
        prevIsSnapToGrid = snap;
        preferences.setBooleanPropertyAndSave("create.lt.snapToGrid", prevIsSnapToGrid);
        firePropertyChange("POST_SnapToGrid", prevIsSnapToGrid, snap);
    }

    // *****************************************************************************//
    // Event for autoset grid.                                                      //
    // *****************************************************************************//
    void setAutoSetSnap(Boolean auto) {
        firePropertyChange("PRE_AutoSetSnap", prevIsAutoSetSnap, auto);
        firePropertyChange("AutoSetSnap", prevIsAutoSetSnap, auto);
        prevIsAutoSetSnap = auto;
        preferences.setBooleanPropertyAndSave("create.lt.autoSetObjectSnapInterval", prevIsAutoSetSnap);
        firePropertyChange("POST_AutoSetSnap", prevIsAutoSetSnap, auto);
    }

    // *****************************************************************************//
    // Event for show grid visibility.                                              //
    // *****************************************************************************//
    void setShowGrid(Boolean show) {
        firePropertyChange("PRE_ShowGrid", prevShowGrid, show);
        firePropertyChange("ShowGrid", prevShowGrid, show);
        prevShowGrid = show;
        preferences.setBooleanPropertyAndSave("create.showGrid", prevShowGrid);
        firePropertyChange("POST_ShowGrid", prevShowGrid, show);
    }
    
    // *****************************************************************************//
    // Show grid options dialog.                                               //
    // *****************************************************************************//
    void setGridOptions(Boolean gridOptions) {
        firePropertyChange("PRE_GridOptions", !gridOptions, gridOptions);
        firePropertyChange("GridOptions", !gridOptions, gridOptions);
        firePropertyChange("POST_GridOptions", !gridOptions, gridOptions);
    }

    // *****************************************************************************//
    // Event for show background.                                                   //
    // *****************************************************************************//
    void setShowBackground(Boolean show) {
        // Unlike the grid toggles, this is not written back to the preferences, so a restart uses
        // the value ColorSelector reads.
        firePropertyChange("PRE_ShowBackground", isShowBackground, show);
        firePropertyChange("ShowBackground", isShowBackground, show);
        // Updated between the main and POST events, as in the other display toggles.
        isShowBackground = show;
        firePropertyChange("POST_ShowBackground", isShowBackground, show);
    }

    public boolean isShowBackground() {
        return isShowBackground;
    }

    // *****************************************************************************//
    // Event for changed background color.                                          //
    // *****************************************************************************//
    void setBackgroundColor(Color backgroundColor) {
        // The color is not saved here; the stored field only changes after the main event.
        firePropertyChange("PRE_BackgroundColor", this.backgroundColor, backgroundColor);
        firePropertyChange("BackgroundColor", this.backgroundColor, backgroundColor);
        this.backgroundColor = backgroundColor;
        firePropertyChange("POST_BackgroundColor", this.backgroundColor, backgroundColor);
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    // *****************************************************************************//
    // Event for show background dialog.                                            //
    // *****************************************************************************//
    void setBackgroundOptions(Boolean backgroundOptions) {
        firePropertyChange("PRE_BackgroundOptions", ! backgroundOptions, backgroundOptions);
        firePropertyChange("BackgroundOptions", ! backgroundOptions, backgroundOptions);
        firePropertyChange("POST_BackgroundOptions", ! backgroundOptions, backgroundOptions);
    }

    // *****************************************************************************//
    // Event for tag list.                                                          //
    // *** Event ***
    // Fires:	TagListChanged
    // *****************************************************************************//
    void setTagListChanged(Tag[] newList) {
        // The old array is kept as the old value, and the new array is stored as given, not
        // copied.
        firePropertyChange("PRE_TagListChanged", tagList, newList);
        firePropertyChange("TagListChanged", tagList, newList);
        tagList = newList;
        firePropertyChange("POST_TagListChanged", tagList, newList);
    }

    public Tag[] getTagList() {
        // Returns a shallow copy of the array, so callers can reorder or replace entries without
        // changing the model, though the Tag objects are shared.
        Tag[] temp = new Tag[tagList.length];
        System.arraycopy(tagList, 0, temp, 0, tagList.length);
        return temp;
    }

    public boolean isSnapToGrid() {
        return prevIsSnapToGrid;
    }

    public boolean isIgnoreObjSnap() {
        return prevIgnoreObjectSnapInterval;
    }

    public boolean isAutoSetSnap() {
        return prevIsAutoSetSnap;
    }

    public boolean isShowGrid() {
        return prevShowGrid;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }
    
    //****************//
    //   UPDATE       //
    //****************//
    void setAddObject(TransformObject newValue) {
        // The object is selected between the main and POST events, so POST listeners see it as the
        // current selection.
        firePropertyChange("PRE_AddObject", null, newValue);
        firePropertyChange("AddObject", null, newValue);
        // Selection follows the multi-select rules in select, so with multi-select off the new
        // object replaces the current selection.
        setObjectSelected(newValue);		// select it
        firePropertyChange("POST_AddObject", null, newValue);
    }

    /**
     * Each new object is selected in list order, so with multi-select off each one replaces the
     * one before and only the last stays selected; with it on, all are added.
     */
    void setObjectsWasAdded(List<TransformObject> newValue) {
        firePropertyChange("PRE_ObjectsWasAdded", null, newValue);
        firePropertyChange("ObjectsWasAdded", null, newValue);
        // An empty list sends the events and selects nothing.
        newValue.forEach(this::setObjectSelected);
        firePropertyChange("POST_ObjectsWasAdded", null, newValue);
    }
    
    public boolean isRotationMode() {
        return rotationMode;
    }
    
    public boolean isPivotRotation() {
        return pivotRotationMode;
    }

    /**
     * The old toolbar is kept through the main event and replaced before POST.
     */
    void setToolbarSelectionChanged(Component newToolbar) {
        firePropertyChange("PRE_ToolbarSelectionChanged", selectedToolbar, newToolbar);
        firePropertyChange("ToolbarSelectionChanged", selectedToolbar, newToolbar);
        selectedToolbar = newToolbar;
        firePropertyChange("POST_ToolbarSelectionChanged", selectedToolbar, newToolbar);
    }

    public boolean isShowDimensions() {
        return showDimension;
    }
    public boolean isShowSnapBox() {
        return showSnapBox;
    }

    /**
     * Duplicates are found with contains, which uses equals and a linear scan, so adding N objects
     * costs about N squared comparisons at worst.
     */
    public void addDirtyObject(TransformObject dirtyObject) {
        if (!dirtyObjects.contains(dirtyObject)) { // Make sure to only add an object once.
            log.log(Level.FINE, "{0}", dirtyObject);
            dirtyObjects.add(dirtyObject);
        }
    }

    /**
     * The parameter hides the field of the same name; each element goes through addDirtyObject, so
     * duplicates in the argument or already in the field are skipped.
     */
    public void addDirtyObjects(Collection<TransformObject> dirtyObjects) {
        dirtyObjects.forEach(this::addDirtyObject);
    }

    /**
     * Draining read: the first call returns everything recorded and empties the field, so a second
     * call right after returns an empty list.
     */
    public List<TransformObject> getDirtyObjects() {
        // Return copy of dirty objects and clear list for next transformation.
        List<TransformObject> copy = new ArrayList<>();
        copy.addAll(dirtyObjects);
        dirtyObjects.clear();
        return copy;
    }

    /**
     * Not saved to the preferences; the field changes only between the main and POST events.
     */
    void setShowViewpoints(Boolean show) {
        firePropertyChange("PRE_ShowViewpoints", showViewpoints, show);
        firePropertyChange("ShowViewpoints", showViewpoints, show);
        showViewpoints = show;
        firePropertyChange("POST_ShowViewpoints", showViewpoints, show);
    }
    
    
    public boolean isShowViewpoints() {       
        return showViewpoints;
    }

    /**
     * Both transition overloads use the same event names, and this one sends null as the new
     * value, so listeners must accept null as well as a Viewpoint.
     */
    public void setViewpointTransition(Boolean show) {
        firePropertyChange("PRE_ViewpointTransition", null, null);
        firePropertyChange("ViewpointTransition", null, null);
        firePropertyChange("POST_ViewpointTransition", null, null);
    }

    /**
     * Carries the target viewpoint as the new value, unlike the Boolean overload.
     */
    public void setViewpointTransition(Viewpoint vp) {
        firePropertyChange("PRE_ViewpointTransition", null, vp);
        firePropertyChange("ViewpointTransition", null, vp);
        firePropertyChange("POST_ViewpointTransition", null, vp);
    }

    public void setViewpointTransitionEnd(Boolean show) {
        firePropertyChange("PRE_ViewpointTransitionEnd", false, true);
        firePropertyChange("ViewpointTransitionEnd", false, true);
        firePropertyChange("POST_ViewpointTransitionEnd", false, true);
    }

    /**
     * Only one event, sent before the field is updated, so a listener reading getSelectedViewpoint
     * during it still gets the old viewpoint.
     */
    public void setViewpointSelected(TransformObject viewPoint) {
        firePropertyChange("ViewpointSelected", null, viewPoint);
        selectedViewpoint = viewPoint;
    }
    
    public TransformObject getSelectedViewpoint() {
        return selectedViewpoint;
    }

    public GroupSelectionPolicy getGroupSelectionPolicy() {
        return groupSelectionPolicy;
    }

    /**
     * The class of the action to abort is sent as the new value; the model keeps no record of it.
     */
    void setAbortAction(Class abort) {
        firePropertyChange("PRE_AbortAction", null, abort);
        firePropertyChange("AbortAction", null, abort);
        firePropertyChange("POST_AbortAction", null, abort);
    }

    /**
     * Returns whatever the ProjectDatabase singleton holds now, which the constructor set to an
     * HTTP model database unless other code has replaced it since.
     */
    public ModelDatabase getModelDatabase() {
        return ProjectDatabase.getInstance().getModelDatabase();
    }

    // *** Event ***
    // Fires: ShowCompass
    // CheckboxEvent
    // *****************************************************************************//
    void setShowCompass(Boolean enabled) {
        // Only one event with no PRE or POST, sent before the field changes and the preference is
        // saved.
        firePropertyChange("ShowCompass", showCompass, enabled);
        showCompass = enabled;
        // Saved with the same key the constructor reads, so the compass setting lasts across
        // restarts; setShowOrigo does the same for its key.
        preferences.setBooleanPropertyAndSave("create.showCompass", showCompass);
    }

    // *** Event ***
    // Fires: ShowOrigo
    // CheckboxEvent
    // *****************************************************************************//
    void setShowOrigo(Boolean enabled) {
        firePropertyChange("ShowOrigo", showOrigo, enabled);
        showOrigo = enabled;
        preferences.setBooleanPropertyAndSave("create.showOrigo", showOrigo);
    }
    
    public boolean isShowCompass() {
        return showCompass;
    }
    
    public boolean isShowOrigo() {
        return showOrigo;
    }

    /**
     * The argument is ignored, and every straighten, seek, pan, zoom and align start or end event
     * below sends fixed false to true values.
     */
    void setStraighten(Boolean enabled) {
        firePropertyChange("PRE_Straighten", false, true);
        firePropertyChange("Straighten", false, true);
        firePropertyChange("POST_Straighten", false, true);
    }

    void setStraightenEnd(Boolean enabled) {
        firePropertyChange("PRE_StraightenEnd", false, true);
        firePropertyChange("StraightenEnd", false, true);
        firePropertyChange("POST_StraightenEnd", false, true);
    }

    public void setSeek(Boolean seek) {
        firePropertyChange("PRE_Seek", false, true);
        firePropertyChange("Seek", false, true);
        firePropertyChange("POST_Seek", false, true);
    }

    public void setSeekEnd(Boolean seekEnd) {
        firePropertyChange("PRE_SeekEnd", false, true);
        firePropertyChange("SeekEnd", false, true);
        firePropertyChange("POST_SeekEnd", false, true);
    }

    /**
     * The Boolean form wraps a new TEMPORARY object, so Pan listeners always get a non-null object
     * even when no target was given; setZoom and setAlign use the same pattern.
     */
    public void setPan(Boolean enabled) {
        setPan(new TransformObject(TransformObject.ObjectType.TEMPORARY));
    }

    /**
     * Used directly when a target object is known, and by the Boolean form with a throwaway
     * placeholder.
     */
    public void setPan(TransformObject to) {
        firePropertyChange("PRE_Pan", null, to);
        firePropertyChange("Pan", null, to);
        firePropertyChange("POST_Pan", null, to);
    }

    public void setPanEnd(Boolean enabled) {
        firePropertyChange("PRE_PanEnd", false, true);
        firePropertyChange("PanEnd", false, true);
        firePropertyChange("POST_PanEnd", false, true);
    }

    public void setZoom(Boolean enabled) {
        setZoom(new TransformObject(TransformObject.ObjectType.TEMPORARY));
    }

    public void setZoom(TransformObject to) {
        firePropertyChange("PRE_Zoom", null, to);
        firePropertyChange("Zoom", null, to);
        firePropertyChange("POST_Zoom", null, to);
    }

    public void setZoomEnd(Boolean enabled) {
        firePropertyChange("PRE_ZoomEnd", false, true);
        firePropertyChange("ZoomEnd", false, true);
        firePropertyChange("POST_ZoomEnd", false, true);
    }

    public void setAlign(Boolean to) {
        setAlign(new TransformObject(TransformObject.ObjectType.TEMPORARY));
    }

    public void setAlign(TransformObject to) {
        firePropertyChange("PRE_Align", null, to);
        firePropertyChange("Align", null, to);
        firePropertyChange("POST_Align", null, to);
    }

    public void setAlignEnd(Boolean enabled) {
        firePropertyChange("PRE_AlignEnd", false, true);
        firePropertyChange("AlignEnd", false, true);
        firePropertyChange("POST_AlignEnd", false, true);
    }

    public boolean isWireframe() {
        return wireframe;
    }

    /**
     * The argument is ignored and the mode flips on each call, so two calls bring it back to where
     * it started.
     */
    public void setWireframe(Boolean dummy) {
        wireframe = !wireframe;
        // Fired after the flip, so the event carries the new state, with its opposite as the old
        // value.
        firePropertyChange("Wireframe", !wireframe, wireframe);
        // Clear store to force recollection if wireframe is toggled again.
        if (!wireframe) {
            polygonAttributesStore.clear();
        }
    }

    /**
     * Sends the argument as the new value and its negation as the old one, and keeps no
     * perspective state in this model.
     */
    public void setPerspectiveMode(Boolean dummy) {
        firePropertyChange("PerspectiveMode", !dummy, dummy);
    }
    
    /**
     * Returns the same policy instance on every call.
     */
    public TransformObjectEditPolicy getEditingPolicy() {
        return editingPolicy;
    }

    /**
     * Takes the old value through getLastUsedColor, which returns a copy, because set below
     * overwrites the stored instance and would otherwise change the old value listeners were
     * given.
     */
    void setLastUsedColor(Color3f color) {
        // The stored value is changed in place, so fire with a copy of the previous value.
        firePropertyChange("LastUsedColor", getLastUsedColor(), color);
        // Copies the components into the existing instance, so the model never keeps the caller's
        // Color3f object.
        lastUsedColor.set(color);
    }
    
    /**
     * A new copy on each call, so changes made by the caller never reach the stored color.
     */
    public Color3f getLastUsedColor() {
        return new Color3f(lastUsedColor); // Return a copy to prevent change of last used color without firing an event.
    }

    /**
     * Returns the live map, not a copy, so entries that callers add are the ones the wireframe
     * toggle and scene reset clear.
     */
    public HashMap<PolygonAttributes, Integer> getPolygonAttributesStore() {
        return polygonAttributesStore;
    }

    /**
     * Options for setGroupSelectionPolicy; this class only stores and returns the value and sends
     * it in events, and HIGHEST_GROUP is the default.
     */
    public enum GroupSelectionPolicy {
        HIGHEST_GROUP,
        LOWEST_OBJECT
    }
}
