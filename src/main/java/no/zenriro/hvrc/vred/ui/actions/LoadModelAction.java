/*
 * Loads a model through the scene graph system's model loader and adds it to the world as a new
 * simulation object. That object gets a transform, the model and a static mesh collider, added as
 * one undoable edit. Each click starts a new LoaderThread, so loading does not run on the Swing
 * event thread.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.bullet.StaticMeshCollider;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;

public class LoadModelAction extends AbstractAction {

    private final Editor editor;

    public LoadModelAction(Editor editor) {
        super(VREditorI18N.get("Load_Model"));
	this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        new LoaderThread().start();
    }

    class LoaderThread extends Thread {
        public void run() {
	    Model model = ((SceneGraphSystem)
			   editor.getWorld().getSystem(SceneGraphSystem.class))
		.getModelLoader().load(editor);
	    // A null result from the loader means nothing was loaded, and no edit is made.
	    if (model != null) {
		// The file name, with its extension removed by FileUtils.removeExt, names both the model
		// and the new object's transform.
		String name = FileUtils.removeExt(model.getRelativePath().
						  getName());
		model.name.set(name);
		SimulationObject simulationObject = new SimulationObject();
		simulationObject.addComponent(new Transform());
		simulationObject.getTransform().name.set(name);
		simulationObject.addComponent(model);
		simulationObject.addComponent(new StaticMeshCollider());
		AddObjectsEdit edit = new AddObjectsEdit
		    (editor.getSelection(), editor.getWorld(),
		     simulationObject);
		// The AddObjectsEdit is given the editor's selection together with the world.
		editor.doEdit(edit);
	    }
        }
    }
}
