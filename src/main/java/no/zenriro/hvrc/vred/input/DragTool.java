package no.zenriro.hvrc.vred.input;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.ToolUser;
import no.zenriro.hvrc.vred.selection.Selection;

/**
 * Tool for dragging objects in the scene.
 */
public class DragTool implements Tool {
  // --- Instance Fields ---

  /** The internal drag tool implementation. */
  private final no.zenriro.hvrc.vred.tools.drag.DragTool dragTool;

  // --- Constructor ---

  /**
   * Constructs a DragTool for the given tool user.
   *
   * @param toolUser the ToolUser instance
   */
  public DragTool(ToolUser toolUser) {
    // The fully qualified name is needed because this wrapper class is also called DragTool.
    dragTool = new no.zenriro.hvrc.vred.tools.drag.DragTool(toolUser);
    // The widget flag is set once here. setEnabled later toggles only the enabled flag.
    dragTool.widgetEnabled.set(true);
    dragTool.enabled.set(true);
    // Dragging is restricted to objects from construction on. Nothing in this class changes it
    // afterwards.
    dragTool.dragOnObjectsOnly.set(true);
  }

  /**
   * Enables or disables the drag tool.
   *
   * @param enabled true to enable
   */
  @Override
  public void setEnabled(boolean enabled) {
    dragTool.enabled.set(enabled);
    if (enabled) {
      // The tool is refreshed on enable so that it reflects the current selection.
      dragTool.update();
    }
  }

  /** Handles view changes by delegating to the drag tool. */
  @Override
  public void viewChanged() {
    dragTool.viewChanged();
  }

  /**
   * Handles input events and delegates to the drag tool.
   *
   * @param event the event
   * @return true if handled
   */
  @Override
  public boolean handleEvent(EventObject event) {
    if (event instanceof MouseEvent) {
      return dragTool.handleMouseEvent((MouseEvent) event);
    }
    return false;
  }

  /** No-op update. */
  @Override
  public void update(float tpf, InputState inputState) {}

  /** Updates the drag tool on selection change. */
  @Override
  public void selectionChanged(Selection selection) {
    // The tool is also refreshed while disabled, because selection callbacks are not gated on the
    // enabled state.
    dragTool.update();
  }

  /** Updates the drag tool on selection content change. */
  @Override
  public void selectionContentChanged() {
    dragTool.update();
  }

  /**
   * No context menu for drag tool.
   *
   * @param x the x coordinate
   * @param y the y coordinate
   * @return null
   */
  @Override
  public JMenu createContextMenu(int x, int y) {
    // Returning null means this tool offers no context menu.
    return null;
  }

  /**
   * Returns the tool name.
   *
   * @return the localized tool name
   */
  @Override
  public String toString() {
    return VREditorI18N.get("DRAG");
  }
}
