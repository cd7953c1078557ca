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
 * Tool for examining and flying in the scene.
 */
public class ExamineAndFlyToolTool implements Tool {
  // --- Instance Fields ---

  /** The navigation tool for examine and fly. */
  private final ExamineAndFlyTool navigationTool;

  /** The current mode of the navigation tool. */
  private ExamineAndFlyTool.Mode mode;

  /** The input state for navigation. */
  private final InputState inputState;

  /** Supplier for checking if the view is detached. */
  private final BooleanSupplier isViewDetached;

  /** Whether the navigation widget is visible. */
  public boolean widgetVisible;

  // --- Constructors ---

  /**
   * Constructs an ExamineAndFlyToolTool with widget visible.
   *
   * @param navigationTool the navigation tool
   * @param mode the navigation mode
   * @param inputState the input state
   * @param isViewDetached the detached view supplier
   */
  public ExamineAndFlyToolTool(ExamineAndFlyTool navigationTool, ExamineAndFlyTool.Mode mode, InputState inputState,
                         BooleanSupplier isViewDetached) {
    // This constructor defaults to showing the navigation widget.
    this(navigationTool, mode, inputState, isViewDetached, true);
  }

  /**
   * Constructs an ExamineAndFlyToolTool with widget visibility.
   *
   * @param navigationTool the navigation tool
   * @param mode the navigation mode
   * @param inputState the input state
   * @param isViewDetached the detached view supplier
   * @param widgetVisible whether the widget is visible
   */
  public ExamineAndFlyToolTool(ExamineAndFlyTool navigationTool, ExamineAndFlyTool.Mode mode, InputState inputState,
                         BooleanSupplier isViewDetached, boolean widgetVisible) {
    this.navigationTool = navigationTool;
    this.mode = mode;
    this.inputState = inputState;
    this.isViewDetached = isViewDetached;
    this.widgetVisible = widgetVisible;
  }

  // --- Tool Interface ---

  /**
   * Enables or disables the examine and fly tool, updating its mode and widget state.
   *
   * @param enabled true to enable
   */
  @Override
  public void setEnabled(boolean enabled) {
    if (enabled) {
      // The mode is written only when enabling. Disabling leaves the navigation tool's mode for
      // whichever tool is enabled next.
      navigationTool.mode.set(mode);
    }
    // The widget shows only while this tool is enabled and widgetVisible is true. widgetVisible is
    // public but is read only here, so a change takes effect at the next setEnabled.
    navigationTool.widgetVisible.set(enabled && widgetVisible);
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
    // Events are ignored unless the view is detached. Returning false leaves them for other
    // handlers.
    if (isViewDetached.getAsBoolean()) {
      if (event instanceof MouseEvent) {
        // This uses the input state given to the constructor, not the one passed to update.
        return navigationTool.handleMouseEvent((MouseEvent) event, inputState);
      }
    }
    return false;
  }

  /** Updates the navigation widget and tool. */
  @Override
  public void update(float tpf, InputState inputState) {
    navigationTool.updateWidget();
    navigationTool.update(tpf, inputState);
  }

  /** No-op on selection change. */
  @Override
  public void selectionChanged(Selection selection) { }

  /** No-op on selection content change. */
  @Override
  public void selectionContentChanged() { }

  /**
   * No context menu for navigation tool.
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
   * Returns the tool name for the current mode.
   *
   * @return the tool name
   */
  @Override
  public String toString() {
    // The localisation key is the mode's enum name, so every mode needs a matching key.
    return VREditorI18N.get(mode.name());
  }
}
