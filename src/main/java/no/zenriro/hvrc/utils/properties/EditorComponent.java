package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyEditor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.JPanel;

/**
 * EditorComponent is custom designed GUI element to present a property editor on a property (always provided as a {@link PropertyEditor}). It will be
 * used by the property sheet or other consumer of properties. 
 */
public abstract class EditorComponent extends JPanel {

    /** Property editor (can be null) */
    protected PropertyEditor propertyEditor;
    /** Editor component listeners. */
    protected List<EditorComponentListener> listeners;
    
    /**
     * Constructor.
     *
     * @param  propertyEditor  Property editor to use.
     */
    public EditorComponent(PropertyEditor propertyEditor) {
        this.propertyEditor = propertyEditor;
        // Listeners live in a synchronized list. addListener keeps each listener at most once, so
        // each one is notified once per event.
        listeners = Collections.synchronizedList(new ArrayList<>());
        setLayout(new BorderLayout());
    }

    /**
     * Constructor.
     */
    public EditorComponent() {
        this(null);
    }
    
    /**
     * Get property editor.
     *
     * @return  Property editor.
     */
    public PropertyEditor getPropertyEditor() {
        return propertyEditor;
    }

    /**
     * Get value as readable text.
     *
     * @return  Value as readable text.
     */
    public String getAsText() {
        // Returns null by default. Subclasses that show a text field override it to return the
        // shown text.
        return null;
    }

    /**
     * Reset unconfirmed changes and revert to the property editor value.
     */
    public void resetUnconfirmedChanges() {
    }

    /**
     * Add editor listener.
     *
     * @param  listener  Editor listener.
     */
    public void addListener(EditorComponentListener listener) {
        // A null listener is ignored, and so is one that is already registered.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove editor listener.
     *
     * @param  listener  Editor listener.
     */
    public void removeListener(EditorComponentListener listener) {
        listeners.remove(listener);
    }

    /**
     * Get value.
     *
     * @return  Value
     */
    public abstract Object getValue();

    /**
     * Set value.
     *
     * @param  value  Value to set.
     */
    public abstract void setValue(Object value);

    /**
     * Notify listeners.
     *
     * @param  editorComponentEvent  Editor component event.
     */
    protected void notifyListeners(EditorComponentEvent editorComponentEvent) {
        // A null event is dropped without calling anyone. Listeners are called in registration
        // order.
        if (editorComponentEvent != null) {
            for (EditorComponentListener listener : listeners) {
                listener.setEditorComponentEvent(editorComponentEvent);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The base call only toggles this panel. The enabler then reaches every nested child, so
        // the whole editor is enabled or disabled together.
        super.setEnabled(enabled);
        enabler.accept(this, enabled);
    }

    /**
     * Recursive: for each child of a Container it sets the flag and then descends into that child.
     * A child with no children of its own ends that branch.
     */
    private final BiConsumer<Component, Boolean> enabler = (c, b) -> {
        if (c instanceof Container) {
            Component[] components = ((Container)c).getComponents();
            for(int i=0; i < components.length; i++) {
                components[i].setEnabled(b);
                this.enabler.accept(components[i], b);
            }
        }
    };
}
