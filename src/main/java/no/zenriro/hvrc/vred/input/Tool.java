/*
 * Defines the callbacks an editor input tool receives, covering enabling, view and selection
 * changes, events, per-frame updates and context menus; each one defaults to doing nothing or
 * returning false or null.
 */
package no.zenriro.hvrc.vred.input;

import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.selection.Selection;

public interface Tool {
    default void setEnabled(boolean enabled) {}
    default void viewChanged() {}
    default boolean handleEvent(EventObject event) { return false; }
    default void update(float deltaTimeS, InputState state) {}
    default void selectionChanged(Selection selection) {}
    default void selectionContentChanged() {}
    default JMenu createContextMenu(int mouseX, int mouseY) { return null; }
}
