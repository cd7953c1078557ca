/*
 * Builds and tears down an inspector panel showing editors for one property owner's properties.
 * Setting an owner puts its simple class name in the header and rebuilds the vertical list with
 * one editor per editable property, each wired to the listener given at construction. The editors
 * are kept so their listeners can be detached on rebuild or destroy.
 */
package no.zenriro.hvrc.create.util.rules.ui.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.vred.ui.inspector.Header;
import no.zenriro.hvrc.vred.ui.inspector.Inspectable;
import no.zenriro.hvrc.vred.ui.inspector.VerticalListPanel;

public class RuleInspectable implements Inspectable {
    private PropertyEditorListener listener;
    private List<PropertyEditor> propertyEditors = new ArrayList<>();
    private VerticalListPanel verticalList = new VerticalListPanel();
    private Header header;

    private PropertyOwner owner = null;

    /**
     * Guards destroy so the teardown runs at most once. The teardown turns a rule's visualisation
     * off and nulls the panel, header and listener.
     */
    private boolean isDestroyed = false;

    public RuleInspectable(PropertyEditorListener listener, PropertyOwner owner) {
        this.listener = listener;
        // The header must exist before setPropertyOwner writes into it. This call needs a non-null
        // owner, even though setPropertyOwner accepts null.
        header = new Header("", owner.getClass());
        setPropertyOwner(owner);
    }

    public final void setPropertyOwner(PropertyOwner o) {
        owner = o;
        String headerText = o == null ? "" : o.getClass().getSimpleName();
        header.setHeaderText(headerText);
        populateVerticalList(listener, o);
    }

    public PropertyOwner getPropertyOwner() {
        return owner;
    }

    private void populateVerticalList(PropertyEditorListener l, PropertyOwner o) {
        // Old editors are taken off the panel and detached from their listeners before new ones
        // are made, so a replaced owner's editors stop reporting changes.
        verticalList.removeAll();
        propertyEditors.forEach(PropertyEditor::removeListeners);
        propertyEditors.clear();
        if (o != null) {
            for (Iterator<?> iterator = o.iterator(); iterator.hasNext();) {
                Property p = (Property) iterator.next();
                // A property is shown only if it is marked for the editor and can produce an
                // editor, and properties appear in the owner's iteration order.
                if (p.showInEditor) {
                    PropertyEditor editor = p.createEditor(l);
                    if (editor != null) {
                        verticalList.add(editor.getEditorUI());
                        propertyEditors.add(editor);
                    }
                }
            }
        }
        verticalList.validate();
        verticalList.invalidate();
        verticalList.revalidate();
    }

    @Override
    public JComponent getHeader() {
        return header;
    }

    @Override
    public JComponent getContent() {
        return verticalList;
    }

    @Override
    public void destroy() {
        if(!isDestroyed) {
            if(owner instanceof Rule) {
                // Turn visualisation off, then notify listeners with the previous value.
                boolean visualise = ((Rule)owner).visualise.get();
                ((Rule)owner).visualise.set(false);
                ((Rule)owner).visualise.propertyChanged(visualise);
            }

            listener = null;
            verticalList.removeAll();
            verticalList.revalidate();
            verticalList = null;
            propertyEditors.forEach(PropertyEditor::removeListeners);
            propertyEditors.clear();
            header.removeAll();
            header.revalidate();
            header = null;
            owner = null;
            isDestroyed = true;
        }
    }
}
