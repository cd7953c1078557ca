/*
 * Action that places a start position in the world as one undoable edit. The new simulation object
 * carries a Model that points to a male avatar file and a PropertyMap entry Spawn set to "true",
 * and it is moved to the given point.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.metadata.PropertyMap;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Model;

import org.jogamp.vecmath.Tuple3f;

public class AddStartPositionAction extends AbstractAction {
    private final Editor editor;
    private final Tuple3f position;

    public AddStartPositionAction(Editor editor, Tuple3f position) {
        this.editor = editor;
        this.position = position;

        setEnabled(position != null);

        putValue(NAME, VREditorI18N.get("Add") + " " + VREditorI18N.get("Start_Position"));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (position == null)
            return;

        // The extra component types are passed to create, so getComponent can fetch them on the
        // next lines.
        SimulationObject simObj = SimulationObject.create(Model.class, PropertyMap.class);
        // The path is project-relative and tagged as a model file.
        simObj.getComponent(Model.class).relativePath.set(new RelativePath("hidden/manikin/Male_Avatar.wrl", FileType.MODEL));
        // The value is stored as the string "true", not as a boolean.
        simObj.getComponent(PropertyMap.class).put("Spawn", "true");

        simObj.getTransform().name.set(VREditorI18N.get("Start_Position"));
        simObj.getTransform().localTranslation.set(position);

        editor.doEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), simObj));
    }
}
