/*
 * Lets a pane's header mirror the pane's collapsed state.
 */
package no.zenriro.hvrc.utils.swing.collapse;

public interface CollapsableListener {
    public abstract void setCollapsed(boolean collapsed);
}
