/*
 * Gives a TransformTool what it needs to edit one CSG node. The view and view platform come from
 * the editor's training viewer, which also receives the tool's pick geometry. The selection holds
 * only the node passed to setCurrentCsgNode. The tool reports results through setChanges, which
 * turns them into property edits and hands them to the editor as one combined edit.
 */
package no.zenriro.hvrc.vreng.csg;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.j3d.Transformable;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.tools.PickPlane;
import no.zenriro.hvrc.vred.tools.PickQuad;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;
import no.zenriro.hvrc.vred.tools.transform.TransformToolUser;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.View;

public class CsgTransformToolUser implements TransformToolUser
{
	// ==============================================================================
	// Constructors
	// ==============================================================================

	Editor editor;
	
	/*
	 * Constructor
	 */
	public CsgTransformToolUser(Editor editor)
	{
		this.editor = editor;
	}

	// ==============================================================================
	// Public methods
	// ==============================================================================

	private CsgNode currentTransformableCsgNode = null;

	/**
	 * Passing null clears the selection; getSelection then returns an empty list.
	 */
	public void setCurrentCsgNode(CsgNode currentTransformableCsgNode)
	{
		this.currentTransformableCsgNode = currentTransformableCsgNode;
	}

	// ==============================================================================
	// Implementation of TransformToolUser
	// ==============================================================================

	public PickPlane createPickPlane()
	{
		PickQuad pickPlane = new PickQuad(getView());
		// The quad's branch group is added to the viewer scene on every call, so each call adds
		// another one.
		addBranchGroup(pickPlane.pickPlaneBG);
		return pickPlane;
	}

	@Override
	public View getView()
	{
		return editor.getTrainingViewer().getView();
	}

	@Override
	public Node getViewNode()
	{
		return editor.getTrainingViewer().getViewingPlatform();
	}

	@Override
	public void addBranchGroup(BranchGroup bg)
	{
		editor.getTrainingViewer().addGeometry(bg);
	}

	@Override
	public List<Transformable> getSelection()
	{
		// A new list is built on each call, holding zero or one node.
		List<Transformable> selection = new ArrayList<>();
		if (currentTransformableCsgNode != null)
			selection.add(currentTransformableCsgNode);

		return selection;
	}

	@Override
	public void setChanges(List<TransformTool.Change> changes)
	{
		Edits edits = new Edits();
		for (TransformTool.Change change : changes)
		{
			// Changes for anything that is not a CsgNode, or with missing before or after data,
			// are skipped without notice.
			if (change.transformable instanceof CsgNode && change.oldTransformData != null && change.newTransformData != null)
			{
				CsgNode csgNode = (CsgNode) change.transformable;
				// All four properties get an edit even if only one of them changed, so one edit
				// carries translation, rotation (Euler degrees), scale and pivot together.
				edits.addEdit(new SetPropertyEdit(csgNode.translation, change.oldTransformData.translation, change.newTransformData.translation));
				edits.addEdit(new SetPropertyEdit(csgNode.rotation, change.oldTransformData.eulerDeg, change.newTransformData.eulerDeg));
				edits.addEdit(new SetPropertyEdit(csgNode.scale, change.oldTransformData.scale, change.newTransformData.scale));
				edits.addEdit(new SetPropertyEdit(csgNode.pivot, change.oldTransformData.pivot, change.newTransformData.pivot));
			}
		}

		// Only submitted when at least one edit was collected, so an empty or fully skipped change
		// list sends nothing to the editor.
		if (edits.size() > 0)
			editor.doEdit(edits);
	}

}
