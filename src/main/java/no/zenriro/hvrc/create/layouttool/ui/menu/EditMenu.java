/*
 * Builds the layout tool's Edit menu and keeps its items in step with the scene. Each item
 * forwards its action to the SceneController or the LayoutToolController. The Models and Tags
 * items gather TransformObjects from the selection or the whole layout and hand them to
 * AddToSceneFactory. The constructor builds every item and leaves the scene-dependent ones
 * disabled. Scene events then reach modelPropertyChange, which re-enables items when a scene loads
 * and recomputes them for each selection through the model's editing policy. After every event it
 * also refreshes the Undo and Redo labels. setFrame supplies the parent window that the model and
 * tag actions pass on, and it is null until set.
 */
package no.zenriro.hvrc.create.layouttool.ui.menu;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.core.tags.ModelTags;
import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.core.tags.TagsI18N;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.LayoutToolController;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.ui.tags.JAddTagMenu;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * Menu view registered for scene property events. All of its state is read from the shared
 * SceneModel, and the menu only sends commands to the controllers.
 */
class EditMenu extends JMenu implements AbstractView {

    private final static Logger log = Logger.getLogger(EditMenu.class.getName());
    /**
     * Source for selection, undo/redo, clipboard and policy state. The menu queries it each time
     * items are enabled or checked.
     */
    private final SceneModel fSceneModel;

    private final JMenuItem fUndo = new JMenuItem();
    private final JMenuItem fRedo = new JMenuItem();
    /**
     * Submenu holding the pivot and local rotation radio items. Only the submenu is enabled or
     * disabled, not the items inside it.
     */
    private final JMenu fRotationPolicy = new JMenu();
    private final JCheckBoxMenuItem fPivotRotationMenuItem = new JCheckBoxMenuItem();
    private final JCheckBoxMenuItem fLocalRotationMenuItem = new JCheckBoxMenuItem();
    private final JMenuItem fDuplicate = new JMenuItem();
    private final JMenuItem fDelete = new JMenuItem();
    private final JMenuItem fRemove = new JMenuItem();
    private final JMenuItem fGroup = new JMenuItem();
    private final JMenuItem fUnGroup = new JMenuItem();
    private final JMenuItem fLink = new JMenuItem();
    private final JMenuItem fUnLink = new JMenuItem();
    private final JMenuItem fAlignObjects = new JMenuItem();
    private final JMenuItem fDistributeObjects = new JMenuItem();
    private final JMenuItem fCopy = new JMenuItem();
    private final JMenuItem fPaste = new JMenuItem();
    /**
     * Check item whose checked state is sent to the controller. It is also set from the hidden
     * state of the selected object each time the selection changes.
     */
    private final JCheckBoxMenuItem fHide = new JCheckBoxMenuItem();
    private final JMenu fGroupSelectionPolicy = new JMenu();
    private final JCheckBoxMenuItem fHighest = new JCheckBoxMenuItem();
    private final JCheckBoxMenuItem fLowest = new JCheckBoxMenuItem();
    private final JMenu fSnapPolicy = new JMenu();
    private final JCheckBoxMenuItem fSnapToGrid = new JCheckBoxMenuItem();
    private final JCheckBoxMenuItem fIgnoreSnap = new JCheckBoxMenuItem();
    private final JCheckBoxMenuItem fAutoSetSnap = new JCheckBoxMenuItem();
    private final JMenu fModelMenuItem = new JMenu();
    private final JMenuItem fReplaceModel = new JMenuItem();
    private final JMenuItem fUpdateModelGroup = new JMenuItem();
    private final JMenuItem fUpdateModelsSameGroup = new JMenuItem();
    private final JMenuItem fUpdateModelsMarked = new JMenuItem();
    private final JMenuItem fUpdateModelsMarkedGroups = new JMenuItem();
    private final JMenuItem fUpdateModelsAll = new JMenuItem();
    private final JMenu fTagMenuItem = new JMenu();
    /**
     * Built in the constructor rather than at the field, because it needs the scene controller and
     * scene model passed in there.
     */
    private final JAddTagMenu fAddTag;
    private final JMenuItem fUpdateTagsGroup = new JMenuItem();
    private final JMenuItem fUpdateTagsSameGroup = new JMenuItem();
    private final JMenuItem fUpdateTagsMarked = new JMenuItem();
    private final JMenuItem fUpdateTagsMarkedGroups = new JMenuItem();
    private final JMenuItem fUpdateTagsAll = new JMenuItem();
    private final JMenuItem fSetPassword = new JMenuItem();
    private final JMenuItem fPreferences = new JMenuItem();

    /**
     * Base labels only. modelPropertyChange appends the latest undo or redo description after a
     * space on every event.
     */
    private final String fUndoName = LayoutToolI18N.getString("Undo");
    private final String fRedoName = LayoutToolI18N.getString("Redo");

    /**
     * Parent window handed to AddToSceneFactory by the model and tag actions. It stays null until
     * setFrame is called.
     */
    private Frame frame = null;

