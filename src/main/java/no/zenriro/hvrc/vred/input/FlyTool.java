package no.zenriro.hvrc.vred.input;

import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.function.BooleanSupplier;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.tools.navigation.ExamineAndFlyTool;

/**
 * Tool for flying in the scene.
 */
public class FlyTool implements Tool {
  // --- Instance Fields ---

  /** The navigation tool for examine and fly. */
  private final ExamineAndFlyTool navigationTool;

  /** The input state for navigation. */
  private final InputState inputState;

  /** Supplier for checking if the view is detached. */
  private final BooleanSupplier isViewDetached;

  // --- Constructor ---

  /**
   * Constructs a FlyTool.
   *
   * @param navigationTool the navigation tool
   * @param inputState the input state
   * @param isViewDetached the detached view supplier
   */
  public FlyTool(ExamineAndFlyTool navigationTool, InputState inputState, BooleanSupplier isViewDetached) {
    this.navigationTool = navigationTool;
    this.inputState = inputState;
    this.isViewDetached = isViewDetached;
  }

  // --- Tool Interface ---

  /**
   * Enables or disables the fly tool, updating its mode and widget state.
   *
   * @param enabled true to enable
   */
  @Override
  public void setEnabled(boolean enabled) {
    if (enabled) {
      // FLY is written only when enabling. Disabling leaves the mode for whichever tool is enabled
      // next.
      navigationTool.mode.set(ExamineAndFlyTool.Mode.FLY);
    }
    // The widget is always shown while this tool is enabled, with no separate visibility option.
    navigationTool.widgetVisible.set(enabled);
  }

  /** Handles view changes (no-op for this tool). */
  @Override
  public void viewChanged() { }

  /**
   * Handles input events and delegates to the navigation tool if the view is detached.
   *
   * @param event the event
   * @return true if handled
   */
  @Override
  public boolean handleEvent(EventObject event) {
    // Without a detached view, no event is consumed and false lets other handlers see it.
    if (isViewDetached.getAsBoolean()) {
      if (event instanceof MouseEvent) {
        // This uses the constructor's input state, not the one passed to update.
        return navigationTool.handleMouseEvent((MouseEvent) event, inputState);
      }
    }
    return false;
  }

  /** Updates the navigation widget and tool. */
  @Override
  public void update(float tpf, InputState inputState) {
    navigationTool.updateWidget();
    // The widget is refreshed before the tool's per-frame update.
    navigationTool.update(tpf, inputState);
  }

  /** No-op on selection change. */
  @Override
  public void selectionChanged(Selection selection) { }

  /** No-op on selection content change. */
  @Override
  public void selectionContentChanged() { }

  /**
   * No context menu for fly tool.
   *
   * @param x the x coordinate
   * @param y the y coordinate
   * @return null
   */
  @Override
  public JMenu createContextMenu(int x, int y) {
    return null;
  }

  /**
   * Returns the tool name for fly mode.
   *
   * @return the tool name
   */
  @Override
  public String toString() {
    return VREditorI18N.get("FLY");
  }
}
