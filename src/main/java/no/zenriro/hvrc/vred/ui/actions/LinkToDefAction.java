/*
 * Builds, when constructed, an undoable pair of edits that re-parents the editor's last selected
 * object under a model inside the given simulation object. The object is placed at the world
 * position of a named node in that model, or midway between two named nodes. The action is enabled
 * only if both pieces were found, and a click just replays the prepared edits, so they reflect the
 * scene as it was at construction.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Node;

public class LinkToDefAction extends AbstractAction {
    private final Editor editor;
    /**
     * Stays null when the constructor returns early, and actionPerformed checks it, so a disabled
     * action that is still fired does nothing.
     */
    private Edits edits = null;

    public LinkToDefAction(Editor editor, String menuText, SimulationObject simulationObject,  String name, String alternativeName) {
        super(menuText);
        this.editor = editor;
        setEnabled(false);

	// Only the last selected object is moved; if it is not a SimulationBase, transform stays null
	// and the action stays disabled.
	Object lastObject = editor.getSelection().getLast();
	Transform transform = null;
	if (lastObject instanceof SimulationBase)
	    transform = ((SimulationBase) lastObject).getTransform();

	Mat4 world = null;
	Transform namedObjectTransform = null;
	for (Iterator iterator = simulationObject.iterator(); iterator.hasNext();) {
	    SimulationComponent sc = (SimulationComponent) iterator.next();
	    if (sc instanceof Model) {
		Model model = (Model) sc;
		Node node = (Node) model.namedObjects.get(name);
		Node node2 = (Node) model.namedObjects.get(alternativeName);
		// With no alternative name, the node's own world matrix is the target; otherwise both
		// nodes must exist and the target is their interpolation at 0.5.
		if (alternativeName == null) {
		    if (node == null)
			continue;
		    namedObjectTransform = model.getTransform();
		    world = SGUtils.getWorldTransform(node);
		} else {
		    if (node == null || node2 == null)
			continue;
		    namedObjectTransform = model.getTransform();
		    world = Mat4.interpolate(SGUtils.getWorldTransform(node),
					     SGUtils.getWorldTransform(node2),
					     0.5);
		}
		// Stops at the first model that has the requested nodes, so later models are never
		// considered.
		break;
	    }
	}
	if (transform == null || namedObjectTransform == null)
	    return;
	// Expresses the target world matrix relative to the model's transform, so that under its new
	// parent the selected object ends up at the target.
	Mat4 localTransform = (Mat4) Mat4.calculateLocal
	    (world, namedObjectTransform.getWorldTransform());

	Property pTransformParentLocal = transform.parentLocal;
	Property pTransformLocalTransform = transform.localTransform;
	edits = new Edits();
	// Parent and local matrix are changed in one Edits group, and each edit keeps the old value,
	// so a single undo reverts both.
	edits.addEdit(new SetPropertyEdit
		      (pTransformParentLocal, pTransformParentLocal.get(), 
		       namedObjectTransform));
	edits.addEdit(new SetPropertyEdit
		      (pTransformLocalTransform, pTransformLocalTransform.get(), 
		       localTransform));
        setEnabled(true);
    }

    public void actionPerformed(ActionEvent e) {
	if (edits != null)
	    editor.doEdit(edits);
    }
}
