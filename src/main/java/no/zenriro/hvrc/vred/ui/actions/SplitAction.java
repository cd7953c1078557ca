/*
 * Opens a dialog for choosing nodes of a model to split off. While the dialog runs it shows a
 * preview box for each chosen node in the 3D view, and on confirmation it applies a SplitEdit with
 * the given cloner. The model is held through a weak reference, so if it has been collected both
 * methods return at once. The action is also the dialog's visualiser, and the widget field holds
 * the single preview currently attached.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.SplitEdit;
import no.zenriro.hvrc.vred.edit.SplitEdit.Cloner;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.ui.split.SplitDialog;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.j3d.SplitPreviewBox;
import no.zenriro.hvrc.vreng.sg.Model;

import org.jogamp.java3d.BranchGroup;

public class SplitAction extends AbstractAction implements SplitDialog.SplitVisualiser {
    private final Editor editor;
    private final WeakReference<Model> modelToSplitRef;
    private final Cloner cloner;
    private Widget3D widget;

    public SplitAction(Editor editor, Model modelToSplit, Cloner cloner) {
        super(VREditorI18N.get("Split..."));
	this.editor = editor;
	this.cloner = cloner;
	// The enabled state is fixed at construction from whether a model was given.
	setEnabled(modelToSplit != null);
	this.modelToSplitRef = new WeakReference<Model>(modelToSplit);
    }

    public void actionPerformed(ActionEvent actionEvent) {
	Model model = modelToSplitRef.get();
	if (model == null)
	    return;
	SplitDialog dlg = new SplitDialog(editor.getFrame());
	dlg.splitVisualiser = this;
	// The edit is made only when the dialog's show returns true; in every case the preview is
	// cleared afterwards.
	if (dlg.show(model)) {
	    String[] nodeDefs = dlg.getSelectedNodeNames();
	    World world = editor.getWorld();
	    SplitEdit splitEdit = new SplitEdit(editor.getSelection(), world, model, cloner, nodeDefs);
	    editor.doEdit(splitEdit);
	}
	// An empty array detaches the current preview and attaches an empty group in its place.
	visualise(new String[0]);
    }

    public void visualise(String[] nodeNames) {
	Model model = modelToSplitRef.get();
	if (model == null)
	    return;
	// Detaching first keeps at most one preview widget in the viewer; each call rebuilds it from
	// scratch, with one SplitPreviewBox per node name.
	if (widget != null) {
	    widget.detach();
	    widget = null;
	}
	BranchGroup g = SGUtils.createBranchGroup();
	for (String nodeName : nodeNames)
	    g.addChild(new SplitPreviewBox(model, nodeName));
	widget = new Widget3D(g);
	editor.getTrainingViewer().addGeometry(widget);
    }
}
