package no.zenriro.hvrc.vred.ui.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Point3f;

/**
 * Actions to make it easy to bring selected object to the view center
 * (minimum 2.0 meters from the viewer in the scene)
 */
public class BringToViewAction extends AbstractAction {
    private final Editor editor;

    public BringToViewAction(Editor editor) {
        super(VREditorI18N.get("Bring_To_View"));
        this.editor = editor;
        // The shortcut is the menu shortcut key plus B.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Note: We use the last selected object.
        Object selected = editor.getSelection().getLast();

        // An empty selection or a non-simulation item does nothing.
        if (selected instanceof SimulationBase) {
            Transform t = ((SimulationBase) selected).getSimulationObject().getTransform();
            SceneGraphSystem sgSystem = editor.getWorld().getSystem(SceneGraphSystem.class);

            // get avatar view
            View view = sgSystem.getViewer().getView();

            // calculate distance to make object still visible in view
            float dist = (float) Math.max(2.0, 2.0 * SGUtils.getFitToViewDistance(t.getContentParent(), view));

            // get the world transform matrix of the view, don't move the parent transforms
            Transform3D wtE = SGUtils.getWorldTransform(sgSystem.getViewer().getLegacyViewTG());

            // transform point in front of avatar view to world coordinates and move transform center to this point
            Point3f pf = new Point3f(0, 0, -dist);
            // Java 3D views look down -Z, so (0,0,-dist) lies dist ahead of the viewer. dist is
            // twice the fit distance but at least 2.0: a fit of 1.5 gives 3.0, and a fit of 0.4
            // gives 2.0.
            wtE.transform(pf);

            // if there is a parent transform, take inverse of parent transform
            // and transform avatar view world coordinates to parent/local coordinates of pivot
            if (t.parent.get() != null) {
                // localTranslation is relative to the parent, so the world point is mapped back
                // through the inverse of the parent's world transform. Without this, a parented
                // object would land offset.
                Transform3D pwt = t.parent.get().getWorldTransform();
                pwt.invert();
                pwt.transform(pf);
            }

            Edits edits = new Edits(VREditorI18N.get("Bring_To_View"));   // store object translation as edit that can be undone
            // Do translate edit
            edits.addEdit(new SetPropertyEdit(t.localTranslation, t.localTranslation.get(), pf));
            editor.doEdit(edits);
        }
    }
}
