package no.zenriro.hvrc.create.layouttool.layout.input;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.ModelNodeComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.picking.LTSelectionList;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.room.SurfaceComponent;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.util.parametric.room.POSurface;

import org.jogamp.java3d.PickInfo;

public class SelectionFilter {

  private static final Logger log = Logger.getLogger(SelectionFilter.class.getName());

  /**
   * Filters the selected object according to scene model settings (group selection policy) and scene object type
   *
   * Should try to move logic to model as much as possible
   *
   * @param selection The selection queried from scene
   * @param model The scene model
   * @param controller The controller
   * @return The same object if no filter was applied, otherwise the new object
   */
  public static Selection filter(
      final Selection selection,
      final SceneModel model,
      final SceneController controller) {

    TransformObject o = selection.selectedObject;
    if (o != null) {
      log.log(Level.FINE, "Filter Selection ({0})", o);
      // Walls are handled before the group selection policy, so the policy never changes which
      // wall object is picked. A wall that is not yet selected is redirected to its parent; a wall
      // that is already selected stays picked, so a second click reaches the wall itself.
      if (o.hasComponent(WallComponent.class)) {
        // TODO: Do we want group selection policy to apply to walls?
        if (!model.getSelection().contains(o)) {
          final TransformObject parent = o.getParentTransformObject();
          log.log(Level.FINE, "{0} (Wall) filtered to {1} (WallGroup)", new Object[]{o, parent});
          selection.selectedObject = parent;
        }
      } else if ((o.hasComponent(SurfaceComponent.class))
          && POSurface.SurfaceType.FLOOR.equals(o.getComponent(SurfaceComponent.class).getType())) {
        // Floors are forced to be not selectable here
        log.log(Level.FINE, "{0} (Surface, Floor) filtered to null (not selectable)", o);
        selection.selectedObject = null;
      } else if (model.getGroupSelectionPolicy().equals(SceneModel.GroupSelectionPolicy.HIGHEST_GROUP)) {
          // An object that is already selected is left as it is, so clicking it again does not
          // climb back up to its group.
          if (!model.getSelection().contains(o)) {
            // The last element is used as the highest group. Otherwise the first group in list
            // order that is already selected wins.
            final List<TransformObject> parents = AddToSceneFactory.getAllTypesUpwards(o, TransformObject.ObjectType.GROUP);
            if (!parents.isEmpty()) {
                // prioritize group if already selected.. else use highest parent
                selection.selectedObject = parents.stream()
                    .filter(p -> model.getSelection().contains(p))
                    .findFirst()
                    .orElseGet(() -> parents.get(parents.size()-1));
                log.log(Level.FINE, "{0} filtered to {1} (First parent Group object)", new Object[]{o, selection.selectedObject});
            } else if (o.hasComponent(ModelNodeComponent.class)) {
              // is a model, FIND root model
              for (final var transfObj : AddToSceneFactory.getTransformObjectsInHierarchy(o, ModelNodeComponent.class)) {
                // Only a model root that is already selected replaces the pick; otherwise the pick
                // is kept.
                if (transfObj.getComponent(ModelNodeComponent.class).isModelRoot.get() && model.getSelection().contains(transfObj)) {
                  selection.selectedObject = transfObj;
                  break;
                }
              }
            } else {
              // Use the highest already selected parent, if any
              filterSelectionToParent(selection, model, controller);
            }
          }
      } else if (model.getGroupSelectionPolicy().equals(SceneModel.GroupSelectionPolicy.LOWEST_OBJECT)) {
        // Use the highest already selected parent, if any
        filterSelectionToParent(selection, model, controller);
      }

      // This runs after every branch above, including walls and floors, whenever the policy is
      // HIGHEST_GROUP. Every selected object below the final pick is deselected.
      if (model.getGroupSelectionPolicy().equals(SceneModel.GroupSelectionPolicy.HIGHEST_GROUP)) {
        log.log(Level.FINE, "Forced deselection of any objects in scene model selection list that are children to the currently highest selected Group object");
        model.getSelection().getSelection().stream()
          .filter(sel -> sel.isDescendant(selection.selectedObject))
          .forEach(controller::setDeselectObject);
      }
    } // object != null

    return selection;
  }


  /**
   * This writes the filtered object back into the selection in place.
   */
  public static void filterSelectionToParent(Selection selection,
      SceneModel model, SceneController controller) {
    selection.selectedObject = filterSelectionToParent(selection.selectedObject, model, controller);
  }

  @SuppressFBWarnings(value = "UC_USELESS_OBJECT", justification = "Need to copy objects to deselect into its own array because callbacks from deselection will cause the selection in scene model to be modified resulting in a concurrency exception")
  public static TransformObject filterSelectionToParent(
      TransformObject o, SceneModel model,
      SceneController controller) {

    // Find highest selected parent
    // Lowest object in hierarchy may in practise make it impossible to select anything else..
    if (model.isMultiSelect() && o != null) {
      final LTSelectionList selectionList = model.getSelection();
      final List<TransformObject> deselectList = new ArrayList<>();

      // `o` can be replaced partway through the loop, so later entries are tested against the
      // newly chosen ancestor.
      for (final TransformObject selected : selectionList) {
        // A selected room never absorbs the pick and is never deselected here.
        if (selected.getType() == TransformObject.ObjectType.ROOM) {
          // Always ignore rooms (may want to send all sub components to parent)
        } else if (o.isDescendant(selected)) {
          // selected is parent of o, we need to ignore o for selection
          log.log(Level.FINE, "{0} should be ignored because it is descendant of {1} which is already selected", new Object[]{o, selected});
          o = selected;
        } else if (selected.isDescendant(o)) {
          // o is parent of selected
          log.log(Level.FINE, "{0} (already selected) should be ignored because it is a descendant of {1} which is already selected", new Object[]{selected, o});
          // Once top parent is found, ensure all children in selection are removed
          deselectList.add(selected);
        }
      }

      // Deselect after iterating, since deselection callbacks modify the selection list
      deselectList.forEach(controller::setDeselectObject);
    }

    return o;
  }

  /**
   * Walks through the remaining pick infos until the accept filter accepts a selection
   *
   * @param selection The original selection
   * @param acceptFilter Decides whether a candidate selection is accepted
   * @return The same object if no filter was applied, otherwise the new object
   */
  public static Selection filter(
          Selection selection,
          Function<Selection, Boolean> acceptFilter) {
    // This works on a copy, so the original selection is returned unchanged if no candidate is
    // accepted.
    Selection s = new Selection(selection);
    PickInfo[] stored = s.pickInfos;
    // Each pass drops the head of the stored list and picks the next candidate from the pick
    // infos. Example with three pick infos: pass one tries index 1 and keeps indices 1 and 2; pass
    // two tries the old index 2. The loop stops when one info is left.
    while (stored.length > 1) {
      // remove already found recipient from list
      PickInfo[] stored_ = new PickInfo[stored.length - 1];
      System.arraycopy(stored, 1, stored_, 0, stored.length - 1);
      stored = stored_;
      // find new recipient
      s = ObjectPicker.toSelection(s.pickInfos[1], selection.mouseEvent);
      // store remaining info
      s.pickInfos = stored;

      // If accept, send to creator
      if (acceptFilter.apply(s)) {
          return s;
      }
    }

    // default.. no filter was applied
    return selection;
  }

}
