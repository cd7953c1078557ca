/*
 * Builds the scene editor's right-click menu from whatever the training viewer picks under the
 * mouse. show first calls pick, which stores the Pick and its simulation object in fields that the
 * later add methods read. It then adds link or unlink, a Split submenu of named nodes in the
 * picked model, a snapshot action and a script component action. A separator follows each of the
 * first two only when it contributed.
 */
package no.zenriro.hvrc.vred.ui.popup;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.SplitEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vred.ui.actions.AddComponentAction;
import no.zenriro.hvrc.vred.ui.actions.AddSnapshotAction;
import no.zenriro.hvrc.vred.ui.actions.LinkAction;
import no.zenriro.hvrc.vred.ui.actions.SplitMenuItem;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.PreviewSplitOnMouseOver;
import no.zenriro.hvrc.vreng.script.StringScript;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Node;

public class EditorPopup extends JPopupMenu {

	private Editor editor;
	private Pick pick = null;
		
	/**
	 * The picked object, or <code>null</code> if nothing was picked.
	 */
	private SimulationObject pickedObject = null;
	
	public EditorPopup(Editor editor) {
		this.editor = editor;
	}

	public void show(MouseEvent e, SplitEdit.Cloner cloner) {
		pick(e);
		if (addLink()) {
			addSeparator();
		}
		if (addSplit(cloner)) {
			addSeparator();
		}
		addSnapshot();
		addScript();
		show(e.getComponent(), e.getX(), e.getY());
	}
	
	/**
	 * @return	Pick object for picked scene graph node
	 */
	public Pick pick(MouseEvent e) {
		pick = editor.getTrainingViewer().pick(e);
		// Null when the pick ray hit nothing.
		pickedObject = pick.foundIntersection() ? pick.getSimulationObject() : null;
		return pick;
	}

	public SimulationObject getPickedObject() { return pickedObject; }
	
	public boolean addLink() {
		List objects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
		// Link needs a picked object and a non-empty selection that does not contain it, so an
		// object is never linked to itself; e.g. selection {A, B} with B picked falls through to
		// the unlink check.
		if (pickedObject != null && objects.size() > 0 && !objects.contains(pickedObject)) {
			String i18nName = VREditorI18N.get("Link_to") + " " + pickedObject;
			LinkAction linkAction = new LinkAction(editor, i18nName, objects, pickedObject);
			add(new JMenuItem(linkAction));
		} else if (pickedObject != null && pickedObject.getTransform().getParentTransform() != null) {
			List<SimulationObject> unwantedChild = new ArrayList<SimulationObject>();
			unwantedChild.add(pickedObject);
			LinkAction linkAction = new LinkAction(editor, VREditorI18N.get("Unlink"), unwantedChild, null);
			add(new JMenuItem(linkAction));
		} else {
			return false;
		}
		return true;
	}

	public boolean addSplit(SplitEdit.Cloner cloner) {
		JMenu splitMenu = new JMenu(VREditorI18N.get("Split"));
		// Relies on pick having run first, since the pick field is null until then.
		updateSplitMenu(splitMenu, pick.getNode(), pickedObject, pickedObject, editor, cloner);
		add(splitMenu);
		visualiseSplitObjectOnMouseOver(splitMenu);
		// The submenu is added even when disabled; the result only decides whether show adds a
		// separator.
		return splitMenu.isEnabled();
	}
	
	private void visualiseSplitObjectOnMouseOver(JMenu splitMenu) {
		for (Component component : splitMenu.getMenuComponents()) {
			// Only SplitMenuItem entries get a preview listener, built from this popup and the
			// entry's model and node name.
			if (component instanceof SplitMenuItem splitMenuItem) {
                splitMenuItem.addMouseListener(
						new PreviewSplitOnMouseOver(
								this, editor, splitMenuItem.modelToSplit, splitMenuItem.nodeDef));
			}
		}
	}
    
	public void addSnapshot() {
		add(new JMenuItem(new AddSnapshotAction(editor, pickedObject)));
	}
	
	public void addScript() {
		Action action = new AddComponentAction(editor, pickedObject, StringScript.class);
		add(new JMenuItem(action));
	}	

    public static void updateSplitMenu(JMenu splitMenu,
			   						   Node pickedNode,
			   						   SimulationObject simulationObject,
			   						   SimulationObject realSimulationObject,
			   						   Editor editor, SplitEdit.Cloner cloner) {
		// Cleared first so repeated calls on one menu do not accumulate entries.
		splitMenu.removeAll();
		SceneGraphSystem sgs = editor.getWorld().getSystem(SceneGraphSystem.class);		
		Model model = sgs.getModel(pickedNode);
		// A node outside any loaded model leaves the menu empty and disabled.
		if (model == null) {
			splitMenu.setEnabled(false);
			return;
		}
		Node parent = pickedNode;
		// Walks up the ancestors, stopping at the model's root object (excluded) or the top of the
		// graph; each named ancestor becomes one entry, innermost first.
		while (parent != null && parent != model.getModelObject()) {
			String name = (String) model.objectNames.get(parent);
			if (name != null) {
				splitMenu.add(new SplitMenuItem(editor, model, name, name, cloner));
			}
			parent = parent.getParent();
		}
		splitMenu.setEnabled(splitMenu.getItemCount() > 0);
    }
}
