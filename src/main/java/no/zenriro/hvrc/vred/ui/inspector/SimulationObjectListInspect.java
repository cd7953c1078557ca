/*
 * Builds an inspector that merges the editor-visible components of several simulation objects into
 * one collapsible pane per component class. Each pane edits shared virtual properties that fan
 * changes out to every matching real property. populate walks every object and component, creates
 * one VirtualComponent per class and one virtual property per property name, and records the real
 * properties behind each in virtualPropertyToSlavesMap. EditorListener reads that map to turn an
 * editor change into a batch of SetPropertyEdits. Structure changes on any watched object rebuild
 * every pane, and collapse state is kept by component class so it carries across rebuilds.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.annotation.AnnotationUtils;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.swing.closetab.CloseButton;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;
import no.zenriro.hvrc.utils.util.ObjectUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.DeleteEdit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.StructureAdapter;
import no.zenriro.hvrc.vreng.core.StructureListener;
import no.zenriro.hvrc.vreng.property.EditorSupplier;
import no.zenriro.hvrc.vreng.sg.Transform;

public class SimulationObjectListInspect implements Inspectable {
    private final Header header;
    /**
     * Any property-list change or component attach or detach on a watched object triggers a full
     * rebuild through structureChanged.
     */
    private final StructureListener structureListener = new StructureAdapter() {
        public void propertyListChanged(SimulationComponent component) {
            structureChanged();
        }

        public void componentAttached(SimulationObject parent, SimulationComponent component) {
            structureChanged();
        }

        public void componentDetached(SimulationObject parent, SimulationComponent component) {
            structureChanged();
        }
    };
    private final Editor editor;
    private final EditorListener editorListener = new EditorListener();
    private List<SimulationObject> objectList = new ArrayList<>();
    public final CollapsablePanes panes = new CollapsablePanes();
    /**
     * Maps each virtual property to the real properties it mirrors; cleared at the start of each
     * populate and refilled as the panes are rebuilt.
     */
    Map<Property, List<Property>> virtualPropertyToSlavesMap = new HashMap<>();
    
    /**
     * Keyed by component class rather than by pane so state survives rebuilds; collapsedChildState
     * holds each pane's PropertyState for its property editors.
     */
    Map<Class, Boolean> collapsedState = new HashMap<>();
    Map<Class, Object> collapsedChildState = new HashMap<>();
    
    
    public SimulationObjectListInspect(Editor editor, List<SimulationObject> objectList,
            Function<List<SimulationObject>, JPopupMenu> addMenuProvider) {
        this.editor = editor;
        header = new Header("", SimulationObject.class);
        if (addMenuProvider != null) {
            JButton addButton = new JButton("+");
            addButton.setToolTipText(VREditorI18N.get("AddComponent"));
            addButton.setMargin(new Insets(1,2,1,2));
            // The provider gets this.objectList at click time, and that list instance is only ever
            // refilled in place, so it always reflects the latest setSimulationObjectList call.
            addButton.addActionListener(e -> addMenuProvider.apply(this.objectList).show(addButton, 0, addButton.getHeight()));
            header.add(addButton);
        }        
        setSimulationObjectList(objectList);
    }

    /**
     * Detaches the listener from the previous objects first so they stop triggering rebuilds, then
     * refills the existing list. The header shows the count, so three objects give "3 " plus the
     * localized word.
     */
    public void setSimulationObjectList(List<SimulationObject> objectList) {
        for (SimulationObject simO : this.objectList) {
            simO.removeStructureListener(structureListener);
        }

        this.objectList.clear();
        this.objectList.addAll(objectList);
        this.header.setHeaderText(objectList.size() + " " + VREditorI18N.get("objects"));

        for (SimulationObject simO : this.objectList) {
            simO.addWeakStructureListener(structureListener);
        }

        populate();
    }

    public void structureChanged() {
        // Records collapse state while the old panes still exist, before populate replaces them.
        saveCollapsedState();
        
        populate();
    }

    /**
     * Rebuilds every pane from the current objects and throws away the previous virtual properties
     * and their slave mappings.
     */
    void populate() {
        destroyBindings();
        
        // Insertion order puts panes in the order component classes are first met, walking objects
        // in list order and then each object's components.
        Map<Class, VirtualComponent> virtualComponents = new LinkedHashMap<>();
        Map<Class, Integer> componentTypeCounts = new HashMap<>();

        for (SimulationObject simO : objectList) {
            for (Iterator<SimulationComponent> itr = simO.iterator(); itr.hasNext();) {
                SimulationComponent c = itr.next();
                // Hidden components get no pane and do not add to the count.
                if (!c.showInEditor())
                    continue;
                
                VirtualComponent vc = virtualComponents.get(c.getClass());
                if (vc == null) {
                    vc = PropertyOwnerFactory.create(VirtualComponent.class);
                    vc.type = c.getClass();
                    virtualComponents.put(c.getClass(), vc);
                    componentTypeCounts.put(c.getClass(), 0);
                }
                vc.slaveComponents.add(c);
                // Counts components of this class across all objects, so two objects each holding
                // one component of class X give 2, shown as "(2)" in the pane header.
                componentTypeCounts
                        .put(c.getClass(), componentTypeCounts.get(c.getClass()) + 1);

                for (Iterator<Property> pro = c.iterator(); pro.hasNext();) {
                    Property p = pro.next();
                    if (p.showInEditor) {
                        // Virtual properties are matched by name within one class; the first real
                        // property seen supplies the type, range and initial value.
                        Property vp = vc.getProperty(p.getName());
                        List<Property> slaves = virtualPropertyToSlavesMap.get(vp);
                        // On first sight the null-keyed lookup result is replaced by a fresh slave
                        // list registered under the new virtual property.
                        if (vp == null) {
                            vc.addObjectProperty(p.getName(), p.getType());
                            vp = vc.getProperty(p.getName());
                            vp.clamp(p.getMin(), p.getMax());
                            vp.set(p.get());

                            slaves = new ArrayList<>();
                            virtualPropertyToSlavesMap.put(vp, slaves);
                        }
                        // Any later slave with a different min or max clears the virtual range.
                        // For example, ranges 0..10 and 0..5 leave the virtual property unclamped.
                        if (!Objects.equals(vp.getMin(), p.getMin())
                                || !Objects.equals(vp.getMax(), p.getMax()))
                            vp.clamp(null, null);
                        
                        slaves.add(p);
                    }
                }
            }
        }

        // Saved here too so a direct populate call, as from setSimulationObjectList, still keeps
        // state before removeAll drops the panes.
        saveCollapsedState();
        panes.removeAll();
        for (Map.Entry<Class, VirtualComponent> e : virtualComponents.entrySet()) {
            Class type = e.getKey();
            VirtualComponent vc = e.getValue();
            int count = componentTypeCounts.get(type);
            VirtualComponentPane pane = new VirtualComponentPane(type, vc, count);
            // A class with no recorded state starts collapsed, because isStateCollapsed treats a
            // missing entry as collapsed.
            pane.setCollapsed(isStateCollapsed(type));
            pane.restoreCollapsedState(collapsedChildState.get(type));

            panes.add(pane);
        }

        // Needed because children were swapped after removeAll, and Swing does not lay out or
        // repaint the container by itself.
        panes.revalidate();
        panes.repaint();
    }

    private void saveCollapsedState() {
        for (int i = 0; i < panes.getComponentCount(); i++) {
            if (panes.getComponent(i) instanceof VirtualComponentPane) {
                VirtualComponentPane vPane = (VirtualComponentPane) panes.getComponent(i);
                setCollapsedState(vPane.componentClass, vPane);
            }
        }
    }
    
    private void setCollapsedState(Class componentClass, VirtualComponentPane vPane) {
        collapsedState.put(componentClass, vPane.isCollapsed());
        collapsedChildState.put(componentClass, vPane.saveCollapsedState());        
    }
    
    /**
     * Returns true when nothing is recorded, so newly appearing component types open collapsed.
     */
    boolean isStateCollapsed(Class componentClass) {
        Boolean collapsed = collapsedState.get(componentClass);
        return collapsed == null || collapsed;
    }
    
    /**
     * Stands for all components of one class; slaveComponents feeds the help lookup and the remove
     * action, and type decides whether a remove button is shown.
     */
    static public class VirtualComponent extends DefaultPropertyOwner {
        List<SimulationComponent> slaveComponents = new ArrayList<>();
        Class type;
    }

    /**
     * One instance serves every virtual-property editor of every pane and routes their requests to
     * the slave properties.
     */
    class EditorListener implements PropertyEditorListener, EditorSupplier {
        /**
         * Holds each slave's value from before the first adjust of a sequence, so the final change
         * records that value as the undo value; cleared by requestPropertyChange.
         */
        Map<Property, Object> adjustOldValue = new HashMap<>();

        @Override
        public void requestPropertyAdjust(Property vp, Object oldValue, Object newValue) {
            // Intermediate adjustments are applied directly with redo and never reach the editor's
            // undo history.
            List<Property> slaves = virtualPropertyToSlavesMap.get(vp);
            for (Property p : slaves) {
                if (!adjustOldValue.containsKey(p)) {
                    adjustOldValue.put(p, p.get());
                }
            }

            Edits edits = createEdits(vp, slaves, oldValue, newValue);
            edits.redo();
        }

        @Override
        public void requestPropertyChange(Property vp, Object oldValue, Object newValue) {
            List<Property> slaves = virtualPropertyToSlavesMap.get(vp);
            Edits edits = createEdits(vp, slaves, oldValue, newValue);
            if (edits.size() > 0) {
                editor.getFrame().requestFocusInWindow();
                editor.doEdit(edits);
            }

            adjustOldValue.clear();
        }

        @Override
        public Editor getEditor() {
            return editor;
        }

        /**
         * Example: two slaves at 3 and 5 adjusted to 7 and then 8 hold 3 and 5 in adjustOldValue.
         * The change to 8 then yields edits 3→8 and 5→8, though both already hold 8. The virtual
         * property's own edit is added only when oldValue differs from newValue.
         */
        Edits createEdits(Property vp, List<Property> slaves, Object oldValue, Object newValue) {
            Edits edits = new Edits();
            if (!ObjectUtils.equals(oldValue, newValue)) {
                edits.addEdit(new SetPropertyEdit(vp, oldValue, newValue));
            }
            for (Property p : slaves) {
                Object adjusted = adjustOldValue.get(p);
                // A missing entry means no adjust happened for this slave, so its current value
                // becomes the old value.
                if (adjusted == null)
                    adjusted = p.get();
                // Slaves already at the new value get no edit, so a change matching every slave
                // yields an empty batch.
                if (!ObjectUtils.equals(adjusted, newValue)) {
                    edits.addEdit(new SetPropertyEdit(p, adjusted, newValue));
                }
            }
            return edits;
        }
    }
    
    /**
     * Per-pane saved state: property name mapped to that property editor's own collapse state.
     */
    static class PropertyState {
        Map<String, Object> map = new HashMap<>();
    }

    class VirtualComponentPane extends CollapsablePane implements HasCollapsableChildren {
        private final Class componentClass;
        private final VirtualComponent virtualComponent;
        /**
         * Replaced by the restored instance, so later saves write into the same object that
         * collapsedChildState already holds.
         */
        private PropertyState propState = new PropertyState();
        
        private Map<String, PropertyEditor> editors = new HashMap<>();

        /**
         * Creates one editor per visible virtual property, all wired to the shared editorListener.
         * The header shows the localized class name with the component count.
         */
        VirtualComponentPane(Class type, VirtualComponent vc, Integer count) {
            super();
            this.componentClass = type;
            this.virtualComponent = vc;

            CollapsablePanes cc = new CollapsablePanes();
            cc.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 4));

            for (Iterator<Property> pro = vc.iterator(); pro.hasNext();) {
                Property p = pro.next();
                if (p.showInEditor) {
                    PropertyEditor pe = p.createEditor(editorListener);
                    // Properties without an editor are left out of editors, so no collapse state
                    // is saved for them.
                    if (pe != null) {
                        editors.put(p.getName(), pe);
                        cc.add(pe.getEditorUI(), "growx, wrap");
                    }
                }
            }

            JComponent header = new CollapsableHeader(AnnotationUtils.getI18NClassName(type) + " (" + count + ")");
            Component helpButton = createHelpButton();
            if (helpButton != null) {
                header.add(helpButton);
            }
            // Only SimulationComponent types other than Transform get a remove button.
            if (SimulationComponent.class.isAssignableFrom(vc.type) && !Transform.class.isAssignableFrom(vc.type)) {
                CloseButton removeComponentButton = createRemoveComponentButton(vc);
                header.add(removeComponentButton);
            }

            init(header, cc, null, true);
        }

        /**
         * Uses the first slave component as the help subject for the whole class; returns null
         * when there is no Help service or no help for it.
         */
        private Component createHelpButton() {
            Help help = editor.get(Help.class);
            if (help != null && !virtualComponent.slaveComponents.isEmpty()) {
                SimulationComponent firstSlave = virtualComponent.slaveComponents.get(0);
                if (help.hasHelp(firstSlave)) {
                    return new HeaderButton(e -> help.showHelp(firstSlave), "?");
                }
            }
            return null;
        }
        
        private CloseButton createRemoveComponentButton(VirtualComponent vc) {
            CloseButton closeButton = new CloseButton();
            closeButton.setToolTipText(VREditorI18N.get("Remove_Component"));
            closeButton.addActionListener(e -> removeComponent(vc));
            
            return closeButton;
        }

        /**
         * One DeleteEdit removes every component of this class across all inspected objects.
         */
        private void removeComponent(VirtualComponent vComponent) {
            editor.doEdit(new DeleteEdit(editor.getSelection(), editor.getWorld(), vComponent.slaveComponents));
        }
        
        @Override
        public Object saveCollapsedState() {
            // Only editors with collapsible children contribute entries; others leave propState
            // unchanged.
            for (String name : editors.keySet()) {
                PropertyEditor editor = editors.get(name);
                if (editor instanceof HasCollapsableChildren) {
                    propState.map.put(name, ((HasCollapsableChildren) editor).saveCollapsedState());
                }
            }
            
            return propState;
        }

        @Override
        public void restoreCollapsedState(Object state) {
            // Anything other than a PropertyState, including null for a class seen for the first
            // time, is ignored and leaves the fresh empty state.
            if (state instanceof PropertyState) {
                propState = (PropertyState)state;
                
                for (String name : propState.map.keySet()) {
                    PropertyEditor editor = editors.get(name);
                    // Names with no editor in this pane give null here, fail the instanceof test
                    // and are skipped.
                    if (editor instanceof HasCollapsableChildren) {
                        Object childState = propState.map.get(name);
                        ((HasCollapsableChildren) editor).restoreCollapsedState(childState);
                    }
                }
            }
        }
    }

    @Override
    public JComponent getContent() {
        return panes;
    }

    @Override
    public JComponent getHeader() {
        return header;
    }

    @Override
    public void destroy() {
    }

    private void destroyBindings() {
        virtualPropertyToSlavesMap.clear();
    }
}
