/*
 * Handles scene-editing requests that arrive as model property-change events, and records the
 * resulting edits as undoable changes. modelPropertyChange is the single entry point: it
 * dispatches on the event's property name to grouping, linking, deletion, removal, copy and paste,
 * hiding, locking and renaming. Most edits end in a setChangedObject or setChangedObjects call on
 * the controller, while ChangedObject and ChangedObjects events are turned into undo entries by
 * setValue and setValues. Undo and redo are bracketed by PRE_Undo and POST_Undo or POST_Redo
 * events. Between them, the per-group wall counts and the deleteWasUndone flag carry state that
 * tells objectsWasChanged whether to reapply each wall's last XML change.
 */
package no.zenriro.hvrc.create.layouttool.layout;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.HideFromUndoSystemComponent;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.copypaste.CopyPasteManager;
import no.zenriro.hvrc.create.layouttool.layout.delete.DeleteFactory;
import no.zenriro.hvrc.create.layouttool.layout.picking.grouping.HandleGrouping;
import no.zenriro.hvrc.create.layouttool.layout.picking.linking.LinkHandler;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapBoxVisibilityHandler;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.room.RoomBuilder;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupUtil;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.EmptyRoomShape;
import no.zenriro.hvrc.create.layouttool.ui.rename.RenameHandler;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.create.layouttool.undo.xml.UndoHandler;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.utils.j3d.PolygonModeUpdater;

import org.jogamp.java3d.PolygonAttributes;

/*
 * Wrapper class to handle updates in the scene graph such as group/ungroup and link/unlink
 */
public final class LTSceneHandler implements SceneHandler, AbstractView {

  private static final Logger log = Logger.getLogger(LTSceneHandler.class.getName());
  private final SceneController sceneController;
  private final UndoHandler undoHandler;
  private final LinkHandler linkHandler;
  private final CopyPasteManager copyPasteManager;
  /**
   * Kept apart from copyPasteManager so that duplicate, which copies, pastes and resets in one
   * step, leaves the clipboard used by copy and paste untouched.
   */
  private final CopyPasteManager duplicateManager;
  private final SceneModel sceneModel;
  /**
   * Null until setOwner is called; only passed on to RenameHandler.rename.
   */
  private JFrame owner;
  private boolean deleteWasUndone = false; // Set when an undo may have brought back deleted walls
  private boolean doNumberOfWallsCheck = false; // Compare any existing wall objects in order to detect a deleted wall object
  /**
   * Wall count per wall group, taken by preUndoBugFix before an undo and compared by
   * postUndoBugFix after it; cleared only when a non-empty undo list arrives.
   */
  private Map<WallGroupComponent, Integer> numberOfWalls = new HashMap<>();
  
  public LTSceneHandler(SceneController controller, SceneModel model) {
    this.sceneController = controller;
    sceneModel = model;
    undoHandler = model.getUndoHandler();
    linkHandler = new LinkHandler(model.getEditingPolicy(), controller);
    copyPasteManager = new CopyPasteManager(controller);
    duplicateManager = new CopyPasteManager(controller);
  }

  public void setOwner(JFrame owner) {
    this.owner = owner;
  }

  @Override
  public void createGroup() {
    // Grouping needs a primary selected object with a parent transform object; the whole selection
    // is then grouped under that parent, otherwise nothing happens.
    if (sceneModel.getSelection().getSelectedObject() != null) {
      TransformObject parentTO = sceneModel.getSelection().getSelectedObject().getParentTransformObject();
      if (parentTO != null) {
        HandleGrouping.createGroup(sceneController, sceneModel.getSelection().getSelection(), parentTO);
      }
    }
  }

  @Override
  public void unGroup() {
    HandleGrouping.unGroup(sceneController, sceneModel.getSelection().getSelection(), sceneModel.isMultiSelect());
  }

  @Override
  public boolean link(TransformObject parentTo) {
    return linkHandler.linkTo(parentTo);
  }

  @Override
  public void unLink() {
    linkHandler.unlink(sceneModel.getSelection().getSelection());
  }

  @Override
  public void deleteObjects(List<TransformObject> transformObjectList) {
    Change undoRedo = DeleteFactory.deleteObjects(transformObjectList, sceneController);
    // The selection is cleared before the deletion change is handed to the controller as one
    // "Delete" step.
    clearSelection();
    sceneController.setChangedObjects(undoRedo, LayoutToolI18N.getString("Delete"));
  }

