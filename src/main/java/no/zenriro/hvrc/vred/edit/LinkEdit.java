/*
 * Reparents a group of objects under one parent object, or under none when the parent is null, as
 * one undoable step. The constructor drops objects whose ancestor is also listed and sets aside
 * those the SGUtils.isDescendant check rejects. Redo records each remaining child's current parent
 * transform and sets the new one, and undo sets the recorded ones back. addTo applies the edit
 * only when some child remains, and reports rejected objects in an error dialog.
 */
package no.zenriro.hvrc.vred.edit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Transform;

/**
 * Link one or several objects.
 */
public class LinkEdit extends Edit {

    private List<Transform> childTransforms;
    private Transform parentTransform;
    private Transform[] oldParents;
    private List<SimulationObject> failedLinks = new ArrayList<SimulationObject>();
    
    /** Link a group of objects to another object by changing their parents. */
    public LinkEdit(String presName, List<SimulationObject> children, SimulationObject parent) {

        setPresentationName(presName);

        // Without this step an object and its ancestor would both be relinked directly under the
        // new parent, splitting the descendant from its ancestor's subtree.
        children = removeDescendants(children);

        parentTransform = parent != null ? parent.getTransform() : null;

        childTransforms = new ArrayList<Transform>(children.size());

        for (SimulationObject obj : children) {
            Transform childTransform = obj.getTransform();

            // With a null parent every child is kept and no root comparison is made.
            if (parent == null ||
                    !SGUtils.isDescendant(childTransform.getRoot(), parentTransform.getRoot())) {
                childTransforms.add(childTransform);
            } else {
                failedLinks.add(obj);
            }
        }
    }

    /** Remove objects whose ancestor is also in the list. */
    private static List<SimulationObject> removeDescendants(List<SimulationObject> children) {        
        Set<SimulationObject> childSet = new HashSet<SimulationObject>(children);

        List<SimulationObject> shallowChildren = new ArrayList<SimulationObject>();
        // The labelled continue skips obj as soon as any ancestor up its parent chain is in the
        // list; for example, where A is B's parent, input [B, A] yields [A].
        Search: for (SimulationObject obj : children) {
            SimulationObject parent = obj.getParent();
            while (parent != null) {
                if (childSet.contains(parent)) {
                    continue Search;
                }
                parent = parent.getParent();
            }
            shallowChildren.add(obj);
        }
        return shallowChildren;
    }

    public void undo() throws CannotUndoException {
        super.undo();

        for (int i = 0; i < childTransforms.size(); i++) {
            Transform childTransform = childTransforms.get(i);
            Transform oldParent = oldParents[i];
            childTransform.parent.set(oldParent);
        }
    }

    public void redo() throws CannotRedoException {
        super.redo();

        // This array is filled only here, so undo relies on redo having run. A child that had no
        // parent records null and is unparented again on undo.
        oldParents = new Transform[childTransforms.size()];
        for (int i = 0; i < childTransforms.size(); i++) {
            Transform childTransform = childTransforms.get(i);
            oldParents[i] = childTransform.getParentTransform();
            childTransform.parent.set(parentTransform);
        }
    }

    /** Add the link edit to the sg editor. */
    public boolean addTo(Editor editor) {

        // The returned flag tells the caller whether an edit was handed to the editor. The dialog
        // for rejected objects appears even when nothing was handed over.
        boolean someLinks = (childTransforms.size() > 0);

        if (someLinks) {
            editor.doEdit(this);
        }

        if (failedLinks.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append("<html>");
            buf.append(VREditorI18N.get("Could_not_link")).append("<br>");
            
            for (SimulationObject obj : failedLinks) {
                buf.append(obj).append("<br>");
            }
            buf.append(VREditorI18N.get("Can_not_link_to_descendant"));
            
            JOptionPane.showMessageDialog(editor.getFrame(), buf, VREditorI18N.get("Link_to"), JOptionPane.ERROR_MESSAGE);
        }

        return someLinks;
    }
}
