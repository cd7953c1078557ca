/*
 * Edit transformer that wraps an edit deleting objects or components together with edits that null
 * every world property pointing at something being deleted. The delete set holds the objects and
 * components named by the edit, plus all components of the deleted objects. Each added edit
 * records the property's value when it runs and restores it on undo. When nothing is deleted, the
 * original edit is returned unchanged, and afterEdit adds nothing.
 */
package no.zenriro.hvrc.vred.editor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.EditUtils;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class ClearPropertiesPointingToDeletedObjects implements EditTransformer
{

  private Editor editor;

  public ClearPropertiesPointingToDeletedObjects(Editor editor)
  {
    this.editor = editor;
  }

  @Override
  public Edit beforeEdit(final Edit edit)
  {
    List objects = EditUtils.getObjectsToDelete(edit);
    List components = EditUtils.getComponentsToDelete(edit);

    // A set merges objects and components listed more than once and gives quick membership tests
    // for every property checked below.
    final Set toDelete = new HashSet();
    toDelete.addAll(objects);
    toDelete.addAll(components);

    // All components belonging to a deleted object are deleted as well
    for (Iterator iterator = objects.iterator(); iterator.hasNext();)
    {
      SimulationObject object = (SimulationObject) iterator.next();
      List objectComponents = object.getComponents(SimulationComponent.class);
      for (Iterator iterator2 = objectComponents.iterator(); iterator2.hasNext();)
      {
        SimulationComponent sim = (SimulationComponent) iterator2.next();
        toDelete.add(sim);
      }
    }

    if (toDelete.isEmpty())
    {
      return edit;
    }

    Edits undos = new Edits();
    undos.setPresentationName(edit.getPresentationName());
    undos.addEdit(edit);

    // Only properties whose value is already in the delete set at this point get a clearing edit.
    List<Property<SimulationBase>> pointers = editor.getWorld().getProperties(SimulationBase.class);
    for (final Property<SimulationBase> p : pointers)
    {
      if (toDelete.contains(p.get()))
      {
        undos.addEdit(new Edit()
        {
          SimulationBase undoValue;

          @Override
          public void undo() throws CannotUndoException
          {
            super.undo();
            p.set(undoValue);
          }

          @Override
          public void redo() throws CannotRedoException
          {
            super.redo();
            // The value is captured at redo time, so undo restores what the property held just
            // before clearing; the check repeats because the value may have changed since
            // beforeEdit.
            undoValue = p.get();
            if (toDelete.contains(p.get()))
            {
              p.set(null);
            }

          }
        });
      }
    }

    return undos;
  }

  @Override
  public Collection<Edit> afterEdit(Edit edit)
  {
    // Returns null rather than an empty collection, since no edits follow.
    return null;
  }

}