    /**
     * fSceneModel and fAddTag must be assigned before createEditMenu runs. That method adds
     * fAddTag to the tag submenu and ends by calling resetMenuItems and setMenusEnabled, both of
     * which read the scene model.
     */
    EditMenu(final SceneController sceneController, final SceneModel sceneModel, final LayoutToolController controller) {
        super();
        fSceneModel = sceneModel;
        fAddTag = new JAddTagMenu(sceneController, sceneModel);

        createEditMenu(sceneController, controller);
    }

    /**
     * Sets text, listeners and shortcuts for every item, fills the submenus, lays out the
     * top-level order, and then applies the "no scene" state. Scene commands go to controller,
     * while password and preferences go to layoutController.
     */
    private void createEditMenu(final SceneController controller, final LayoutToolController layoutController) {
        this.setText(LayoutToolI18N.getString("Edit"));

        // UNDO
        fUndo.setText(fUndoName);
        fUndo.addActionListener(e -> controller.setUndo());
        // getMenuShortcutKeyMaskEx is the platform's menu modifier, Ctrl on Windows and Linux and
        // Command on macOS, so this is Ctrl+Z or Cmd+Z.
        fUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        // REDO
        fRedo.setText(fRedoName);
        fRedo.addActionListener(e -> controller.setRedo());
        // registerMapping accelerators: Shift+Z and Y with the menu shortcut key
        UIUtils.registerMapping(fRedo, new KeyStroke[]{
                KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() + InputEvent.SHIFT_DOWN_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx())});

        // PIVOT ROTATE MENUITEM
        fRotationPolicy.setText(LayoutToolI18N.getString("Rotation_Policy"));
        // Tooltip assembled from translated fragments around the character KeyMappings returns for
        // that key code, so it follows any remapping done there.
        fRotationPolicy.setToolTipText(LayoutToolI18N.getString("Press") + " '" + KeyMappings.getChar(88) + "' " + LayoutToolI18N.getString("to_toggle") + " " + LayoutToolI18N.getString("Rotation_Policy"));

        fPivotRotationMenuItem.setText(LayoutToolI18N.getString("Pivot_Rotate_Multiple_Objects"));
        fPivotRotationMenuItem.addActionListener(e -> {
            // Only tells the controller. The radio check is confirmed by the "PivotRotate" event
            // handled in modelPropertyChange.
            controller.setPivotRotate(true);
        });
        fRotationPolicy.add(fPivotRotationMenuItem);

        fLocalRotationMenuItem.setText(LayoutToolI18N.getString("Individually_Rotate_Multiple_Objects"));
        fLocalRotationMenuItem.addActionListener(e -> {
            controller.setPivotRotate(false);
        });
        fRotationPolicy.add(fLocalRotationMenuItem);

        // The ButtonGroup makes the two rotation items mutually exclusive. It is a local variable,
        // yet it remains reachable through the items' button models, so the exclusivity lasts.
        ButtonGroup fRotationPolicyRadioBox = new ButtonGroup();
        fRotationPolicyRadioBox.add(fPivotRotationMenuItem);
        fRotationPolicyRadioBox.add(fLocalRotationMenuItem);

        // DUPLICATE
        fDuplicate.setText(LayoutToolI18N.getString("Duplicate"));
        fDuplicate.addActionListener(
                e -> controller.setDuplicate());
        // Ctrl+D or Cmd+D duplicates the selection.
        fDuplicate.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        // DELETE OBJECT
        fDelete.setText(LayoutToolI18N.getString("Delete"));
        fDelete.addActionListener(e -> controller.setDelete());
        // Plain Delete key with no modifier. The item is disabled until a selection passes the
        // delete policy.
        fDelete.setAccelerator(KeyStroke.getKeyStroke("DELETE"));

        // REMOVE OBJECT
        fRemove.setText(LayoutToolI18N.getString("Remove"));
        // Remove has no shortcut, unlike Delete. Both are enabled only for a non-empty selection
        // that the editing policy allows.
        fRemove.addActionListener(e -> controller.setRemove());

        // GROUP
        fGroup.setText(LayoutToolI18N.getString("Group"));
        fGroup.addActionListener(e -> controller.setGroup());
        // Ctrl+G or Cmd+G groups. Ungroup below reuses G with Shift added, as well as U.
        fGroup.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        // UNGROUP
        fUnGroup.setText(LayoutToolI18N.getString("Ungroup"));
        fUnGroup.addActionListener(e -> controller.setUnGroup());
        // Two shortcuts trigger Ungroup: the menu key with Shift+G, and the menu key with U.
        UIUtils.registerMapping(fUnGroup, new KeyStroke[]{
                KeyStroke.getKeyStroke(KeyEvent.VK_G,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() + InputEvent.SHIFT_DOWN_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx())});

