/*
 * Callbacks a transform tool needs from its host: view, view node, pick plane, scene attachment,
 * current selection, and a receiver for committed changes.
 */
package no.zenriro.hvrc.vred.tools.transform;

import java.util.List;

import no.zenriro.hvrc.utils.j3d.Transformable;
import no.zenriro.hvrc.vred.tools.PickPlane;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.View;

public interface TransformToolUser {
    PickPlane createPickPlane();
    
    View getView();

    Node getViewNode();
    
    void addBranchGroup(BranchGroup group);
    
    List<? extends Transformable> getSelection();
    
    void setChanges(List<TransformTool.Change> changes);
}
