/*
 * Edits an arbitrary object property by reflecting over the declared fields of a given class, with
 * one nested editor per field inside a collapsible pane. Each field value is mirrored into a
 * DefaultPropertyOwner. A sub-editor's request becomes a request for the whole object: the current
 * value is cloned, the new field value is written into the clone, and the old and new objects go
 * to the outer listener. Outer property events copy the fields back into the mirrored properties
 * on the event thread. Collapsed state is saved and restored recursively through children that
 * support it.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;
import no.zenriro.hvrc.utils.util.ReflectUtil;

public class ReflectionEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor, HasCollapsableChildren {

    private PropertyEditorListener listener;
    private Property<Object> property;

    private final Class type;
    private CollapsablePane collapsablePane;

    /**
     * Sub-editors keyed by field name, used for listener teardown and for collapsed-state lookup.
     */
    private final Map<String, PropertyEditor> propertyEditors = new HashMap<>();

    /**
     * Saved collapsed state: this pane's flag plus the states of sub-editors that have collapsible
     * children, keyed by field name.
     */
    class CollapsedState {
        boolean collapsed;
        Map<String, Object> fieldStates;

        public CollapsedState(boolean collapsed, Map<String, Object> fieldStates) {
            this.collapsed = collapsed;
            this.fieldStates = fieldStates;
        }
    }

    DefaultPropertyOwner defaultPropertyOwner = new DefaultPropertyOwner();

    public ReflectionEditor(PropertyEditorListener listener, Object object, Property<Object> property, Class type) {
        this.listener = listener;
        this.property = property;
        this.type = type;

        Object o = property.get();
        Field[] fields = type.getDeclaredFields();
        for (Field field : fields) {
            Object value = null;
            try {
                // Fields are read from the property's current value. A field whose read throws,
                // such as an inaccessible one, is printed and left out, so it gets neither a
                // property nor an editor.
                value = field.get(o);
                if (value != null) {
                    defaultPropertyOwner.addObjectProperty(field.getName(), value);
                } else {
                    // A null field is registered with its declared class instead of a value.
                    defaultPropertyOwner.addObjectProperty(field.getName(), field.getType());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        property.addWeakListener(this);

        CollapsableHeader collapsableHeader = new CollapsableHeader(property.getDisplayName());
        collapsableHeader.setOpaque(false);

        CollapsablePanes content = new CollapsablePanes();
        content.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        for (Property p : defaultPropertyOwner.getProperties()) {
            PropertyEditor roundEditor = p.getPropertyType().createEditor(new PropertyEditorListener() {
                @Override
                public void requestPropertyAdjust(Property property, Object oldValue, Object newValue) {

                    // Inside this listener, property is the sub-property, so the outer object
                    // property has to be reached through ReflectionEditor.this.
                    Object ot = ReflectionEditor.this.property.get();
                    // The current object is cloned rather than modified, so the outer listener
                    // receives the untouched original as old value and the clone with one changed
                    // field as new value.
                    Object o = ReflectUtil.clone(ot);

                    try {
                        // The sub-property's name is the field name it was created from, which
                        // ties the request back to that field; if the write fails, the unmodified
                        // clone is still forwarded.
                        Field localTranslation = ReflectionEditor.this.type.getDeclaredField(property.getName());
                        localTranslation.set(o, newValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    listener.requestPropertyAdjust(ReflectionEditor.this.property, ot, o);
                }

                @Override
                public void requestPropertyChange(Property property, Object oldValue, Object newValue) {

                    Object ot = ReflectionEditor.this.property.get();
                    Object o = ReflectUtil.clone(ot);

                    try {
                        Field localTranslation = ReflectionEditor.this.type.getDeclaredField(property.getName());
                        localTranslation.set(o, newValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    listener.requestPropertyChange(ReflectionEditor.this.property, ot, o);
                }
            }, object, p);

            JComponent editorUI = roundEditor.getEditorUI();
            content.add(editorUI);
            propertyEditors.put(p.getName(), roundEditor);
        }

        collapsablePane = new CollapsablePane(collapsableHeader, content, true);

        setLayout(new BorderLayout());
        add(collapsablePane, BorderLayout.CENTER);
    }

    public void removeListeners() {
        property.removeListener(this);

        for (PropertyEditor pe : propertyEditors.values()) {
            pe.removeListeners();
        }
    }

    public JComponent getEditorUI() {
        return this;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        UIUtils.invokeInEDT(()->{
            Object ot = property.get();
            Field[] fields = type.getDeclaredFields();
            for (Field field : fields) {
                try {
                    // Fields without a mirrored property, such as ones that failed to read during
                    // construction, are skipped.
                    Property p = defaultPropertyOwner.getProperty(field.getName());
                    if(p != null){
                        p.set(field.get(ot));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The enabled state follows the outer property's read-only flag on every event.
            setEnabled(!property.isReadOnly());
        });
    }

    @Override
    public Object saveCollapsedState() {
        final Map<String, Object> fieldStates = new HashMap<>();

        Iterator<Map.Entry<String, PropertyEditor>> it = propertyEditors.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, PropertyEditor> entry = it.next();
            PropertyEditor propertyEditor = entry.getValue();

            if( propertyEditor instanceof HasCollapsableChildren){
                HasCollapsableChildren hcc = (HasCollapsableChildren)propertyEditor;
                // Only children with collapsible state are recorded; other sub-editors are absent
                // from the map.
                fieldStates.put(entry.getKey(), hcc.saveCollapsedState());
            }
        }

        return new CollapsedState((collapsablePane.isCollapsed()), fieldStates);
    }

    @Override
    public void restoreCollapsedState(Object o) {

        // Anything other than a CollapsedState, including null, is ignored. Saved names with no
        // matching editor look up null and fail the instanceof check.
        if(o instanceof CollapsedState){
            CollapsedState collapsedState = (CollapsedState)o;

            collapsablePane.setCollapsed(collapsedState.collapsed);

            Iterator<Map.Entry<String, Object>> iterator = collapsedState.fieldStates.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, Object> entry = iterator.next();
                PropertyEditor propertyEditor = propertyEditors.get(entry.getKey());
                if( propertyEditor instanceof HasCollapsableChildren){
                    HasCollapsableChildren hcc = (HasCollapsableChildren)propertyEditor;
                    hcc.restoreCollapsedState(entry.getValue());
                }
            }
        }
    }

}
