/*
 * Action that moves the pivot of every selected simulation object to the lower center of the
 * bounding box of its transform's content, and groups all the pivot changes into one undoable
 * edit.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.vecmath.Tuple3f;

/**
 * Action to center pivot point in selection
 */
public class CenterPivotAction extends AbstractAction {

    private final Editor editor;

    public CenterPivotAction(Editor editor) {
        super(VREditorI18N.get("Center_Pivot"));
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        List edits = new ArrayList<>();

        for (SimulationObject simObj : SelectionUtils.getAllSimulationObjects(editor.getSelection())) {
            // get simulation object transform component
            Transform t = simObj.getTransform();

            // The box covers the content under the transform, not the transform's own origin.
            BBox bbox = new BBox(BoundingBoxHelper.getBoundingBox(t.getContentParent()));

            // The lower center of the box is used as the new pivot.
            Vec3 center = bbox.getLowerCenter();

            // Get current pivot point
            Tuple3f pivot = t.pivot.get();

            // create set pivot edit
            SetPropertyEdit edit = new SetPropertyEdit(t.pivot, pivot, center);
            // Each edit keeps the old pivot next to the new one, so undo restores every object's
            // previous pivot.
            edits.add(edit);
        }

        // An empty selection, or one with no simulation objects, produces no edit, so nothing is
        // sent to the editor.
        if (edits.size() > 0)
            editor.doEdit(new Edits(edits));
    }

}
