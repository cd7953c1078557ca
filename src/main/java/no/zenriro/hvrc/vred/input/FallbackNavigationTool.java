package no.zenriro.hvrc.vred.input;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.EventObject;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.selection.Selection;

/**
 * Fallback navigation tool that delegates to the last active navigation tool.
 */
public class FallbackNavigationTool implements Tool {
  // --- Instance Fields ---

  /** Supplier for the last navigation tool. */
  private final Supplier<Tool> lastNavigationTool;

  /** The input state for navigation. */
  private final InputState inputState;

  /** Supplier for checking if the view is detached. */
  private final BooleanSupplier isViewDetached;

  // --- Constructor ---

  /**
   * Constructs a FallbackNavigationTool.
   *
   * @param lastNavigationTool supplier for the last navigation tool
   * @param inputState the input state
   * @param isViewDetached the detached view supplier
   */
  public FallbackNavigationTool(Supplier<Tool> lastNavigationTool, InputState inputState, BooleanSupplier isViewDetached) {
    this.lastNavigationTool = lastNavigationTool;
    this.inputState = inputState;
    this.isViewDetached = isViewDetached;
  }

  // --- Tool Interface ---

  /** No-op enable/disable for fallback tool. */
  @Override
  public void setEnabled(boolean enabled) {
  }

  /** Handles view changes (no-op for this tool). */
  @Override
  public void viewChanged() { }

  /**
   * Handles input events and delegates to the last navigation tool if the view is detached.
   * Left-button mouse events other than wheel events are not handled.
   *
   * @param event the event
   * @return true if handled
   */
  @Override
  public boolean handleEvent(EventObject event) {
    // Nothing is forwarded unless the view is detached.
    if (isViewDetached.getAsBoolean()) {
      // Left-button events are refused so they stay with the active tool. Wheel events pass
      // through even while the left button is down.
      if (event instanceof MouseEvent && isLeftEvent((MouseEvent) event) &&
          !(event instanceof MouseWheelEvent)) {
        return false;
      }
      // The target is resolved on every event, so it follows whichever navigation tool was used
      // last. The supplier must not return null.
      return lastNavigationTool.get().handleEvent(event);
    }
    return false;
  }

  /**
   * Checks if the mouse event is a left event.
   *
   * @param event the mouse event
   * @return true if left event
   */
  private boolean isLeftEvent(MouseEvent event) {
    // This counts as "left" when button 1 is held, when the event is about button 1, or when no
    // button is down at all. Button-less mouse events are therefore refused too.
    return inputState.isMouseButtonDown(MouseEvent.BUTTON1) ||
        event.getButton() == MouseEvent.BUTTON1 || !inputState.isAnyMouseButtonsDown();
  }

  /** Updates the last navigation tool. */
  @Override
  public void update(float tpf, InputState inputState) {
    // The update is delegated even when the view is not detached.
    lastNavigationTool.get().update(tpf, inputState);
  }

  /** No-op on selection change. */
  @Override
  public void selectionChanged(Selection selection) {
  }

  /** No-op on selection content change. */
  @Override
  public void selectionContentChanged() {
  }

  /**
   * No context menu for fallback tool.
   *
   * @param x the x coordinate
   * @param y the y coordinate
   * @return null
   */
  @Override
  public JMenu createContextMenu(int x, int y) {
    return null;
  }
}
