/*
 * Gives the navigation tool's compass mouse input as a Tool. Mouse events go to the compass, which
 * decides whether it consumed them. Every other event is reported as unhandled, and the lifecycle
 * callbacks do nothing.
 */
package no.zenriro.hvrc.vred.input;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.tools.navigation.ExamineAndFlyTool;

public class CompassTool implements Tool {
    private ExamineAndFlyTool navigationTool;

    public CompassTool(ExamineAndFlyTool navigationTool) {
        this.navigationTool = navigationTool;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void viewChanged() {
    }

    @Override
    public boolean handleEvent(EventObject ev) {
        if (ev instanceof MouseEvent) {
            // The compass is reached through the navigation tool's field, so it must already exist
            // when the first mouse event arrives.
            return navigationTool.compass.handleMouseEvent((MouseEvent) ev);
        }
        return false;
    }

    @Override
    public void update(float dt, InputState s) {
    }

    @Override
    public void selectionChanged(Selection selection) {
    }

    @Override
    public void selectionContentChanged() {
    }

    @Override
    public JMenu createContextMenu(int x, int y) {
        return null;
    }
}
