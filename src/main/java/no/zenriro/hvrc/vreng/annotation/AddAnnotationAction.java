/*
 * Provides a menu action that opens an annotation dialog for one simulation object, optionally
 * pinned to a picked point. The constructor stores the object and converts the world-space pick
 * into the object's local frame. It then builds a dialog owner whose onDialogHide adds the
 * finished annotation to the world's list. actionPerformed fills a fresh Annotation, opens the
 * dialog and keeps it in a field that the owner reads when the dialog closes.
 */
package no.zenriro.hvrc.vreng.annotation;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.ui.AnnotationDialog;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.metadata.UniqueId;

import org.jogamp.java3d.Group;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;

/**
 * Add annotation attached to SimulationObject.
 */
public class AddAnnotationAction extends AbstractAction {

    private final Editor editor;
    private SimulationObject simulationObject;
    private UniqueId uniqueId;
    private Point3f pointAttachment;
	private AnnotationDialog annotationDialog;
	private transient AnnotationUser annotationUser;

    /**
     * Annotate a selected object.
     * @param object selected object
     * @param pos user picked position (in world space)
     * @param editor Editor
     */
	public AddAnnotationAction(SimulationObject object, Tuple3f pos, Editor editor) {
		this.editor = editor;
        super.putValue(NAME, VREditorI18N.get("Annotate"));
        // A null object leaves the action disabled and skips building the owner.
        setEnabled(object != null);
        if (object != null) {
        	setSimulationObject(object, pos);
        	annotationUser = new AnnotationUser(editor){
            	public void onDialogHide(boolean ok) {
            		// Reads the annotationDialog field at close time, so it adds the annotation of
            		// the dialog most recently opened by actionPerformed.
            		if (ok)
            			AnnotationListHandler.getAnnotationList(editor.getWorld()).add(annotationDialog.getAnnotation());
            	};
            };
        }
	}

	public void setSimulationObject(SimulationObject object, Tuple3f pos) {
		simulationObject = object;
        Group vtransform = object.getTransform().getContentParent();
        if (pos != null) {
        	pointAttachment = new Point3f(pos); 
        	Mat4 m = Mat4.fromLocalToVworld(vtransform);
        	// Inverting the local-to-virtual-world matrix maps the world point into the local
        	// frame of the content parent, so the stored position is relative to the object rather
        	// than the world. A null pos leaves any earlier attachment point in place.
        	m.invert_().transform(pointAttachment);
        }
	}

	public void actionPerformed(ActionEvent e) {
        uniqueId = UniqueId.addOrGet(simulationObject);
        Annotation an = new Annotation();
        an.setTargetId(uniqueId == null ? "" : uniqueId.id.get().toString());
        an.setCreator("");
        an.setProject("");
        an.setCreated(new Date());
        an.setLastModified(new Date());
        if (pointAttachment != null)
            an.getUserData().put("position", pointAttachment.x + " " + pointAttachment.y + " " + pointAttachment.z);
    	annotationDialog = new AnnotationDialog(annotationUser, an, false);
    	annotationDialog.setVisible(true);
	}
}
