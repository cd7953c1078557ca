/*
 * Edits a property that holds an Array, inside a collapsible pane that shows a size editor
 * followed by one nested editor per element. Changing the size or any element builds a new Array
 * in guiValue and passes it, with the current value, to the listener's requestPropertyChange. The
 * property is never written here. When the property later reports a change, updateTheUI resizes
 * the element list, rebuilds element editors whose value differs, and keeps each pane's collapsed
 * state across the rebuild.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

import no.zenriro.hvrc.property.Array;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;
import no.zenriro.hvrc.utils.util.ObjectUtils;

public class ArrayEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor, HasCollapsableChildren {

    private final PropertyEditorListener listener;
    private Object application;

    /**
     * Our own property.
     */
    private final Property arrayProperty;
    /**
     * Local Integer property for the element count. Its changes reach propertyChange with size as
     * the event source, where they resize the array.
     */
    private final Property<Integer> size;
    private final JComponent sizeEditor;

    /**
     * Holds the size editor at position 0 and the element editors at positions 1 to n, so
     * addElement places element i at position i + 1.
     */
    private final CollapsablePanes content = new CollapsablePanes();

    /**
     * Copy of the Array as read by the controls.
     */
    private Array guiValue;
    private ArrayProperties arrayProperties;

    CollapsablePane collapsablePane;

    /**
     * When set, changes from the contained editors are ignored.
     */
    boolean ignoreChange = false;

    /**
     * Construction order matters. arrayProperties, size and collapsablePane must all exist before
     * updateTheUI runs at the end, because it saves the collapse state and then creates the
     * element editors. The property's value must not be null, since its array length is read at
     * once.
     */
    public ArrayEditor(PropertyEditorListener listener, Object application, Property<Array> property) {
        arrayProperties = new ArrayProperties();
        this.listener = listener;
        this.application = application;
        this.arrayProperty = property;
        property.addWeakListener(this);
        guiValue = property.get();

        DefaultPropertyOwner myProperties = new DefaultPropertyOwner(this);
        size = new Property<Integer>(myProperties, this, "Size", new ObjectSetGet<Integer>(
                Integer.class, guiValue.array.length));
        // The size editor reports to a SetDirectly instance instead of the outer listener.
        sizeEditor = size.createEditor(new SetDirectly()).getEditorUI();

        content.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        content.add(sizeEditor);
        final CollapsableHeader header = new CollapsableHeader(property.getDisplayName());
        header.setOpaque(false);
        collapsablePane = new CollapsablePane(
                header,
                content,
                true);
        setLayout(new BorderLayout());
        add(collapsablePane, BorderLayout.CENTER);

        setBackground(Color.PINK);
        // Builds the first set of element editors from the property's current value.
        updateTheUI();
    }

    public void removeListeners() {
        arrayProperty.removeListener(this);
    }

    public JComponent getEditorUI() {
        return this;
    }

    /**
     * Returns the array value as edited in the UI.
     */
    protected Object getValueFromUI() {
        return guiValue;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getSource() == arrayProperty) {
            // notification from the property object
            updateTheUI();
        }
        else {
            // notification from the contained editors
            if (ignoreChange) {
                return;
            }

            if (e.getSource() == size) {
                final Array array = (Array) arrayProperty.get();
                // Supplies default values for new slots. When no type is found for the element
                // type, new slots stay null.
                final PropertyType type = PropertyType.get(array.elementType, null);

                // Only sizes from 0 to 999 that differ from the current length are applied; any
                // other value is ignored. For example, length 3 resized to 5 copies three elements
                // and fills slots 3 and 4 with type.newInstance(). Resized to 2, it copies the
                // first two elements and the fill loop does not run.
                if (size.get() >= 0 && size.get() < 1000 && size.get() != array.array.length) {
                    final Object[] newArray = new Object[size.get()];
                    System.arraycopy(array.array, 0, newArray, 0, Math.min(size.get(),
                            array.array.length));
                    for (int i = array.array.length; i < size.get(); i++) {
                        newArray[i] = type != null ? type.newInstance() : null;
                    }

                    guiValue = new Array(newArray, array.elementType);
                    updateProperty(array);
                }
            }
        }
    }

    /**
     * Sends the property's current Array as the old value and guiValue as the new one. The display
     * is refreshed only when the property itself fires a change.
     */
    private void updateProperty(Array array) {
        listener.requestPropertyChange(arrayProperty, array, getValueFromUI());
    }

    /**
     * <p>
     * Update the UI from the property
     */
    private void updateTheUI() {
        final Array array = (Array) arrayProperty.get();
        // Keeps the size editor in step when the length changes from outside.
        size.set(array.array.length);
        
        // Element editors may be removed and re-created by update, which would lose their
        // collapsed state. The state is captured first and reapplied by element index afterwards.
        final Object savedState = saveCollapsedState();
        arrayProperties.update(array);
        restoreCollapsedState(savedState);
        
        revalidate();
        repaint();
    }

    /**
     * Returns a CollapsedState holding this pane's flag and one entry per element. The entry is
     * null when that element's editor has no collapsible children.
     */
    public Object saveCollapsedState() {
        if (arrayProperties != null) {
            Object[] a=new Object[arrayProperties.elements.size()];
            for (int i=0; i<a.length; i++) {
                EditorElement ee=arrayProperties.elements.get(i);
                if (ee.editor instanceof HasCollapsableChildren) {
                    a[i]=((HasCollapsableChildren)ee.editor).saveCollapsedState();
                }
            }
            return new CollapsedState(collapsablePane.isCollapsed(),a);
        } else {
            return new CollapsedState(collapsablePane.isCollapsed(),new Object[0]);
        }
    }
    
    /**
     * Ignores anything that is not a CollapsedState. It restores only the first min(saved,
     * current) elements, so elements added since the save keep their default state.
     */
    public void restoreCollapsedState(Object o) {
        if (o instanceof CollapsedState) {
            final CollapsedState state=(CollapsedState)o;
            collapsablePane.setCollapsed(state.collapsed);
            for (int i=0; i<Math.min(state.elementState.length,arrayProperties.elements.size()); i++) {
                EditorElement ee=arrayProperties.elements.get(i);
                if (ee.editor instanceof HasCollapsableChildren) {
                    ((HasCollapsableChildren)ee.editor).restoreCollapsedState(state.elementState[i]);
                }
            }
        }
    }

    /**
     * Objects of this class keeps track of the element values in the array. For each element it
     * makes a Property instance and creates the editor UI.
     */
    class ArrayProperties extends DefaultPropertyOwner {

        /**
         * One EditorElement per array slot, in array order.
         */
        List<EditorElement> elements = new ArrayList<EditorElement>();

        /**
         * Trims surplus elements from the end, then appends missing ones, then replaces every
         * element whose property value no longer equals the array slot. For example, four elements
         * and a two-slot array remove elements 3 and 2. The two that remain are then compared and
         * re-created if their values differ.
         */
        public void update(Array array) {
            while (elements.size() > array.array.length) {
                removeElement(elements.get(elements.size() - 1));
            }

            while (elements.size() < array.array.length) {
                int index = elements.size();
                addElement(array, index, array.array[index]);
            }

            for (int i = 0; i < array.array.length; i++) {
                EditorElement element = elements.get(i);
                if (!ObjectUtils.equals(element.property.get(), array.array[i])) {
                    // Removal followed by addElement at the same index keeps both the list order
                    // and the content position i + 1.
                    removeElement(element);
                    addElement(array, i, array.array[i]);
                }
            }
        }

        private void addElement(Array array, int index, Object o) {
            // Creates a property owned by this ArrayProperties, named after the slot index, with
            // the array's element type and the slot's value.
            Property property = addObjectProperty("Element " + index, array.elementType, o);
            EditorElement ee = new EditorElement(property, index);

            // position after the size editor
            final int pos = index + 1;
            if (ee.editor != null) {
                content.add(ee.editor.getEditorUI(), "growx, wrap 0", pos);
            }
            else {
                content.add(new JLabel("Failed to create editor"), pos);
            }

            elements.add(index, ee);
        }

        /**
         * Removes the element from the list and its editor UI from the pane, then unregisters the
         * editor's listeners through destroy.
         */
        void removeElement(EditorElement element) {
            elements.remove(element);
            if (element.editor != null) {
                JComponent comp = element.editor.getEditorUI();
                collapsablePane.getContent().remove(comp);
            }
            element.destroy();
        }
    }

    /**
     * Serves as the listener for one element's nested editor. Its index is fixed when it is
     * created and matches the slot it edits.
     */
    class EditorElement implements PropertyEditorListener {
        public Property property;
        public PropertyEditor editor;
        private int index;

        EditorElement(Property property, int index) {
            this.property = property;
            this.index = index;

            final PropertyType type = property.getPropertyType();
            if (type != null) {
                // Passing this element as the listener routes the nested editor's change requests
                // into requestPropertyChange below.
                editor = type.createEditor(this, application, property);
            }
        }

        /**
         * Adjust requests from element editors are dropped.
         */
        public void requestPropertyAdjust(Property property, Object oldValue, Object newValue) {
        }

        /**
         * A request for another property, such as one nested inside the element, is forwarded
         * unchanged to the outer listener. A request for this element replaces only its slot in a
         * copy of the array. For example, [a, b, c] with element 1 set to x becomes a request for
         * [a, x, c].
         */
        public void requestPropertyChange(Property property, Object oldValue, Object newValue) {
            if (property != this.property) {
                listener.requestPropertyChange(property, oldValue, newValue);
            }
            else {
                Array array = (Array) arrayProperty.get();
                // The clone leaves the property's current array untouched, so it can still be
                // passed as the old value.
                final Object[] newArray = array.array.clone();
                newArray[this.index] = newValue;

                guiValue = new Array(newArray, array.elementType);
                updateProperty(array);
            }
        }

        public void destroy() {
            if(editor!=null)editor.removeListeners();
        }

    }
        
    /**
     * The pane's collapsed flag, plus one saved state per element, indexed by element position.
     */
    class CollapsedState {
        boolean collapsed;
        Object[] elementState;
        
        public CollapsedState(boolean collapsed, Object[] elementState) {
            this.collapsed=collapsed;
            this.elementState=elementState;
        }
    }

}
