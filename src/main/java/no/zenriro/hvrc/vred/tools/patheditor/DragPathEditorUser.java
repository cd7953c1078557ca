/*
 * Callback contract through which the editor reads and replaces the edited path, attaches its
 * widgets, picks the scene, snaps positions and creates inserted corners.
 */
package no.zenriro.hvrc.vred.tools.patheditor;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.java3d.BranchGroup;

public interface DragPathEditorUser {

    /**
     * @param bg the DragPathEditor branch group to attach
     */
    void addBranchGroup(BranchGroup bg
    );

    DragPathEditor.Path getPath();

    void startTransform();

    void setDragChanges(DragPathEditor.Path path, boolean commit
    );

    Pick pickExceptSelected(int x, int y);

    Vec3 snap(Vec3 position
    );

    DragPathEditor.Corner createCorner(Vec3 position
    );
}