        // LINK CHILDREN
        fLink.setText(LayoutToolI18N.getString("Link"));
        fLink.addActionListener(e -> controller.setLinkMode());
        fLink.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        // UNLINK CHILDREN
        fUnLink.setText(LayoutToolI18N.getString("Unlink"));
        fUnLink.addActionListener(e -> controller.setUnlink());
        // Same L key as Link, told apart only by Shift.
        fUnLink.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() + InputEvent.SHIFT_DOWN_MASK));


        // ALIGN
        fAlignObjects.setText(LayoutToolI18N.getString("Align") + "...");
        fAlignObjects.addActionListener(e -> controller.setAlignObjects());

        fDistributeObjects.setText(LayoutToolI18N.getString("Distribute") + "...");
        fDistributeObjects.addActionListener(e -> controller.setDistributeObjects());

        // COPY
        fCopy.setText(LayoutToolI18N.getString("Copy"));
        fCopy.addActionListener(e -> controller.setCopy());
        fCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        // PASTE
        fPaste.setText(LayoutToolI18N.getString("Paste"));
        fPaste.addActionListener(e -> controller.setPaste());
        fPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        // HIDE
        fHide.setText(LayoutToolI18N.getString("Hide"));
        // EventHandler builds an ActionListener by reflection that passes
        // event.getSource().getState(), the item's new checked value, to the controller's "Hide"
        // action. Renaming that controller member breaks this only at runtime, not at compile
        // time.
        fHide.addActionListener(EventHandler.create(ActionListener.class, controller, "Hide", "source.state"));

        // registerMapping accelerators
        UIUtils.registerMapping(fHide, new KeyStroke[]{
                KeyStroke.getKeyStroke(KeyMappings.getChar(72)),
                KeyStroke.getKeyStroke(Character.toLowerCase(KeyMappings.getChar(72)))});

        fGroupSelectionPolicy.setText(LayoutToolI18N.getString("Group_Selection_Policy"));
        // Same tooltip pattern as the rotation submenu, using a different mapped key.
        fGroupSelectionPolicy.setToolTipText(LayoutToolI18N.getString("Press") + " '" + KeyMappings.getChar(90) + "' " + LayoutToolI18N.getString("to_toggle") + " " + LayoutToolI18N.getString("Group_Selection_Policy"));

        // HIGHEST
        fHighest.setText(LayoutToolI18N.getString("Selection_Policy_Highest"));
        // Sends the policy to the controller. The radio state is set again from the
        // "GroupSelectionPolicy" event.
        fHighest.addActionListener(e -> controller.setGroupSelectionPolicy(SceneModel.GroupSelectionPolicy.HIGHEST_GROUP));

        // LOWEST
        fLowest.setText(LayoutToolI18N.getString("Selection_Policy_Lowest"));
        fLowest.addActionListener(e -> controller.setGroupSelectionPolicy(SceneModel.GroupSelectionPolicy.LOWEST_OBJECT));
        fGroupSelectionPolicy.add(fHighest);
        fGroupSelectionPolicy.add(fLowest);

        // Local group making Highest and Lowest exclusive, kept alive through the items' models
        // like the rotation group.
        ButtonGroup fGroupSelectionPolicyRadioBox = new ButtonGroup();
        fGroupSelectionPolicyRadioBox.add(fHighest);
        fGroupSelectionPolicyRadioBox.add(fLowest);

        // SNAP TO GRID
        fSnapToGrid.setText(LayoutToolI18N.getString("Snap_To_Grid"));
        // Reflective listener passing the checked state to the controller's "SnapToGrid" action.
        // The check mark is later forced from the "SnapToGrid" event value.
        fSnapToGrid.addActionListener(EventHandler.create(ActionListener.class, controller, "SnapToGrid", "source.state"));
        UIUtils.addShortcutOnly(fSnapToGrid, KeyStroke.getKeyStroke(KeyMappings.getChar(67)));

        // IGNORE OBJECT SNAP INTERVALS
        fIgnoreSnap.setText(LayoutToolI18N.getString("Ignore_Object_Snap_Intervals"));
        // Reflective listener sending the checked state to the controller's "IgnoreSnapInterval"
        // action. The check is initialised from isIgnoreObjSnap in resetMenuItems.
        fIgnoreSnap.addActionListener(EventHandler.create(ActionListener.class, controller, "IgnoreSnapInterval", "source.state"));

        // AUTO ADJUST SNAP INTERVALS FOR NEW OBJECT ADDED TO SCENE
        fAutoSetSnap.setText(LayoutToolI18N.getString("Auto_Set_Object_Snap_Intervals"));
        // Reflective listener for the "AutoSetSnap" action, with its check initialised from
        // isAutoSetSnap.
        fAutoSetSnap.addActionListener(EventHandler.create(ActionListener.class, controller, "AutoSetSnap", "source.state"));

        // This submenu holds only the two object-snap toggles. Snap to grid is added directly to
        // the Edit menu later.
        fSnapPolicy.setText(LayoutToolI18N.getString("Snap_Policy"));
        fSnapPolicy.add(fIgnoreSnap);
        fSnapPolicy.add(fAutoSetSnap);

        fSetPassword.setText(LayoutToolI18N.getString("Set_Password..."));
        // Password and Preferences go to the layout controller. Both setMenusEnabled variants
        // leave them enabled whether or not a scene is loaded.
        fSetPassword.addActionListener(e -> layoutController.setPassword());

        fPreferences.setText(LayoutToolI18N.getString("Preferences..."));
        fPreferences.addActionListener(e -> layoutController.setOpenPreferences());
        // Ctrl+comma or Cmd+comma opens preferences, but the item is added to the menu only off
        // macOS.
        fPreferences.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));


