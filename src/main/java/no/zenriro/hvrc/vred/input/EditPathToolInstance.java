package no.zenriro.hvrc.vred.input;

import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.selection.Selection;

/**
 * Instance of an edit path tool.
 */
public class EditPathToolInstance implements Tool {
  // --- Instance Fields ---

  /** The path associated with this tool instance. */
  private final DragPathTool.Path path;

  /** The underlying DragPathTool. */
  private final DragPathTool editPathTool;

  /** Flags for allowed operations. */
  private final boolean deleteEnabled;
  private final boolean closeEnabled;
  private boolean insertEnabled;
  private String description;

  // --- Constructor ---

  /**
   * Constructs an EditPathToolInstance.
   *
   * @param path the path
   * @param editPathTool the edit path tool
   * @param deleteEnabled delete operation enabled
   * @param closeEnabled close operation enabled
   * @param insertEnabled insert operation enabled
   * @param description description string
   */
  public EditPathToolInstance(DragPathTool.Path path, DragPathTool editPathTool, boolean deleteEnabled,
                              boolean closeEnabled, boolean insertEnabled, String description) {
    // The description is what toString returns, so it is the name shown for this instance.
    this.path = path;
    this.editPathTool = editPathTool;
    this.deleteEnabled = deleteEnabled;
    this.closeEnabled = closeEnabled;
    this.insertEnabled = insertEnabled;
    this.description = description;
  }

  // --- Tool Interface ---

  /**
   * Enables or disables the edit path tool, updating its state.
   *
   * @param enabled true to enable
   */
  @Override
  public void setEnabled(boolean enabled) {
    if (enabled) {
      // Several instances can share one DragPathTool. Each enable reinstalls this instance's path
      // and operation flags before switching the tool on, because the shared tool keeps whatever
      // the last instance set.
      editPathTool.set(path);
      editPathTool.pathEditor.deleteEnabled = deleteEnabled;
      editPathTool.pathEditor.closeEnabled = closeEnabled;
      editPathTool.pathEditor.insertEnabled = insertEnabled;
    }
    // On disable, the shared tool's path and flags are left as they are; only its enabled state
    // changes.
    editPathTool.setEnabled(enabled);
  }

  /** Handles view changes by delegating to the edit path tool. */
  @Override public void viewChanged() { editPathTool.viewChanged(); }

  /**
   * Handles input events and delegates to the edit path tool.
   *
   * @param event the event
   * @return true if handled
   */
  @Override public boolean handleEvent(EventObject event) { return editPathTool.handleEvent(event); }

  /** Updates the edit path tool. */
  @Override public void update(float tpf, InputState inputState) { editPathTool.update(tpf, inputState); }

  /** Updates the edit path tool on selection change. */
  @Override public void selectionChanged(Selection selection) { editPathTool.selectionChanged(selection); }

  /** Updates the edit path tool on selection content change. */
  @Override public void selectionContentChanged() { editPathTool.selectionContentChanged(); }

  /**
   * Creates a context menu for this tool instance.
   *
   * @param x the x coordinate
   * @param y the y coordinate
   * @return the context menu
   */
  @Override public JMenu createContextMenu(int x, int y) { return editPathTool.createContextMenu(x, y); }

  /**
   * Returns the description of this tool instance.
   *
   * @return the description
   */
  @Override public String toString() { return description; }
}
