/*
 * Connects the annotation dialogs to the viewer and the current selection. In multi mode it owns
 * one list dialog over the shared AnnotationList; in single mode each setVisible call builds a new
 * annotation and opens a dialog for it. The target of a new annotation is the name of the last
 * selected object, tracked through selectionChanged. gotoTarget frames a target with the
 * fit-to-view tool using boxes and transforms from AnnotationUtils, so setWorld and setFitToView
 * must be called before it has any effect.
 */
package no.zenriro.hvrc.create.util.viewer.annotations;

import java.util.Date;

import javax.swing.JFrame;

import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.navigation.tools.fittoview.j3d.J3DFitToView;
import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.ui.AnnotationDialog;
import no.zenriro.hvrc.utils.annotation.ui.AnnotationDialogOwner;
import no.zenriro.hvrc.utils.annotation.ui.AnnotationListDialog;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionListener;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

public class NeoAnnotationHandler implements AnnotationDialogOwner, SelectionListener {
	
	/**
	 * Built only in multi mode; in single mode it stays null, and the null check in clear depends
	 * on that.
	 */
	public AnnotationListDialog listDialog = null;
	private AnnotationDialog annotationDialog = null;
	private JFrame owner;
	private boolean multi = true;
	private boolean readOnly = false;
	private AnnotationUtils annotationUtils = new AnnotationUtils();
	private World world;
	private J3DFitToView fitToView;
	/**
	 * Empty until a selection yields an object, and it keeps the last name when a later selection
	 * has none.
	 */
	private String target = "";

	public NeoAnnotationHandler(JFrame owner, boolean multi) {
		this.owner = owner;
		this.multi = multi;
		if (multi) {
			listDialog = new AnnotationListDialog(AnnotationList.getInstance(), this, false);
			listDialog.setReadOnly(readOnly);
			UIUtils.hideDialogOnEsc(listDialog);
		}
	}

	/**
	 * The flag is stored so single-mode dialogs created later get it, and it is applied at once to
	 * whichever dialog exists.
	 */
	public void setReadOnly(boolean state) {
		readOnly = state;
		if (multi) {
			listDialog.setReadOnly(readOnly);
		} else if (annotationDialog != null) {
			annotationDialog.setReadOnly(readOnly);
		}
	}


	public void setVisible(boolean visible) {
		if (multi) {
			listDialog.setResizable(false);
			listDialog.setVisible(visible);
		} else {
			// Single mode starts a fresh annotation on every call, stamped with the current
			// target, user and project, and with created and last-modified both set to now.
			Annotation annotation = new Annotation();
			annotation.setTargetId(getTargetId());
			annotation.setCreator(getCurrentUsername());
			annotation.setProject(getCurrentProjectId());
			annotation.setCreated(new Date());
			annotation.setLastModified(new Date());
			annotationDialog = new AnnotationDialog(this, annotation, true);
			annotationDialog.setVisible(visible);
			annotationDialog.setReadOnly(readOnly);
		}
	}

	public void setWorld(World world) {
		this.world = world;
		annotationUtils.setWorld(world);
	}
	
	public void setFitToView(J3DFitToView tofv) {
		fitToView = tofv;	
	}

	public void gotoTarget(String targetId) {
		// Nothing happens unless the id, world and fit-to-view are all set and both the box and
		// the transform resolve.
		if (targetId != null && world != null && fitToView != null) {
			BBox bbox = annotationUtils.getBBox(targetId);
			Mat4 tmat = annotationUtils.getTransform(targetId);
			if (bbox != null && tmat != null) {
				fitToView.fitView(bbox, tmat, new Mat4());
			}
		}
	}
	
	/**
	 * Target ids are shown as names unchanged.
	 */
	public String getTargetName(String targetId) {
		return targetId;
	}

	public void onDialogHide(boolean makeVisible) {	}

	public JFrame getFrame() {
		return owner;
	}

	public String getTargetId() {
		return target;
	}

	public String getCurrentUsername() {
		return Server.getUsername();
	}

	public String getCurrentProjectId() {
		// This needs a current project in the ProjectDatabase.
		return ProjectDatabase.getInstance().getCurrentProject().getId();
	}

	public void selectionChanged(Selection selection) {
		SimulationObject so = SelectionUtils.getLastObject(selection);
		if (so != null) {
			target = so.getName();
		}
	}

	// clear all annotations
	public void clear() {
		AnnotationList.getInstance().clear();
		// update runs after clear so that whatever watches the shared list sees the empty state.
		AnnotationList.getInstance().update();
		if (listDialog != null) {
			listDialog.clear();
		}
	}

}