//      === Models Menu Entry

        fModelMenuItem.setText(LayoutToolI18N.getString("Models"));

        // MODELS
        fReplaceModel.setText("Replace Model...");
        // Passes the single selected object together with the whole selection list. This item is
        // put in the menu only when CREATEVersion.DEBUG is set.
        fReplaceModel.addActionListener(a -> {
            // getSelectedObject gives null for an empty selection, which simply does nothing.
            var selectedObject = fSceneModel.getSelection().getSelectedObject();
            if (selectedObject != null) {
                AddToSceneFactory.changeObjectModel(
                        selectedObject,
                        fSceneModel.getSelection().getSelection(), fSceneModel.getModelDatabase(), controller, frame);
            }
        });

        // MODELS
        fUpdateModelGroup.setText(LayoutToolI18N.getString("Update_Model_for_Selected_Object"));
        // Updates just the selected object. TEMPORARY objects and an empty selection are ignored
        // silently.
        fUpdateModelGroup.addActionListener(a -> {
            var selectedObject = fSceneModel.getSelection().getSelectedObject();
            if (selectedObject != null && selectedObject.getType() != TransformObject.ObjectType.TEMPORARY) {
                log.log(Level.FINE, "Update model only for {0}", selectedObject);
                AddToSceneFactory.updateModelVersion(Collections.singletonList(selectedObject), fSceneModel.getModelDatabase(), controller, frame);
            }
        });

        fUpdateModelsSameGroup.setText(LayoutToolI18N.getString("Update_Models_for_All_of_Selected_Object_Type"));
        // Updates every layout object that shares the selected object's model id, not its full
        // URL.
        fUpdateModelsSameGroup.addActionListener(a -> {
            var selectedObject = fSceneModel.getSelection().getSelectedObject();
            if (selectedObject != null && selectedObject.getType() != TransformObject.ObjectType.TEMPORARY && selectedObject.hasComponent(ModelComponent.class)) {
                log.log(Level.FINE, "Update models for objects of same type as {0} ({1})", new Object[]{selectedObject, selectedObject.getType()});
                // Comparison key is the model id that getModelId derives from the URL. Two objects
                // whose URLs differ but give the same id count as the same type here.
                String origModelUrl = AddToSceneFactory.getModelId(selectedObject.getComponent(ModelComponent.class).url.get());
                // An empty id or the literal string "null" means there is no usable model, so
                // nothing is updated.
                if (!origModelUrl.isEmpty() && !origModelUrl.equals("null")) {
                    // Scans every layout object that has a ModelComponent and keeps those with a
                    // matching id. The selected object is excluded by identity so it is not added
                    // twice. For example, if three layout objects share the selected one's id, the
                    // list holds two others and then the selected object, three in all.
                    List<TransformObject> objs = AddToSceneFactory.getObjsWithComponent(ModelComponent.class).stream()
                            .filter(o -> o != selectedObject &&
                                    AddToSceneFactory.getModelId(o.getComponent(ModelComponent.class).url.get()).equals(origModelUrl))
                            .collect(Collectors.toList());
                    objs.add(selectedObject); // add original selected object to list and update all
                    AddToSceneFactory.updateModelVersion(objs, fSceneModel.getModelDatabase(), controller, frame);
                }
            }
        });

        // UPDATE MODELS FOR SELECTION
        fUpdateModelsMarked.setText(LayoutToolI18N.getString("Update_Models_for_Selection"));
        // Passes the selection unfiltered. Unlike the single-object item, TEMPORARY objects and
        // objects without models are not screened out here.
        fUpdateModelsMarked.addActionListener(a -> {
            log.log(Level.FINE, "Update models for all objects in the current selection");
            AddToSceneFactory.updateModelVersion(fSceneModel.getSelection().getSelection(), fSceneModel.getModelDatabase(), controller, frame);
        });

        // UPDATE ALL OBJECT MODELS FROM SELECTED OF SAME TYPES
        fUpdateModelsMarkedGroups.setText(LayoutToolI18N.getString("Update_Models_for_All_Types_from_Selection"));
        fUpdateModelsMarkedGroups.addActionListener(a -> {
            // collect the model ids of the selection, then update every layout object with one of them
            log.log(Level.FINE, "Update models for all objects in the Layout of same type of any in the current Selection");
            List<TransformObject> projList = fSceneModel.getSelection().getSelection();
            if (!projList.isEmpty()) {
                // Distinct model ids of the selection. The contains check keeps each id once; with
                // two selected objects of the same id and one without a ModelComponent, the list
                // ends with one id.
                ArrayList<String> origModels = new ArrayList<>();
                projList.stream()
                        .filter(p -> p.hasComponent(ModelComponent.class))
                        .filter(p -> !(p.getComponent(ModelComponent.class).url.get().isEmpty() || p.getComponent(ModelComponent.class).url.get().equals("null")))
                        .forEach(p -> {
                            String origModelUrl = AddToSceneFactory.getModelId(p.getComponent(ModelComponent.class).url.get());
                            // check if this is a model type already in the list
                            if (!origModels.contains(origModelUrl)) {
                                origModels.add(origModelUrl);
                            }
                        });
                // Each layout object with a ModelComponent is kept when its id is in origModels.
                // That is a linear contains per object, which is fine for the few ids a selection
                // gives.
                List<TransformObject> layoutList = AddToSceneFactory.getObjsWithComponent(ModelComponent.class);
                // get all from layout but only for these where origmodel is in list
                List<TransformObject> updateList = layoutList.stream()
                        .filter(p -> origModels.contains(AddToSceneFactory.getModelId(p.getComponent(ModelComponent.class).url.get())))
                        .collect(Collectors.toList());
                // Called even when updateList is empty, for instance when no selected object had a
                // usable model URL.
                AddToSceneFactory.updateModelVersion(updateList, fSceneModel.getModelDatabase(), controller, frame);
            }
        });

        // UPDATE ALL OBJECT MODELS
        fUpdateModelsAll.setText(LayoutToolI18N.getString("Update_Models_for_All"));
        fUpdateModelsAll.addActionListener(a -> {
            // get list of all objects in Layout and update all model URLs to latest version for the one present
            log.log(Level.FINE, "Update models for all objects in the Layout");
            // Every layout object with a ModelComponent is updated, regardless of the selection.
            List<TransformObject> list = AddToSceneFactory.getObjsWithComponent(ModelComponent.class);
            AddToSceneFactory.updateModelVersion(list, fSceneModel.getModelDatabase(), controller, frame);
        });

        // Replace Model is listed only in debug builds. Its listener and enabled state are still
        // maintained otherwise.
        if (CREATEVersion.DEBUG) {
            fModelMenuItem.add(fReplaceModel);
        }
        fModelMenuItem.add(fUpdateModelGroup);
        fModelMenuItem.add(fUpdateModelsSameGroup);
        fModelMenuItem.add(fUpdateModelsMarked);
        fModelMenuItem.add(fUpdateModelsMarkedGroups);
        fModelMenuItem.add(fUpdateModelsAll);

