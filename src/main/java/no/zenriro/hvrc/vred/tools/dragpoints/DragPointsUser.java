package no.zenriro.hvrc.vred.tools.dragpoints;

import java.util.List;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.java3d.BranchGroup;

/**
 * Callback through which the tool adds its widget to the scene, picks at screen positions and
 * reports point moves. During a drag, pointsChanged gets isDrop=false on each move and isDrop=true
 * once when the drag ends. oldPoints always holds the positions at drag start.
 */
public interface DragPointsUser {
    /**
     * DragPointsTool calls this once, from its constructor, with its widget.
     */
    void addBranchGroup(BranchGroup bg);

    /**
     * Picks at the given screen position, ignoring selected shapes.
     *
     * @param x mouse pick coordinates
     * @param y mouse pick coordinates
     * @return first pick unselected pickable shape.
     */
    Pick pickExceptSelection(int x, int y);

    /**
     * Picks a node at the given screen position.
     *
     * @param screenX mouse pick coordinates
     * @param screenY mouse pick coordinates
     * @return the pick result.
     */
    Pick pickNode(int screenX, int screenY);

    /**
     * @return the collection of points which are used for moving nodes.
     */
    List<Vec3> getDragPoints();

    /**
     * Called when a new points array is available. Points may have moved, but
     * size is always the same.
     * @param oldPoints
     * @param newPoints
     * @param isDrop
     */
    void pointsChanged(List<Vec3> oldPoints, List<Vec3> newPoints, boolean isDrop);

}
