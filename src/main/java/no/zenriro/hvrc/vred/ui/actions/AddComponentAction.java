/*
 * Menu action that creates a component of a configurable type and adds it to a simulation object
 * as an undoable editor edit. Calling set retargets the same action instance and updates its
 * target, enabled state and label together. actionPerformed then instantiates the type through
 * PropertyOwnerFactory, gives it a world-unique name and passes it to the editor.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.AddComponentEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

public class AddComponentAction extends AbstractAction {
    private Editor editor;
    private SimulationObject simObj;
    private Class<? extends SimulationComponent> componentType;


    public AddComponentAction(Editor editor) {
        this(editor, null, null);
    }

    public AddComponentAction(Editor editor, SimulationObject simObj, Class<? extends SimulationComponent> componentType) {
        this.editor = editor;

        set(simObj, componentType);
    }


    public void set(SimulationObject simObj, Class<? extends SimulationComponent> componentType) {
        this.simObj = simObj;
        this.componentType = componentType;

        // The action stays disabled until both an object and a type are known; the one-argument
        // constructor therefore builds a disabled action with an empty label.
        setEnabled(simObj != null && componentType != null);

        String actionName = "";

        if (componentType != null) {
            // For a type whose simple name is Light, the label becomes the translated word for
            // Add, followed by " Light...".
            actionName = VREditorI18N.get("Add") + " " + componentType.getSimpleName() + "...";
        }

        putValue(NAME, actionName);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (simObj != null && componentType != null) {
            try {
                World world = simObj.getWorld();

                // Any failure here, in naming or in building the edit is printed, and nothing is
                // added.
                SimulationComponent simulationComponent = (SimulationComponent) PropertyOwnerFactory.create(componentType);

                // set a unique component name
                simulationComponent.name.set(world.getUniqueName(componentType.getSimpleName()));

                editor.doEdit(new AddComponentEdit(simObj, simulationComponent, editor.getSelection()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
