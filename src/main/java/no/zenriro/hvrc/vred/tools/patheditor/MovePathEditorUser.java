/*
 * Callbacks that give the move editor a path's points and closed flag and receive its edits.
 */
package no.zenriro.hvrc.vred.tools.patheditor;

import java.util.List;

import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;

public interface MovePathEditorUser {
    void addBranchGroup(BranchGroup bg);
    List<Vec3> getPath();
    boolean isPathClosed();
    
    void startTransform();
    /**
     * transformEnd is false during each drag step and true when a drag ends or a corner is
     * inserted.
     */
    void setDragChanges(List<Vec3> startPath, List<Vec3> endPath, boolean transformEnd);
}