//      === Tags Menu Entry

        // Tags
        fTagMenuItem.setText(TagsI18N.getString("Tags"));

        // JAddTagMenu supplies its own entries. Its tag list is replaced from the "TagListChanged"
        // event.
        fAddTag.setText(TagsI18N.getString("Add_Tag_to_Selection"));

        // UPDATE TAGS FOR SELECTED OBJECT
        fUpdateTagsGroup.setText(TagsI18N.getString("Sync_Tags_for_Selected_Object"));
        fUpdateTagsGroup.addActionListener(a -> {
            var selectedObject = fSceneModel.getSelection().getSelectedObject();
            if (selectedObject != null && selectedObject.getType() != TransformObject.ObjectType.TEMPORARY) {
                log.log(Level.FINE, "Sync tags only for {0}", selectedObject);
                // Each tag action passes the current ModelTags list, so the result follows
                // whatever tags are active at click time.
                AddToSceneFactory.updateTags(Collections.singletonList(selectedObject), fSceneModel.getModelDatabase(), ModelTags.getTagsAsList(), controller, frame);
            }
        });

        // UPDATE TAGS FOR SAME URL
        fUpdateTagsSameGroup.setText(TagsI18N.getString("Sync_Tags_for_All_of_Selected_Object_Type"));
        // Syncs tags for every layout object whose model URL string equals the selected object's
        // URL exactly. No model id is derived here.
        fUpdateTagsSameGroup.addActionListener(a -> {
            var selectedObject = fSceneModel.getSelection().getSelectedObject();
            if (selectedObject != null && selectedObject.getType() != TransformObject.ObjectType.TEMPORARY && selectedObject.hasComponent(ModelComponent.class)) {
                log.log(Level.FINE, "Sync tags for objects of same type as {0} ({1})", new Object[]{selectedObject, selectedObject.getType()});
                String origModelUrl = selectedObject.getComponent(ModelComponent.class).url.get();
                // An empty URL or the literal "null" stops the sync. Otherwise the other matches
                // plus the selected object, appended last, are synced.
                if (!origModelUrl.isEmpty() && !origModelUrl.equals("null")) {
                    List<TransformObject> objs = AddToSceneFactory.getObjsWithComponent(ModelComponent.class).stream()
                            .filter(o -> o != selectedObject &&
                                    o.getComponent(ModelComponent.class).url.get().equals(origModelUrl))
                            .collect(Collectors.toList());
                    objs.add(selectedObject); // add original selected object to list and update all
                    AddToSceneFactory.updateTags(objs, fSceneModel.getModelDatabase(), ModelTags.getTagsAsList(), controller, frame);
                }
            }
        });

        // UPDATE TAGS FOR SELECTED OBJECTS
        fUpdateTagsMarked.setText(TagsI18N.getString("Sync_Tags_for_Selection"));
        fUpdateTagsMarked.addActionListener(a -> {
            log.log(Level.FINE, "Sync tags for all objects in the current selection");
            // Whole selection passed as is, with no TEMPORARY or ModelComponent screening.
            AddToSceneFactory.updateTags(fSceneModel.getSelection().getSelection(), fSceneModel.getModelDatabase(), ModelTags.getTagsAsList(), controller, frame);
        });

        // UPDATE ALL OBJECT TAGS FROM SELECTED OF SAME TYPES
        fUpdateTagsMarkedGroups.setText(TagsI18N.getString("Sync_Tags_for_All_Types_from_Selection"));
        fUpdateTagsMarkedGroups.addActionListener(a -> {
            // collect the model URLs of the selection, then sync tags of every layout object with one of them
            log.log(Level.FINE, "Sync Tags for all objects in the Layout of same type of any in the current Selection");
            List<TransformObject> projList = fSceneModel.getSelection().getSelection();
            if (!projList.isEmpty()) {
                // Distinct raw URLs from the selection, deduplicated with contains. Objects
                // without a ModelComponent or with an empty or "null" URL add nothing.
                ArrayList<String> origModels = new ArrayList<>();
                projList.stream()
                        .filter(p -> p.hasComponent(ModelComponent.class))
                        .filter(p -> !(p.getComponent(ModelComponent.class).url.get().isEmpty() || p.getComponent(ModelComponent.class).url.get().equals("null")))
                        .forEach(p -> {
                            var origModelUrl = p.getComponent(ModelComponent.class).url.get();
                            // check if this is a model type already in the list
                            if (!origModels.contains(origModelUrl)) {
                                origModels.add(origModelUrl);
                            }
                        });
                // Layout objects are kept when their exact URL is one of the collected URLs.
                List<TransformObject> layoutList = AddToSceneFactory.getObjsWithComponent(ModelComponent.class);
                // get all from layout but only for these where origmodel is in list
                List<TransformObject> updateList = layoutList.stream()
                        .filter(p -> origModels.contains(p.getComponent(ModelComponent.class).url.get()))
                        .collect(Collectors.toList());
                // Runs even when updateList is empty.
                AddToSceneFactory.updateTags(updateList, fSceneModel.getModelDatabase(), ModelTags.getTagsAsList(), controller, frame);
            }
        });

        // put currently active tags on all models in layout
        fUpdateTagsAll.setText(TagsI18N.getString("Sync_Tags_for_All"));
        fUpdateTagsAll.addActionListener(a -> {
            log.log(Level.FINE, "Sync Tags for all objects in the Layout");
            // Syncs tags for all layout objects with a ModelComponent, independent of the
            // selection.
            List<TransformObject> list = AddToSceneFactory.getObjsWithComponent(ModelComponent.class);
            AddToSceneFactory.updateTags(list, fSceneModel.getModelDatabase(), ModelTags.getTagsAsList(), controller, frame);
        });

        // Add Tag comes first, followed by the five sync items from narrowest to widest scope.
        fTagMenuItem.add(fAddTag);
        fTagMenuItem.add(fUpdateTagsGroup);
        fTagMenuItem.add(fUpdateTagsSameGroup);
        fTagMenuItem.add(fUpdateTagsMarked);
        fTagMenuItem.add(fUpdateTagsMarkedGroups);
        fTagMenuItem.add(fUpdateTagsAll);

