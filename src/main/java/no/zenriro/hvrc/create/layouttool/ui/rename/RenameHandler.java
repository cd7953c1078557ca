/*
 * Asks for a new object name and, if it differs, applies it to the scene object and records the
 * change. The two-argument rename only passes the current name, a localized prompt, a title and
 * the parent component to UniqueIdFactory.validateName. The three-argument one then renames the
 * object, swaps the registered name and notifies the SceneController.
 */
package no.zenriro.hvrc.create.layouttool.ui.rename;

import java.awt.Component;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;

public class RenameHandler {

    public static String rename(TransformObject object, SceneController sceneController, Component parent) {

        String newName = rename(object.getName(), parent);
        String oldName = object.getName();

        // A null or unchanged result leaves the object, the name registry and the controller
        // untouched, but it is still returned to the caller.
        if (newName != null && !newName.equals(oldName)) {
            object.setName(newName);
            UniqueIdFactory.addName(newName, false);
            UniqueIdFactory.removeName(oldName);

            sceneController.setChangedObject(object, LayoutToolI18N.getString("Rename"));
        }

        return newName;
    }

    public static String rename(String oldName, Component parent) {
        return UniqueIdFactory.validateName(oldName, LayoutToolI18N.getString("Please_enter_a_object_name") + ":",
                LayoutToolI18N.getString("Rename_Object"), parent);
    }

}
