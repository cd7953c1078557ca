package no.zenriro.hvrc.vred.editor;

import java.util.Collection;

import no.zenriro.hvrc.vred.edit.Edit;

/**
 * Transforms an edit before or after it has been executed. Typically an edit
 * transformer will add one or more edits before or after the given edit.
 *
 */
public interface EditTransformer
{

  /**
   * Called before the given edit is executed.
   * 
   * @return The given edit, or an edit containing the given edit together
   *         with additional edits.
   */
  public Edit beforeEdit(Edit edit);

  /**
   * Called after the given edit has been executed.
   * 
   * @return Additional edits to be added to the undo/redo queue.
   */
  public Collection<Edit> afterEdit(Edit edit);

}