  @Override
  public void deleteObject(TransformObject transformObject) {
    Change undoRedo = DeleteFactory.delete(transformObject, sceneController);
    clearSelection();
    sceneController.setChangedObjects(undoRedo, LayoutToolI18N.getString("Delete"));
  }

  private void clearSelection() {
    sceneController.setClearSelection();
  }

  @Override
  public void duplicate() {
    // Only selected objects that the editing policy allows to be copied are duplicated; when none
    // pass, nothing happens.
    List<TransformObject> objs = sceneModel.getSelection().getSelection().parallelStream()
            .filter(sceneModel.getEditingPolicy()::isCopyAllowed)
            .collect(Collectors.toList());
    if (!objs.isEmpty()) {
      // Copy, paste and reset run back to back, so duplicateManager holds nothing between calls.
      duplicateManager.copy(objs);
      duplicateManager.paste();
      duplicateManager.reset();
    }
  }

  @Override
  public void rename() {
    RenameHandler.rename(sceneModel.getSelection().getSelectedObject(), sceneController, owner);
  }

  /**
   * Set a change to the scene. This will track the change and add it to the undo handler unless the object is excluded.
   *
   * @param transformObject changed object
   * @param key of this change (should be from LayoutToolI18N)
   */
  @Override
  public void setValue(final TransformObject transformObject, final String key) {
    // A null object is ignored without logging; an object carrying HideFromUndoSystemComponent is
    // logged and skipped, so its edits never become undo steps.
    if (transformObject != null) {
      log.log(Level.FINE, "{0}, {1}", new Object[]{key, transformObject});
      if (!transformObject.hasComponent(HideFromUndoSystemComponent.class)) {
        undoHandler.addChange(transformObject, key);
      }
      else {
        log.log(Level.FINE, "Do not set value because object has {0}", HideFromUndoSystemComponent.class.getSimpleName());
      }
    }
  }
  
  /**
   * Set all xml changes for the selected objects.
   * 
   * @param changes list of xml changes
   * @param key of these changes (from LayoutToolI18N)
   */
  public void setValues(final Change changes, final String key) {
    // An empty Change is not recorded, so an edit with no XML differences leaves no undo step.
    if (!changes.isEmpty()) {
      undoHandler.addChange(changes, key);
    }
  }

  @Override
  public void remove(List<TransformObject> transformObjectList) {
    // Room?
    if (!resetRoom(transformObjectList)) {
      clearSelection();
      List<TransformObject> allObjects = new ArrayList<>();
      List<Change> listOfChanges = new ArrayList<>();
      for (TransformObject transformObject : transformObjectList) {
        // Wall groups are removed through WallGroupUtil, which returns its own Change; an empty
        // one is dropped.
        if (transformObject.hasComponent(WallGroupComponent.class)) {
          Change wallGroupChange = WallGroupUtil.removeWallGroupObject(transformObject, sceneController);
          if (!wallGroupChange.isEmpty()) {
            listOfChanges.add(wallGroupChange);
          }
        }
        else { //normal object
          // Any other object has its children moved up to its parent before it is deleted, and
          // both the moved children and the object itself are gathered for one change.
          allObjects.addAll(removeObject(transformObject));
        }
      }
      // Normal objects
      Change undoRedo = Change.get(allObjects, false, true);
      List undoList = new ArrayList<>(), redoList = new ArrayList<>();
      undoList.addAll(undoRedo.undo);
      redoList.addAll(undoRedo.redo);
      // Wall group objects
      for (Change wallGroupChange : listOfChanges) {
        undoList.addAll(wallGroupChange.undo);
        redoList.addAll(wallGroupChange.redo);
      }
      sceneController.setChangedObjects(new Change(undoList, redoList), LayoutToolI18N.getString("Remove"));
    }
  }

