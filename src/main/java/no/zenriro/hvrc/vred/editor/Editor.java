/*
 * Declares the editor services that other editor parts use: the current selection, applying edits
 * with undo and redo, and showing a property in the custom editor.
 */
package no.zenriro.hvrc.vred.editor;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.application.Application;

public interface Editor extends Application, PropertyEditorListener
{

  Selection getSelection();

  void doEdit(Edit edit);

  void undo();

  void redo();

  /**
   * Shows the given property in the custom property editor.
   */
  void showInCustomEditor(Property property);

}
