/*
 * Swing action that opens the add-component dialog and also receives its OK callback, then builds
 * and inserts the requested component. A plain trigger, such as a menu item or F11, opens a
 * non-modal dialog with this action as its listener. When the dialog fires back, the class name is
 * loaded by reflection and becomes either a simulation component or a Parametric wrapper for Java
 * 3D scene classes. The result goes through the editor's doEdit, either as a new simulation object
 * or onto the chosen existing one, and register keeps one instance per editor.
 */
package no.zenriro.hvrc.vred.debug;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.parametric.j3d.J3DParametricObject;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.AddComponentEdit;
import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.parametric.Parametric;

import org.jogamp.java3d.BranchGroup;

public class ShowAddComponentDialogAction extends AbstractAction {
    private static Map<Editor, ShowAddComponentDialogAction> actions = new HashMap<Editor, ShowAddComponentDialogAction>();
    private Editor editor;

    public ShowAddComponentDialogAction(Editor editor) {
        super(VREditorI18N.get("Add_Component..."));
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        // The event source tells the two roles apart: only the dialog's OK button sends the dialog
        // itself as the source.
        if (e.getSource() instanceof AddComponentDialog) {
            AddComponentDialog source = (AddComponentDialog) e.getSource();
            SimulationObject object = source.getSimulationObject();
            String className = source.getClassName();
            add(source.addToExisting(), object, className);
        } else {
            new AddComponentDialog(editor, false, this).setVisible(true);
        }
    }

    private void add(boolean addToExisting, SimulationObject object, String className) {
        try {
            // Any failure from here on, such as an unknown class name or a failed instantiation,
            // falls to the catch below and is shown with its message.
            Class c = Class.forName(className);
            Object component = null;
            String name = c.getSimpleName();
            // Example: a class "a.b.Foo" that extends SimulationComponent is created by the
            // factory and named from getUniqueName("Foo").
            if (SimulationComponent.class.isAssignableFrom(c)) {
                component = (SimulationComponent) PropertyOwnerFactory.create(c);
                ((SimulationComponent) component).name.set(editor.getWorld().getUniqueName(name));
            } else if (J3DParametricObject.class.isAssignableFrom(c)
                    || BranchGroup.class.isAssignableFrom(c)) {
                // Scene-graph classes are not instantiated here; Parametric only stores the class
                // name and hides that property from the editor.
                Parametric p = new Parametric();
                p.className.set(className);
                p.className.showInEditor = false;
                p.name.set(editor.getWorld().getUniqueName(c.getSimpleName()));
                component = p;
            } else {
                JOptionPane.showMessageDialog(editor.getFrame(),
                        VREditorI18N.get("InvalidClass"),
                        VREditorI18N.get("Error"),
                        JOptionPane.ERROR_MESSAGE);
            }
            // Null only after the invalid-class message, in which case nothing is added.
            if (component != null) {
                if (!addToExisting) {
                    // The new object's transform is also named from the class's simple name
                    // through getUniqueName.
                    SimulationObject newObject = SimulationObject.create();
                    newObject.getTransform().name.set(editor.getWorld().getUniqueName(name));
                    newObject.addComponent((SimulationComponent) component);
                    editor.doEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), newObject));
                } else {
                    editor.doEdit(new AddComponentEdit(object, (SimulationComponent) component, editor.getSelection()));
                }
            }
        } catch (Exception err) {
            JOptionPane.showMessageDialog(editor.getFrame(),
                    VREditorI18N.get("Failed_to_create_component") + " " + err.getMessage(),
                    VREditorI18N.get("Error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Repeated calls for the same editor return the cached instance, so the F11 accelerator is set
     * only once.
     */
    public static ShowAddComponentDialogAction register(Editor editor) {
        ShowAddComponentDialogAction action = actions.get(editor);
        if (action == null) {
            action = new ShowAddComponentDialogAction(editor);
            action.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke("F11"));
            actions.put(editor, action);
        }
        return action;
    }

}
