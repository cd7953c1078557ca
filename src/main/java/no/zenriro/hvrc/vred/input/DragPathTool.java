package no.zenriro.hvrc.vred.input;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.tools.grid.Grid;
import no.zenriro.hvrc.vred.tools.patheditor.DragPathEditor;
import no.zenriro.hvrc.vred.tools.patheditor.DragPathEditorUser;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.BranchGroup;

/**
 * Interactively create or modify a path in the scene by dragging corners.
 */
public class DragPathTool implements Tool, DragPathEditorUser {
  // --- Instance Fields ---

  /** The {@link Editor} this tool belongs to. */
  private final Editor editor;

  /** The {@link DragPathEditor} responsible for path editing logic. */
  public final DragPathEditor pathEditor;

  /** The currently edited {@link Path} instance. */
  private Path path;

  /** The {@link Grid} shown while editing. */
  private final Grid grid = new Grid();

  // --- Constructor ---

  /**
   * Constructs a DragPathTool for the given {@link Editor}.
   *
   * @param editor the editor instance
   */
  public DragPathTool(Editor editor) {
    this.editor = editor;

    TrainingViewer viewer = editor.getTrainingViewer();
    pathEditor = new DragPathEditor(this, viewer);

    // The grid starts hidden. setEnabled shows it only while the tool is enabled and the grid
    // spacing is above zero.
    grid.config.visible.set(false);
    // The grid geometry is added to the viewer once, here. After that, only its visibility flag
    // changes.
    addBranchGroup(grid.getObject());
  }

  // --- Path and Editor Logic ---

  /**
   * Sets the current path to be edited.
   *
   * @param path the path
   */
  public void set(Path path) {
    this.path = path;
  }

  /**
   * Enables or disables path editing mode.
   *
   * @param enabled true to enable
   */
  @Override
  public void setEnabled(boolean enabled) {
    // The widget is refreshed from the current path before the editor is switched on or off.
    pathEditor.updateWidget();
    pathEditor.setEnabled(enabled);

    // The path is null until set() is called. In that case the grid keeps its previous
    // configuration.
    if (path != null) {
      path.updateGrid(grid);
    }
    // A spacing of 0 keeps the grid hidden. Both line and distance paths set spacing to 0, so for
    // them the grid never appears.
    grid.config.visible.set(enabled && grid.config.spacing.get() > 0);
  }

  /** Handles view changes. */
  @Override
  public void viewChanged() {
    pathEditor.viewChanged();
  }

  /**
   * Handles input events and delegates to path editor.
   *
   * @param event the event
   * @return true if handled
   */
  @Override
  public boolean handleEvent(EventObject event) {
    if (event instanceof MouseEvent) {
      return pathEditor.handleMouseEvent((MouseEvent) event);
    }
    return false;
  }

  /** No-op update. */
  @Override
  public void update(float tpf, InputState inputState) {}

  /** No-op; selection changes not used. */
  @Override
  public void selectionChanged(Selection selection) {}

  /** Updates path editor widget and grid on selection content change. */
  @Override
  public void selectionContentChanged() {
    pathEditor.updateWidget();
    // Unlike setEnabled, there is no null check here, so a path must have been set before
    // selection content changes arrive.
    path.updateGrid(grid);
  }

  /** Delegates context menu creation to the path editor. */
  @Override
  public JMenu createContextMenu(int x, int y) {
    return pathEditor.createContextMenu(x, y);
  }

  // --- DragPathEditorUser interface ---

  /** Adds a BranchGroup to the scene. */
  @Override
  public void addBranchGroup(BranchGroup bg) {
    editor.getTrainingViewer().addGeometry(bg);
  }

  /** Starts a transform on the path. */
  @Override
  public void startTransform() { path.startTransform(); }

  /** Returns the current path. */
  @Override
  public DragPathEditor.Path getPath() {
    // With no path set, the editor gets an empty path instead of null.
    return path == null ? new DragPathEditor.Path() : path.getPath();
  }

  /**
   * Applies drag changes to the path, optionally committing as an edit.
   *
   * @param pathParam   the modified path
   * @param isFinished  true if drag is finished
   */
  @Override
  public void setDragChanges(DragPathEditor.Path pathParam, boolean isFinished) {
    // Each call builds the edit against the values captured in startTransform, so every
    // intermediate edit shares the same "before" state.
    Edit edit = path.createEdit(pathParam);
    // Intermediate drag states are applied directly with redo(). Only the finishing call goes
    // through editor.doEdit, so a whole drag becomes one edit there.
    if (isFinished) {
      editor.doEdit(edit);
    } else {
      edit.redo();
    }
  }

  /**
   * Picks an object except the selected one at the given coordinates.
   */
  @Override
  public Pick pickExceptSelected(int x, int y) { return path.pickExceptSelected(editor, x, y); }

  /**
   * Snaps a position using the current path.
   *
   * @param position the position
   * @return the snapped position
   */
  @Override
  public Vec3 snap(Vec3 position) { return path.snap(position); }

  /**
   * Creates a new corner at the given position.
   */
  @Override
  public DragPathEditor.Corner createCorner(Vec3 position) { return path.createCorner(position); }

  // --- Path Interface ---

  /**
   * Interface for objects representing a drag-editable path.
   */
  public interface Path {
    /** Starts a transform operation. */
    public void startTransform();

    /** Returns the current path. */
    public DragPathEditor.Path getPath();

    /**
     * Creates an edit for the given path.
     */
    public Edit createEdit(DragPathEditor.Path path);

    /**
     * Picks an object except the selected one.
     */
    public Pick pickExceptSelected(Editor editor, int x, int y);

    /**
     * Snaps a position.
     */
    public Vec3 snap(Vec3 position);

    /**
     * Creates a new corner at the given position.
     */
    public DragPathEditor.Corner createCorner(Vec3 position);

    /** Updates the grid for this path. */
    public void updateGrid(Grid grid);
  }
}
