/*
 * Connects the annotation dialogs to the editor. It resolves target ids to simulation objects
 * through their UniqueId "Id" property, moves the view to a target, names targets and reports the
 * current selection as the default target. onDialogHide does nothing here; the add action and tool
 * override it to store annotations.
 */
package no.zenriro.hvrc.vreng.annotation;

import java.util.UUID;

import javax.swing.JFrame;

import no.zenriro.hvrc.property.type.UUIDType;
import no.zenriro.hvrc.utils.annotation.ui.AnnotationDialogOwner;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vred.tools.viewpoint.GotoObjectAction;
import no.zenriro.hvrc.vred.tools.viewpoint.ViewpointTool;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.metadata.UniqueId;

public class AnnotationUser implements AnnotationDialogOwner {
	private Editor editor;

	public AnnotationUser(Editor editor){
		this.editor = editor;
	}

	public void gotoTarget(String targetId) {
        UUID uuid = UUIDType.parse(targetId);
        SimulationObject lastObj = editor.getWorld()
				.search(UniqueId.class, "Id", uuid).object();
        if (lastObj != null) {
        	ViewpointTool t = editor.get(ViewpointTool.class);
        	// Nothing happens when the id matches no object or the editor has no ViewpointTool.
        	if (t != null)
        		GotoObjectAction.gotoObject(t, lastObj.getTransform(), editor.getTrainingViewer().getView());
        }
	}

	public String getTargetName(String targetId) {
		UUID uuid = UUIDType.parse(targetId);
		SimulationObject o = editor.getWorld()
			.search(UniqueId.class, "Id", uuid).object();
		// Falls back to the raw id text when no object carries that id.
		return o != null ? o.getName() : targetId;
	}

	public JFrame getFrame() {
		return editor.getFrame();
	}

	public String getTargetId() {
		SimulationObject so = SelectionUtils.getLastObject(editor.getSelection());
		String targetId = "";
		if (so != null)
			targetId = UniqueId.addOrGet(so).id.get().toString();
		return targetId;
	}

	public String getCurrentUsername() {
		return "";
	}

	public String getCurrentProjectId() {
		return "";
	}

	public void onDialogHide(boolean ok) { }

}