  private boolean resetRoom(List<TransformObject> transformObjectList) {
    boolean isRoom = false;
    // Resetting Room?
    TransformObject room = null;
    for (TransformObject transformObject : transformObjectList) {
      if (transformObject.getType() == TransformObject.ObjectType.ROOM) {
        room = transformObject;
        break;
      }
    }
    if (room != null) {
      log.log(Level.FINE, "{0}", room);
      // Model and parametric components are stripped and a ground with an empty room shape is
      // added, so the room object stays in the scene as plain ground.
      room.removeAllComponents(ModelComponent.class);
      room.removeAllComponents(ParametricObjectComponent.class);
      RoomBuilder.addGround(room, new EmptyRoomShape());
      // The ground gets a fresh unique name built from the "Ground" text, unless its name already
      // equals that text exactly.
      if (!room.getName().equals(LayoutToolI18N.getString("Ground"))) {
        room.setName(UniqueIdFactory.generateUniqueName(LayoutToolI18N.getString("Ground")));
      }
      sceneController.setChangedObject(room, LayoutToolI18N.getString("Remove"));
      isRoom = true;
    }
    return isRoom;
  }

  private List<TransformObject> removeObject(TransformObject transformObject) {
    log.log(Level.FINE, "{0}", transformObject);
    List<TransformObject> allObjects = new ArrayList<>();
    TransformObject parent = transformObject.getParentTransformObject();
    // Move children
    for (TransformObject child : transformObject.getChildrenList()) {
      // Children are re-attached to the grandparent before the object is deleted so they survive
      // it, and they are listed so their new parent is part of the recorded change.
      parent.addChildObj(child);
      allObjects.add(child);
    }
    // Delete object
    DeleteFactory.deleteObject(transformObject);
    allObjects.add(transformObject);
    return allObjects;
  }

  @Override
  public void copy() {
    // Copy only the objects the editing policy allows
    List<TransformObject> objs = sceneModel.getSelection().getSelection().parallelStream()
            .filter(sceneModel.getEditingPolicy()::isCopyAllowed)
            .collect(Collectors.toList());
    if (!objs.isEmpty()) {
      copyPasteManager.copy(objs);
    }
  }

  @Override
  public void paste() {
    copyPasteManager.paste();
  }

  @Override
  public void hideObjects(List<TransformObject> transformObjectList, boolean hide) {
    log.log(Level.FINE, "Set {0} objects as {1}", new Object[]{transformObjectList.size(), hide ? "hidden" : "shown"});
    // Each object is hidden or shown first, then the whole list is reported as a single "Hide"
    // change.
    transformObjectList.forEach(to -> hide(to, hide));
    sceneController.setChangedObjects(transformObjectList, LayoutToolI18N.getString("Hide"));
  }

  void hide(TransformObject transformObject, boolean hide) {
    transformObject.hide(hide);
  }

  /**
   * Objects were added or changed.
   * @param objectList the affected objects
   */
  void objectsWasChanged(List<TransformObject> objectList) {
    // Skip objects that are not added yet
    AddToSceneFactory.filterToTopParents(objectList).stream().
            filter(AddToSceneFactory::isLive).
            forEach(to -> {
              SnapBoxVisibilityHandler.setSnapBoxesVisible(to, sceneModel.isShowSnapBox()); // Handle visibility
              setWireframe(to, sceneModel.isWireframe(), sceneModel.getPolygonAttributesStore()); // Wireframe?
              if (!sceneModel.getSelection().contains(to)) { // Clear selection
                SceneModel.removeSelection(to);
              }
            });
    // After an undo that brought back deleted walls, each wall's last XML change is reapplied in
    // the group's sorted order, then the group is updated. This covers every wall group in the
    // list, not only the live top-level ones.
    if (deleteWasUndone) {
      // Reapply the last change of each wall after walls were brought back by undo
      for (TransformObject to : objectList) {
        if (to.hasComponent(WallGroupComponent.class)) {
          WallGroupComponent wallGroupComponent = to.getComponent(WallGroupComponent.class);
          for (WallComponent wallComponent : wallGroupComponent.getSortedList()) {
            UndoHandler.applyChanges(wallComponent.getTransformObject().getLastXMLChange());
          }
          wallGroupComponent.updateWallGroup();
        }
      }
    }
  }

  void setPositionLock(List<TransformObject> tol, boolean lock) {
    // Unlike the single-object overload, this applies the lock to every object without checking
    // its current state and reports one change for the whole list.
    tol.stream().forEach((tObj) -> {
      tObj.setPositionLock(lock);
    });
    sceneController.setChangedObjects(tol, LayoutToolI18N.getString("Lock_Position"));
  }
  
