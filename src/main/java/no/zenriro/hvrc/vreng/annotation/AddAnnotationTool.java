/*
 * Provides an editor tool that, on a left-button press in the training viewer, picks the object
 * under the cursor and opens an annotation dialog for it. handleEvent filters the mouse events.
 * mousePressed does the pick, converts the hit into the object's local frame, fills a new
 * Annotation and shows a dialog. That dialog's owner appends the annotation to the world's list on
 * OK. The remaining Tool methods do nothing.
 */
package no.zenriro.hvrc.vreng.annotation;

import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.ui.AnnotationDialog;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.input.Tool;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.metadata.UniqueId;

import org.jogamp.java3d.Group;
import org.jogamp.vecmath.Point3f;


/**
 * Add annotation tool. Select a simulation object (or still allow null) and pops up the dialog.
 */
public class AddAnnotationTool implements Tool {
	
    private Editor editor;

	public AddAnnotationTool(Editor editor) {
        this.editor = editor;
	}

	public void setEnabled(boolean enable) {
	}

	public void viewChanged() {}

	public boolean handleEvent(EventObject e) {
        boolean consumed = false;
		if (e instanceof MouseEvent) {
			MouseEvent me = (MouseEvent) e;
			switch (me.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				// Only a left-button press is handled and reported as consumed; every other event
				// returns false.
				if (me.getButton() == MouseEvent.BUTTON1) {
					mousePressed(me.getX(), me.getY());
					consumed = true;
				}
				break;
			}
		}
        return consumed;
	}

	private void mousePressed(int x, int y) {
        Pick pick = editor.getTrainingViewer().pick(x, y);
        SimulationObject so = pick.getSimulationObject();
        Point3f pw = pick.getIntersectionWorld();
        // pos starts at the origin and is replaced only when both an object and a world
        // intersection were picked, so a miss still records the position "0.0 0.0 0.0".
        Point3f pos = new Point3f();
        if (so != null) {
            Group vtransform = so.getTransform().getContentParent();
            if (pw != null) {
            	pos = new Point3f(pw);
            	Mat4 m = Mat4.fromLocalToVworld(vtransform);
            	// Same world-to-local conversion as the annotate action: the inverted
            	// local-to-virtual-world matrix of the content parent.
            	m.invert_().transform(pos);
            }
        }
        UniqueId uniqueId = UniqueId.addOrGet(so);
        Annotation an = new Annotation();
        // so may be null here; a null unique id gives an empty target id.
        an.setTargetId(uniqueId == null ? "" : uniqueId.id.get().toString());
        an.setCreator("");
        an.setProject("");
        an.setCreated(new Date());
        an.setLastModified(new Date());
        if (pos != null)
            an.getUserData().put("position", pos.x + " " + pos.y + " " + pos.z);
    	// A new owner is made per click. On OK it adds the annotation held in this click's own
    	// dialog to the world's list.
    	final AnnotationDialog[] ownDialog = new AnnotationDialog[1];
    	AnnotationUser annotationUser = new AnnotationUser(editor) {
    		public void onDialogHide(boolean ok) {
    			if (ok)
    				AnnotationListHandler.getAnnotationList(editor.getWorld()).add(ownDialog[0].getAnnotation());
    		};
    	};
    	ownDialog[0] = new AnnotationDialog(annotationUser, an, false);
    	ownDialog[0].setVisible(true);
	}

	public void update(float tpf, InputState istate) {}

	public void selectionChanged(Selection sel) {}

	public void selectionContentChanged() {}

	public JMenu createContextMenu(int x, int y) {
		return null;
	}
}
