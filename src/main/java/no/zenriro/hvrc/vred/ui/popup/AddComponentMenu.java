package no.zenriro.hvrc.vred.ui.popup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.annotation.AnnotationUtils;
import no.zenriro.hvrc.vred.edit.AddComponentEdit;
import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

/**
 * Collects menu entries in order and can build them into a JMenu or a JPopupMenu. Each build
 * creates a new menu, but the same Action instances are reused across builds.
 */
public class AddComponentMenu {

    private final Editor editor;
    private final Collection<SimulationObject> selectedObjects;

    /**
     * Items of this add component menu. Each item can be either of:
     * <ul>
     * <li>{@link JMenu} provides hierarchy.
     * <li>{@link Action} creates an actual menu item.
     * <li><code>null</code> null indicates a line separator.
     * </ul>
     */
    private final List<Object> items = new ArrayList<>();

    public AddComponentMenu(Editor editor, Collection<SimulationObject> selectedObjects) {
        this.editor = editor;
        // The selection is copied here, so later changes to the caller's collection do not affect
        // the actions created by this menu.
        this.selectedObjects = new ArrayList<>(selectedObjects);
    }

    public void addSeparator() {
        items.add(null);
    }

    public void add(JMenu menu) {
        items.add(menu);
    }

    /**
     * Adds a component which class is <code>componentClass</code> to the selected objects
     * or, if no object is selected or <code>wrapInObject</code> to the editor
     *
     * @param componentClass new component's class, (<code>null</code> means a separator)
     * @param initialiser    initialises the new component before it is added to the scene
     *                       (if <code>null</code>, no initialisation is made)
     * @param wrapInObject   if <code>true</code>, add component to a new SimulationObject
     *                       to be added the 3D scene.
     */
    public void add(Class componentClass, final ComponentInitialiser initialiser, final boolean wrapInObject) {
        // A null class is stored as a separator, the same as addSeparator().
        if (componentClass == null) {
            items.add(null);
            return;
        }
        final Class finalComponentClass = componentClass; // because of inner class
        AbstractAction action = new AbstractAction(AnnotationUtils.getI18NClassName(componentClass)) {
            public void actionPerformed(ActionEvent actionEvent) {
                createAndDoComponentEdits(
                        editor, selectedObjects, initialiser, wrapInObject, finalComponentClass);
            }
        };
        // Without wrapInObject and with no selection, createAndDoComponentEdits would return
        // without any edit, so the item is disabled instead.
        action.setEnabled(wrapInObject || selectedObjects.size() > 0);
        items.add(action);
    }

    public JMenu createMenu(String name) {
        JMenu menu = new JMenu(name);
        // Action must be tested before Component. A JMenu is a Component and goes through the
        // second branch, and null becomes a separator.
        for (Object item : items) {
            if (item instanceof Action) {
                menu.add((Action) item);
            } else if (item instanceof Component) {
                menu.add((Component) item);
            } else {
                menu.addSeparator();
            }
        }
        return menu;
    }

    public JPopupMenu createPopup() {
        JPopupMenu popupMenu = new JPopupMenu();
        // Same mapping as createMenu: Action first, then Component (including JMenu), otherwise a
        // separator.
        for (Object item : items) {
            if (item instanceof Action) {
                popupMenu.add((Action) item);
            } else if (item instanceof Component) {
                popupMenu.add((Component) item);
            } else {
                popupMenu.addSeparator();
            }
        }
        return popupMenu;
    }

    /**
     * Create the component of class and, if addToScene, wrap it in a new object per selected
     * object (or a single new object if none is selected) added to the scene; otherwise add it
     * to each selected object.
     */
    private static void createAndDoComponentEdits(Editor editor,
                                                  Collection<SimulationObject> objects,
                                                  ComponentInitialiser initialiser,
                                                  boolean addToScene,
                                                  Class componentClass) {
        // Every edit built below goes into this one Edits, which is passed to doEdit once at the
        // end.
        Edits edits = new Edits();

        if (addToScene) { // create new object with component and add it to the scene
            if (objects.size() > 0) { // for each selected object
                for (SimulationObject selectedObject : objects) {
                    if (selectedObject != null) {
                        // Each selected object gets its own wrapper and its own new component. The
                        // initialiser sees the wrapper as holder, not the selected object.
                        SimulationObject wrapperObject =
                                createWrappedObject(editor, initialiser, componentClass);

                        // asign same transform as in selected object
                        wrapperObject.getTransform().parentLocal.set(
                                selectedObject.getTransform());

                        edits.addEdit(new AddObjectsEdit(
                                editor.getSelection(), editor.getWorld(), wrapperObject));
                    }
                }
            } else { // no selected object, new wrapper must not inherit any transform
                SimulationObject wrapperObject =
                        createWrappedObject(editor, initialiser, componentClass);

                edits.addEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), wrapperObject));
            }
        } else { // add component of class to existing object(s)
            if (objects.size() > 0) {
                for (SimulationObject selectedObject : objects) {
                    if (selectedObject != null) {
                        // The initialiser runs before the component is attached. The component is
                        // only added to selectedObject through AddComponentEdit.
                        SimulationComponent component =
                                createComponent(editor, selectedObject, initialiser, componentClass);

                        edits.addEdit(new AddComponentEdit(
                                selectedObject, component, editor.getSelection()));
                    }
                }
            } else {
                // if no selected objects do nothing
                return;
            }
        }
        editor.doEdit(edits);
    }

    private static SimulationObject createWrappedObject(Editor editor,
                                                        ComponentInitialiser initialiser,
                                                        Class componentClass) {
        // create new object with new component
        SimulationObject wrapperObject = SimulationObject.create();
        // The component gets its name inside createComponent, so line 165 can copy that name to
        // the wrapper's transform.
        SimulationComponent component = createComponent(editor, wrapperObject, initialiser, componentClass);
        wrapperObject.addComponent(component);
        wrapperObject.getTransform().name.set(component.name.get());
        return wrapperObject;
    }

    private static SimulationComponent createComponent(Editor editor,
                                                       SimulationObject componentHolder,
                                                       ComponentInitialiser initialiser,
                                                       Class componentClass) {
        // create new component
        final SimulationComponent component = (SimulationComponent) PropertyOwnerFactory.create(componentClass);
        // The name is the translated class name with spaces removed, e.g. "Point Light" becomes
        // "PointLight".
        component.name.set(removeWhitespaces(AnnotationUtils.getI18NClassName(componentClass)));
        // initialise new component
        if (initialiser != null) {
            // This runs after the name is set, so the initialiser may overwrite it. It also runs
            // before the component is added to componentHolder.
            initialiser.init(editor, componentHolder, component);
        }
        return component;
    }

    private static String removeWhitespaces(String string) {
        // Only plain space characters are removed. Tabs and other whitespace stay in the name.
        return string.replaceAll("[ ]*", "");
    }

    /**
     * Called once for each created component, before that component is added to componentHolder.
     */
    public interface ComponentInitialiser {
        void init(Editor editor, SimulationObject componentHolder, SimulationComponent component);
    }
}