  void setPositionLock(TransformObject to, boolean lock) {
    if (to != null) {
      // A null object or an unchanged lock state produces no change and no undo step.
      if (lock != to.isPositionLocked()) {
        to.setPositionLock(lock);
        sceneController.setChangedObject(to, LayoutToolI18N.getString("Lock_Position"));
      }
    }
  }
  
  void setRotationLock(List<TransformObject> tol, boolean lock) {
    tol.stream().forEach((tObj) -> {
      tObj.setRotationLock(lock);
    });
    sceneController.setChangedObjects(tol, LayoutToolI18N.getString("Lock_Rotation"));
  }
  
  void setRotationLock(TransformObject to, boolean lock) {
    if (to != null) {
      // A null object or an unchanged lock state produces no change and no undo step.
      if (lock != to.isRotationLocked()) {
        to.setRotationLock(lock);
        sceneController.setChangedObject(to, LayoutToolI18N.getString("Lock_Rotation"));
      }
    }
  }

  @Override
  public void modelPropertyChange(final PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("ClearScene")) {
      // Clearing the scene always cancels link mode, but empties the clipboard only when the
      // event's new value is true.
      linkHandler.resetLink();
      if ((Boolean) evt.getNewValue()) {
        copyPasteManager.reset();
      }
      deleteWasUndone = false;
    }
    else if (evt.getPropertyName().equals("ObjectSelected")) {
      // While link mode is active, a selection attempts a link to the selected object; only on
      // success is that object selected through the controller.
      if (linkHandler.isLinking()) {
        if (link((TransformObject) evt.getNewValue())) {
          sceneController.setObjectSelected((TransformObject) evt.getNewValue());
        }
      }
    }
    else if (evt.getPropertyName().equals("ChangedObject")) {
      // ChangedObject carries the object in the new value and the undo key in the old value.
      setValue((TransformObject) evt.getNewValue(), (String) evt.getOldValue());
    }
    else if (evt.getPropertyName().equals("AddObject")) {
      setValue((TransformObject) evt.getNewValue(), LayoutToolI18N.getString("Add_Object"));
      objectsWasChanged(Collections.singletonList((TransformObject) evt.getNewValue()));
    }
    else if (evt.getPropertyName().equals("ObjectsWasAdded")) {
      objectsWasChanged((List<TransformObject>) evt.getNewValue());
    }
    else if (evt.getPropertyName().equals("Group")) {
      createGroup();
    }
    else if (evt.getPropertyName().equals("UnGroup")) {
      unGroup();
    }
    else if (evt.getPropertyName().equals("LinkMode")) {
      linkHandler.startLink(sceneModel.getSelection().getSelection());
    }
    else if (evt.getPropertyName().equals("Unlink")) {
      unLink();
    }
    else if (evt.getPropertyName().equals("Delete")) {
      deleteObjects((List<TransformObject>) evt.getNewValue());
    }
    else if (evt.getPropertyName().equals("DeleteObject")) {
      deleteObject((TransformObject) evt.getNewValue());
    }
    else if (evt.getPropertyName().equals("Duplicate")) {
      duplicate();
    }
    else if (evt.getPropertyName().equals("Remove")) {
      remove((List<TransformObject>) evt.getNewValue());
    }
    else if (evt.getPropertyName().equals("Copy")) {
      copy();
    }
    else if (evt.getPropertyName().equals("Paste")) {
      paste();
    }
    else if (evt.getPropertyName().equals("Hide")) {
      hideObjects(sceneModel.getSelection().getSelection(), (Boolean) evt.getNewValue());
    }
    else if (evt.getPropertyName().equals("HideObject")) {
      // HideObject carries its hide flag in the old value, unlike Hide, which takes it from the
      // new value and applies to the whole selection.
      hideObjects(Collections.singletonList((TransformObject) evt.getNewValue()), (Boolean) evt.getOldValue());
    }
    else if (evt.getPropertyName().equals("ChangedObjects")) {
      if (evt.getNewValue() instanceof Change) {
        setValues((Change) evt.getNewValue(), (String) evt.getOldValue());
      }
    }
    else if (evt.getPropertyName().equals("Rename")) {
      rename();
    }
    else if (evt.getPropertyName().equals("PositionLocked")) {
      if (evt.getNewValue() instanceof TransformObject) {
        // The new value is either a single object or a list, and the lock flag travels in the old
        // value; any other type is ignored.
        setPositionLock((TransformObject) evt.getNewValue(), (Boolean) evt.getOldValue());
      } else if (evt.getNewValue() instanceof List) {
        setPositionLock((List<TransformObject>) evt.getNewValue(), (Boolean) evt.getOldValue());        
      }
    }
    else if (evt.getPropertyName().equals("RotationLocked")) {
      if (evt.getNewValue() instanceof TransformObject) {
        setRotationLock((TransformObject) evt.getNewValue(), (Boolean) evt.getOldValue());
      } else if (evt.getNewValue() instanceof List) {
        setRotationLock((List<TransformObject>) evt.getNewValue(), (Boolean) evt.getOldValue());        
      }
    }
    else if (evt.getPropertyName().equals("PRE_Undo")) {
      // The list passed before an undo decides how deleteWasUndone is set.
      preUndoBugFix((List<TransformObject>) evt.getNewValue());
    }
    // Bug fix for invalid undo
    else if (evt.getPropertyName().equals("POST_Undo") || evt.getPropertyName().equals("POST_Redo")) {
      // postUndoBugFix must run before objectsWasChanged so a wall count difference can set
      // deleteWasUndone in time. Both flags are then cleared so they do not leak into the next
      // change.
      postUndoBugFix();
      objectsWasChanged((List<TransformObject>) evt.getNewValue());
      deleteWasUndone = false;
      doNumberOfWallsCheck = false;
    }
    else if (evt.getPropertyName().equals("Wireframe")) {
      // Wireframe mode is applied from the room object's root only.
      setWireframe(AddToSceneFactory.getRoomTO(), (Boolean) evt.getNewValue(), sceneModel.getPolygonAttributesStore());
    }
  }

  private void preUndoBugFix(List<TransformObject> undoList) {
    // An empty undo list sets deleteWasUndone at once and skips the wall count. Otherwise each
    // wall group in the list has its wall count stored, for example {group: 4}, and the count
    // check is armed only when at least one group was found.
    deleteWasUndone = undoList.isEmpty();
    // We must check number of walls only in undo operation
    if (!deleteWasUndone) {
      numberOfWalls.clear();
      for (TransformObject to : undoList) {
        if (to.hasComponent(WallGroupComponent.class)) {
          WallGroupComponent comp = to.getComponent(WallGroupComponent.class);
          numberOfWalls.put(comp, comp.getNumberOfWalls());
        }
      }
      if (!numberOfWalls.isEmpty()) {
        this.doNumberOfWallsCheck = true;
      }
    }
  }
  
  private void postUndoBugFix() {
    if (doNumberOfWallsCheck) {
      // Compare all saved objects after undo to detect if the number of walls changed.
      for (Map.Entry<WallGroupComponent, Integer> entry : numberOfWalls.entrySet()) {
        WallGroupComponent comp = entry.getKey();
        // Groups whose transform object is gone after the undo are skipped.
        if (comp.getTransformObject() == null) {
          continue;
        }
        Integer number = entry.getValue();
        // A count that differs from the stored one marks the undo as having restored walls. For
        // example, stored 4 and 5 after the undo sets deleteWasUndone; the flag is never set back
        // to false here.
        if (comp.getNumberOfWalls() != number) {
          // a wall object was undeleted
          deleteWasUndone = true;
        }
      }
    }
  }
  
  /**
   * Switch wireframe mode on or off for an object
   */
  public static void setWireframe(final TransformObject to, boolean wireframe, final Map<PolygonAttributes, Integer> polygonAttributesStore) {
    // Static helper: true selects POLYGON_LINE and false selects POLYGON_FILL. The mode is pushed
    // through PolygonModeUpdater starting at the object's root, using the shared polygon
    // attributes store.
    log.log(Level.FINE, "Wireframe = {0} for {1} (store size = {2})", new Object[]{wireframe, to, polygonAttributesStore.size()});
    PolygonModeUpdater.changePolygonMode(wireframe ? PolygonAttributes.POLYGON_LINE : PolygonAttributes.POLYGON_FILL,
            to.getRoot(), null, true, polygonAttributesStore);
  }
}