//      === EDIT MENU OPERATIONS
        this.add(fUndo);
        // Top-level order with separators defines the visible groups: undo/redo, clipboard,
        // duplicate, delete/remove, policies, hide, grouping, linking, align/distribute, snapping,
        // models/tags, password/preferences.
        this.add(fRedo);
        this.add(new JSeparator());
        this.add(fCopy);
        this.add(fPaste);
        this.add(new JSeparator());
        this.add(fDuplicate);
        this.add(new JSeparator());
        this.add(fDelete);
        this.add(fRemove);
        this.add(new JSeparator());
        this.add(fRotationPolicy);
        this.add(fGroupSelectionPolicy);
        this.add(new JSeparator());
        this.add(fHide);
        this.add(new JSeparator());
        this.add(fGroup);
        this.add(fUnGroup);
        this.add(new JSeparator());
        this.add(fLink);
        this.add(fUnLink);
        this.add(new JSeparator());
        this.add(fAlignObjects);
        this.add(fDistributeObjects);
        this.add(new JSeparator());
        this.add(fSnapToGrid);
        this.add(fSnapPolicy);
        this.add(new JSeparator());
        this.add(fModelMenuItem);
        this.add(fTagMenuItem);
        this.add(new JSeparator());
        this.add(fSetPassword);
        // On macOS the Preferences item is not placed in this menu, although its listener and
        // accelerator are still set up.
        if (!HostPlatform.isMacOSX()) {
            this.add(fPreferences);
        }

        // Initial state before any scene: check marks are copied from the model and
        // scene-dependent items are disabled.
        resetMenuItems();
        setMenusEnabled(false);
    }

    /**
     * Coarse state for a scene being loaded (true) or cleared (false). Selection-dependent items
     * are always disabled here and wait for an "ObjectSelected" event. Undo, Redo and Paste need
     * both the flag and the model's own state, while Password and Preferences stay enabled.
     */
    private void setMenusEnabled(final boolean enabled) {
        fUndo.setEnabled(enabled && fSceneModel.hasUndoChanges());
        fRedo.setEnabled(enabled && fSceneModel.hasRedoChanges());
        fCopy.setEnabled(false);
        fPaste.setEnabled(enabled && fSceneModel.hasClipboardItem());
        fDuplicate.setEnabled(false);
        fDelete.setEnabled(false);
        fRemove.setEnabled(false);
        fRotationPolicy.setEnabled(enabled);
        fGroupSelectionPolicy.setEnabled(enabled);
        fHide.setEnabled(false);
        fGroup.setEnabled(false);
        fUnGroup.setEnabled(false);
        fLink.setEnabled(false);
        fUnLink.setEnabled(false);
        fAlignObjects.setEnabled(false);
        fDistributeObjects.setEnabled(false);
        fSnapToGrid.setEnabled(enabled);
        fSnapPolicy.setEnabled(enabled);
        fModelMenuItem.setEnabled(enabled);
        fReplaceModel.setEnabled(false);
        fUpdateModelGroup.setEnabled(false);
        fUpdateModelsSameGroup.setEnabled(false);
        fUpdateModelsMarked.setEnabled(false);
        fUpdateModelsMarkedGroups.setEnabled(false);
        fUpdateModelsAll.setEnabled(enabled);
        fTagMenuItem.setEnabled(enabled);
        fAddTag.setEnabled(false);
        fUpdateTagsGroup.setEnabled(false);
        fUpdateTagsSameGroup.setEnabled(false);
        fUpdateTagsMarked.setEnabled(false);
        fUpdateTagsMarkedGroups.setEnabled(false);
        fUpdateTagsAll.setEnabled(enabled);
        fSetPassword.setEnabled(true);
        fPreferences.setEnabled(true);
    }

    /**
     * Recomputes item states for the current selection. Most permissions start as "selection not
     * empty" and are ANDed over every selected object, so one refusal disables the item. Ungroup
     * and Unlink start false and are ORed, so one allowing object enables them. For example, with
     * three objects where one refuses delete and one allows ungroup, Delete is off and Ungroup is
     * on.
     */
    private void setMenusEnabled(final TransformObject previous) {
        // With an empty selection the loop below does not run, so every permission stays at its
        // false start value.
        final boolean selectionEmpty = fSceneModel.getSelection().size() == 0;

        boolean copyAllowed = !selectionEmpty;
        boolean deleteAllowed = !selectionEmpty;
        boolean removeAllowed = !selectionEmpty;
        boolean linkAllowed = !selectionEmpty;
        boolean unlinkAllowed = false;
        boolean groupAllowed = !selectionEmpty;
        boolean ungroupAllowed = false;
        boolean duplicateAllowed = !selectionEmpty;
        boolean hideAllowed = !selectionEmpty;
        // Align needs at least two objects and Distribute at least three, before the per-object
        // policy checks are applied.
        boolean alignObjectsAllowed = fSceneModel.getSelection().size() >= 2;
        boolean distributeObjectsAllowed = fSceneModel.getSelection().size() >= 3;
        boolean updateModelsAllowed = false;

        for (final TransformObject obj : fSceneModel.getSelection()) {
            copyAllowed &= fSceneModel.getEditingPolicy().isCopyAllowed(obj);
            deleteAllowed &= fSceneModel.getEditingPolicy().isDeleteAllowed(obj);
            removeAllowed &= fSceneModel.getEditingPolicy().isRemoveAllowed(obj);
            hideAllowed &= fSceneModel.getEditingPolicy().isHideAllowed(obj);
            groupAllowed &= fSceneModel.getEditingPolicy().isGroupAllowed(obj);
            ungroupAllowed |= fSceneModel.getEditingPolicy().isUnGroupAllowed(obj);
            linkAllowed &= fSceneModel.getEditingPolicy().isLinkAllowed(obj);
            unlinkAllowed |= fSceneModel.getEditingPolicy().isUnlinkAllowed(obj);
            duplicateAllowed &= fSceneModel.getEditingPolicy().isDuplicateAllowed(obj);
            alignObjectsAllowed &= fSceneModel.getEditingPolicy().isAlignAllowed(obj);
            distributeObjectsAllowed &= fSceneModel.getEditingPolicy().isDistributeAllowed(obj);
            updateModelsAllowed |= fSceneModel.getEditingPolicy().isUpdateModelVersionAllowed(previous);
        }

        fCopy.setEnabled(copyAllowed);
        fDelete.setEnabled(deleteAllowed);
        fRemove.setEnabled(removeAllowed);
        // The check mark shows whether the object passed in is hidden. That object must be
        // non-null, or this line throws.
        fHide.setSelected(!previous.isVisible());
        fHide.setEnabled(hideAllowed);
        fGroup.setEnabled(groupAllowed);
        fUnGroup.setEnabled(ungroupAllowed);
        fLink.setEnabled(linkAllowed);
        fUnLink.setEnabled(unlinkAllowed);
        fDuplicate.setEnabled(duplicateAllowed);
        fAlignObjects.setEnabled(alignObjectsAllowed);
        fDistributeObjects.setEnabled(distributeObjectsAllowed);
        // The Models and Tags submenus and their "all" items are enabled for any selection,
        // including an empty one.
        fModelMenuItem.setEnabled(true);
        fReplaceModel.setEnabled(true);
        fUpdateModelGroup.setEnabled(!selectionEmpty && updateModelsAllowed);
        fUpdateModelsSameGroup.setEnabled(!selectionEmpty && updateModelsAllowed);
        fUpdateModelsMarked.setEnabled(!selectionEmpty && updateModelsAllowed);
        fUpdateModelsMarkedGroups.setEnabled(!selectionEmpty && updateModelsAllowed);
        fUpdateModelsAll.setEnabled(true);
        fTagMenuItem.setEnabled(true);
        // Tag items depend only on a non-empty selection, not on the editing policy.
        fAddTag.setEnabled(!selectionEmpty);
        fUpdateTagsGroup.setEnabled(!selectionEmpty);
        fUpdateTagsSameGroup.setEnabled(!selectionEmpty);
        fUpdateTagsMarked.setEnabled(!selectionEmpty);
        fUpdateTagsMarkedGroups.setEnabled(!selectionEmpty);
        fUpdateTagsAll.setEnabled(true);
    }

    /**
     * Copies check and radio states from the model without touching enabled flags. Hide is simply
     * unchecked, because it depends on the selection.
     */
    private void resetMenuItems() {
        fPivotRotationMenuItem.setSelected(fSceneModel.isPivotRotation());
        fLocalRotationMenuItem.setSelected(!fSceneModel.isPivotRotation());
        fHide.setSelected(false);
        fHighest.setSelected(fSceneModel.getGroupSelectionPolicy()
                .equals(SceneModel.GroupSelectionPolicy.HIGHEST_GROUP));
        fLowest.setSelected(fSceneModel.getGroupSelectionPolicy()
                .equals(SceneModel.GroupSelectionPolicy.LOWEST_OBJECT));
        fSnapToGrid.setSelected(fSceneModel.isSnapToGrid());
        fIgnoreSnap.setSelected(fSceneModel.isIgnoreObjSnap());
        fAutoSetSnap.setSelected(fSceneModel.isAutoSetSnap());
    }

    /**
     * Must be called before model or tag actions if their dialogs should have a parent, since null
     * is passed otherwise.
     */
    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    // Implements AbstractView
    @Override
    public void modelPropertyChange(final PropertyChangeEvent evt) {
        // Every update is posted to the Swing event thread, because events may arrive from other
        // threads and Swing components must be changed there. Posting also keeps the events in
        // order.
        SwingUtilities.invokeLater(() -> {
            if (evt.getPropertyName().equals("NewSceneLoaded")) {
                resetMenuItems();
                setMenusEnabled(true);
            } else if (evt.getPropertyName().equals("ClearScene")) {
                setMenusEnabled(false);
            } else if (evt.getPropertyName().equals("ObjectSelected")) {
                // For "ObjectSelected" the new value must be a non-null TransformObject, because
                // of the cast and the visibility read in setMenusEnabled.
                setMenusEnabled((TransformObject) evt.getNewValue());
            } else if (evt.getPropertyName().equals("SnapToGrid")) {
                // The value is unboxed, so a null new value would throw.
                fSnapToGrid.setSelected((Boolean) evt.getNewValue());
            } else if (evt.getPropertyName().equals("TagListChanged")) {
                fAddTag.setTagList((Tag[]) evt.getNewValue());
            } else if (evt.getPropertyName().equals("GroupSelectionPolicy")) {
                // Selecting one radio item lets its ButtonGroup clear the other. Values other than
                // the two policies change nothing.
                if (evt.getNewValue().equals(SceneModel.GroupSelectionPolicy.HIGHEST_GROUP)) {
                    fHighest.setSelected(true);
                } else if (evt.getNewValue().equals(SceneModel.GroupSelectionPolicy.LOWEST_OBJECT)) {
                    fLowest.setSelected(true);
                }
            } else if (evt.getPropertyName().equals("Copy")) {
                // A copy enables Paste directly without asking the model for a clipboard item.
                // setMenusEnabled(boolean) uses hasClipboardItem instead.
                fPaste.setEnabled(true);
            } else if (evt.getPropertyName().equals("PivotRotate")) {
                // The value is compared with boxed true and false, so a non-Boolean value selects
                // neither item.
                if (evt.getNewValue().equals(true)) {
                    fPivotRotationMenuItem.setSelected(true);
                } else if (evt.getNewValue().equals(false)) {
                    fLocalRotationMenuItem.setSelected(true);
                }
            } else if (evt.getPropertyName().equals("Undo")
                    || evt.getPropertyName().equals("Redo")) {
                // After undo or redo the selection may have changed, so its states are recomputed.
                // With no selected object only the check marks are refreshed and the enabled flags
                // stay as they were.
                if (fSceneModel.getSelection().getSelectedObject() != null) {
                    setMenusEnabled(fSceneModel.getSelection().getSelectedObject());
                } else {
                    resetMenuItems();
                }
            }
            // update undo/redo menu in any case
            fUndo.setText(fUndoName + " " + fSceneModel.getLatestUndoDescription());
            fUndo.setEnabled(fSceneModel.hasUndoChanges());
            fRedo.setText(fRedoName + " " + fSceneModel.getLatestRedoDescription());
            fRedo.setEnabled(fSceneModel.hasRedoChanges());
        });
    }
}
