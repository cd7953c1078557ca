package no.zenriro.hvrc.vred.ui.inspector;

import javax.swing.JComponent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;

/**
 * Generic inspector for PropertyOwners. Shows an editor for each
 * property of the owner that is marked to be shown in the editor.
 */
public class PropertyOwnerInspect implements Inspectable {
  
  private PropertyEditorListener editor;
  private VerticalListPanel verticalList = new VerticalListPanel();
  private Header header;
  private PropertyOwner owner = null;
  
  public PropertyOwnerInspect(PropertyEditorListener editor, PropertyOwner owner) {
    this.editor = editor;
    // The constructor needs a non-null owner for the header, even though setPropertyOwner accepts
    // null.
    this.header = new Header("", owner.getClass());
    setPropertyOwner(owner);
  }
  
  /**
   * Set the PropertyOwner that the editor shall display. A null value for
   * owner is legal and clears the edit pane.
   */
  public void setPropertyOwner(PropertyOwner owner) {
    this.owner = owner;
    // With a null owner the header text is emptied and the list is left empty.
    header.setHeaderText(owner == null ? "" : owner.getClass().getSimpleName());
    popuplateVerticalList(editor, owner);
  }
  
  public PropertyOwner getPropertyOwner() {
    return this.owner;
  }
  
  private void popuplateVerticalList(PropertyEditorListener editor, PropertyOwner owner) {
    // The list is rebuilt from scratch on each call, so old editors never pile up.
    verticalList.removeAll();
    if (owner != null) {
      for (Property<?> property : owner) {
        if (property.showInEditor) {
          PropertyEditor pe = property.createEditor(editor);
          if (pe != null) {
            verticalList.add(pe.getEditorUI());
          }
        }
      }
    }
    // Repaint the UI
    verticalList.validate();
    verticalList.invalidate();
    verticalList.revalidate();
  }

  @Override
  public JComponent getContent() {
    return verticalList;
  }

  @Override
  public Header getHeader() {
    return header;
  }

  /**
   * Nothing is registered here, so there is nothing to release.
   */
  @Override
  public void destroy() {
  }

}
