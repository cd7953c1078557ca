/*
 * Wraps a TransformTool restricted to move-only in global space and feeds it the mouse event
 * carried by each Selection. A pick quad oriented like the view is attached on the first edit
 * after it was detached and re-aligned on every mouse press. cleanUp sends a synthetic left-button
 * release so the tool ends any drag in progress, while kill disables the tool and detaches the
 * quad. edit switches the tool back on, so kill lasts only until the next edit.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor;

import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.MouseSelectionEditor;
import no.zenriro.hvrc.create.layouttool.layout.input.PickQuad;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;

public class TransformEditor implements SelectionEditor {

    private static final Logger log = Logger.getLogger(TransformEditor.class.getName());

    private final MouseSelectionEditor.MyTransformToolUser transformToolUser;
    public final TransformTool transformTool;
    private final PickQuad pickQuad;

    public TransformEditor(MouseSelectionEditor.MyTransformToolUser transformToolUser) {
        this.transformToolUser = transformToolUser;
        transformTool = new TransformTool(transformToolUser);

        pickQuad = new PickQuad(100f, 2);

        transformTool.enabled.set(true);
        
        transformTool.local.set(false);
        // Doubles the tool's default picking tolerance.
        transformTool.pickingTolerance.set((float)transformTool.pickingTolerance.get()*2f);
        transformTool.changePivot.set(false);
        transformTool.rotate.set(false);
        transformTool.scale.set(false);
        transformTool.move.set(true);
    }

    @Override
    public boolean edit(Selection selection, TransformObject editObject) {
        if (!transformTool.enabled.get()) {
             transformTool.enabled.set(true);
        }
        MouseEvent e = selection.mouseEvent;
        
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            // Only the view node's rotation is used; the quad's translation stays at zero.
            Mat4 t = new Mat4().setEuler(new Mat4(transformToolUser.getViewNode()).getEuler());
            pickQuad.setTransform(t);
        }
        // Attaches the quad only when it is neither live nor parented, so repeated edits do not
        // add it twice.
        if (!pickQuad.getRoot().isLive() && pickQuad.getRoot().getParent() == null) {
            Mat4 t = new Mat4().setEuler(new Mat4(transformToolUser.getViewNode()).getEuler());
            pickQuad.setTransform(t);
            transformToolUser.bg.addChild(pickQuad.getRoot());
        }

        boolean b = transformTool.handleMouseEvent(e);

        log.log(Level.FINE, "Edit: {0}, handled = {1}", new Object[]{editObject.getName(), b});
        // Called after every event so the tool refreshes for the current view.
        transformTool.viewChanged();
        return b;
    }

    @Override
    public void cleanUp() {
        // A release with button 1 at position 0, 0 on the shared dummy source.
        MouseEvent e = new MouseEvent(MouseSelectionEditor.dummy, MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1);
        transformTool.handleMouseEvent(e);
        transformTool.viewChanged();

    }

    public void kill() {
        log.log(Level.FINE, "Kill");
        
        transformTool.enabled.set(false);
        if (pickQuad.getRoot().isLive()) {
            pickQuad.getRoot().detach();
        }
    }
    
    
    public void viewChanged() {
                transformTool.viewChanged();
    }
    
    public enum TransformMode {
        TRANSLATE, ROTATE
    }

}
