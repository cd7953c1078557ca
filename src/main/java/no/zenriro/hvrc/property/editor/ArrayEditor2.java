/*
 * Edits an Array property through a single index and value pair rather than one editor per
 * element. A name label and the Size, Index and Value editors are stacked vertically. Changing the
 * index loads that slot into the Value editor. Editing the value or the size builds a new Array in
 * guiValue and sends it through the listener's requestPropertyChange. Notifications from the
 * property resync the size and the shown value through updateTheUI.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;

import no.zenriro.hvrc.property.Array;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;

public class ArrayEditor2 extends EditorPanel implements PropertyChangeListener,
        PropertyEditor {

    private final PropertyEditorListener listener;
    private final Property property;
    private final JLabel name;
    private final Property<Integer> size;
    private final JComponent sizeEditor;
    private final Property<Integer> index;
    private final JComponent indexEditor;
    private final Property value;
    private final JComponent valueEditor;

    /**
     * Copy of the Array as read by the controls.
     */
    private Array guiValue;
    
    /**
     * When we update controls we dont want to bother adjusting the other parts of the controls
     * while this happens.
     */
    boolean ignoreChange = false;

    /**
     * The nested Size, Index and Value editors report to the outer listener. Their local
     * properties notify this editor, and propertyChange tells them apart by event source.
     */
    public ArrayEditor2(PropertyEditorListener listener, Property<Array> property) {
        this.listener = listener;
        this.property = property;
        property.addWeakListener(this);
        guiValue = property.get();

        name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());
        
        DefaultPropertyOwner myProperties = new DefaultPropertyOwner(this);
        size = new Property<Integer>(myProperties, this, "Size", new ObjectSetGet<Integer>(
                Integer.class, 0));
        sizeEditor = size.createEditor(listener).getEditorUI();

        index = new Property<Integer>(myProperties, this, "Index",
                new ObjectSetGet<Integer>(Integer.class, 0));
        indexEditor = index.createEditor(listener).getEditorUI();

        // Typed with the array's element type and starting at null. It is filled by updateTheUI
        // when the index is in range.
        value = new Property(myProperties, this, "Value", new ObjectSetGet(guiValue.elementType,
                null));
        valueEditor = value.createEditor(listener).getEditorUI();

        add(name);
        add(sizeEditor);
        add(indexEditor);
        add(valueEditor);

        setBackground(Color.PINK);
        updateTheUI();
    }

    public void removeListeners() {
        property.removeListener(this);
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

    /**
     * Gives the name label the full width at x 0. Each editor below it is indented 20 pixels with
     * width w - 20. Each row's top is the previous top plus its preferred height plus a 5-pixel
     * gap.
     */
    public void doLayout() {
        System.out.println("f doLayout");
        final JComponent[] c = new JComponent[] {
                name, sizeEditor, indexEditor, valueEditor
        };

        int w = getWidth();
        int y = 0;
        for (int i = 0; i < c.length; i++) {
            JComponent comp = c[i];
            comp.doLayout();
            comp.setBounds(0, y, w, comp.getPreferredSize().height);
            if (i == 0) {
                comp.setBounds(0, y, w, comp.getPreferredSize().height);
            }
            else {
                comp.setBounds(20, y, w - 20, comp.getPreferredSize().height);
            }
            y += comp.getPreferredSize().height + 5;
            System.out.println("y " + y);
        }
    }

    /**
     * Minimum, preferred and maximum sizes are identical, so a layout cannot stretch or shrink the
     * stacked height.
     */
    public Dimension getMinimumSize() {
        return calculateSize();
    }

    public Dimension getPreferredSize() {
        return calculateSize();
    }

    public Dimension getMaximumSize() {
        return calculateSize();
    }

    /**
     * Sums the preferred heights plus a 5-pixel gap after each row, then subtracts the trailing
     * gap. For example, heights 20, 22, 22 and 22 give 106 - 5 = 101, with a reported width of 1.
     */
    private Dimension calculateSize() {
        int h = 0;
        final JComponent[] c = new JComponent[] {
                name, sizeEditor, indexEditor, valueEditor
        };
        for (int i = 0; i < c.length; i++) {
            JComponent comp = c[i];
            h += comp.getPreferredSize().height + 5;
        }
        return new Dimension(1, h - 5);
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getSource() == property) {
            // notification from the property object
            updateTheUI();
        }
        else {
            // notification from the contained editors
            if (ignoreChange) {
                return;
            }

            if (e.getSource() == index) {
                // A new index only changes which slot is shown, so no change is requested.
                updateTheUI();
            }
            else if (e.getSource() == value) {
                Array array = (Array) property.get();
                int i = index.get();
                // Edits made while the index lies outside the array are ignored.
                if (i >= 0 && i < array.array.length) {
                    final Object[] newArray = array.array.clone();
                    newArray[i] = value.get();

                    guiValue = new Array(newArray, array.elementType);
                    updateProperty(array);
                }
            }
            else if (e.getSource() == size) {
                Array array = (Array) property.get();
                // Only sizes from 0 to 999 that differ from the current length are applied. Copied
                // slots keep their values and added slots stay null. For example, length 2 resized
                // to 4 gives [a, b, null, null].
                if (size.get() >= 0 && size.get() < 1000 && size.get() != array.array.length) {
                    final Object[] newArray = new Object[size.get()];
                    System.arraycopy(array.array, 0, newArray, 0, Math.min(size.get(),
                            array.array.length));
                    for (int i = array.array.length; i < size.get(); i++) {
                        newArray[i] = null;
                    }

                    guiValue = new Array(newArray, array.elementType);
                    updateProperty(array);
                }
            }
        }
    }

    private void updateProperty(Array array) {
        listener.requestPropertyChange(property, array, getValueFromUI());
    }

    /**
     * <p>
     * Update the UI from the property
     */
    private void updateTheUI() {
        // Syncs the size with the property's length. The value is reloaded only for an in-range
        // index; otherwise the Value editor keeps whatever it showed before.
        Array array = (Array) property.get();
        size.set(array.array.length);
        int i = index.get();
        if (i >= 0 && i < array.array.length) {
            // Any change event from value.set that arrives during this call is then not treated as
            // a user edit and sent back as a new array.
            ignoreChange = true;
            value.set(array.array[i]);
            ignoreChange = false;
        }
    }

}
