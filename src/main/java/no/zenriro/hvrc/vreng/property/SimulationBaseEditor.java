/*
 * Edits a property that refers to a simulation object or component. It uses a combo box listing
 * the world's candidates of the property's type, plus a leading "none" entry. The list is rebuilt
 * when the world's structure changes or a new filter is set, and the selection follows the
 * property through propertyChange. Selection, focus loss and mouse-wheel steps go through
 * updateProperty, which asks the PropertyEditorListener for a change only when the value differs
 * by identity.
 */
package no.zenriro.hvrc.vreng.property;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.PropertyEditorUI;
import no.zenriro.hvrc.property.editor.PropertyLayout;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.VREngineI18N;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.StructureAdapter;
import no.zenriro.hvrc.vreng.core.StructureListener;
import no.zenriro.hvrc.vreng.core.World;

public class SimulationBaseEditor extends JPanel implements PropertyChangeListener, PropertyEditor {

    private MyListCellRenderer listCellRenderer = new MyListCellRenderer();
    private PropertyEditorListener listener;
    private final Editor editor;
    private final Property property;
    /**
     * Optional extra filter; null shows every candidate, and objects for which it returns false
     * are hidden.
     */
    private Function<Object, Boolean> showObjectFilter;
    private JLabel name;
    private JComboBox value;
    /**
     * Rebuilds the list on the event thread whenever components or objects are attached, detached,
     * added or removed. It is kept in a field so this editor holds a reference to it while it is
     * registered through addWeakStructureListener.
     */
    private StructureListener structureListener = new StructureAdapter() {

        @Override
        public void componentAttached(SimulationObject object, SimulationComponent component) {
            valueModelMightHaveChanged();
        }

        @Override
        public void componentDetached(SimulationObject object, SimulationComponent component) {
            valueModelMightHaveChanged();
        }

        @Override
        public void objectsAdded(SimulationObject... objects) {
            valueModelMightHaveChanged();
        }

        @Override
        public void objectsRemoved(SimulationObject... objects) {
            valueModelMightHaveChanged();
        }

        private void valueModelMightHaveChanged() {
            UIUtils.invokeInEDT(() -> {
                // A DefaultComboBoxModel built from an array selects its first item, the null
                // "none" entry, so updateTheUI is needed to restore the property's value.
                value.setModel(new DefaultComboBoxModel<>(findObjects().toArray()));
                updateTheUI();
            });
        }

    };

    public SimulationBaseEditor(final PropertyEditorListener listener, Object owner, final Property property) {
        this.listener = listener;
        editor = GetEditor.get(owner);
        this.property = property;

        property.addWeakListener(this);

        Listener mylistener = new Listener();
        this.name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());
        this.value = new JComboBox();
        value.setRenderer(listCellRenderer);
        value.addFocusListener(mylistener);
        value.addActionListener(mylistener);
        value.addMouseWheelListener(mylistener);
        value.setModel(new DefaultComboBoxModel(findObjects().toArray()));
        if (editor != null) {
            editor.getWorld().addWeakStructureListener(structureListener);
        }
        // Accepts a drop only when a flavor's representation class equals the property type
        // exactly; a flavor for a subclass is rejected.
        value.setTransferHandler(new TransferHandler() {

            @Override
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                for (DataFlavor flavor : transferFlavors) {
                    if (property.getType().equals(flavor.getRepresentationClass())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean importData(JComponent comp, Transferable t) {
                try {
                    for (DataFlavor flavor : t.getTransferDataFlavors()) {
                        if (property.getType().equals(flavor.getRepresentationClass())) {
                            Object object = t.getTransferData(flavor);
                            // JComboBox.setSelectedItem notifies the action listeners, so a
                            // dropped object reaches updateProperty. An object not in the list
                            // leaves the selection unchanged.
                            value.setSelectedItem(object);
                            return true;
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        value.setEnabled(!property.isReadOnly());
        updateTheUI();
        setLayout(new PropertyLayout());
        add(name, "name");
        add(value, "value");
    }

    /**
     * Replaces the filter and rebuilds the list on the event thread; null removes the filtering.
     */
    public void setShowObjectFilter(Function<Object, Boolean> test) {
        this.showObjectFilter = test;
        UIUtils.invokeInEDT(() -> {
            value.setModel(new DefaultComboBoxModel<>(findObjects().toArray()));
            updateTheUI();
        });
    }

    /**
     * The result is the candidates of the right type sorted by toString, minus those hidden from
     * the transform tree, those rejected by the filter, and the property's owner. For example,
     * world objects B, A and C, with C hidden and A the owner, give [null, B]. Without an editor
     * the result is just [null].
     */
    private List<? extends SimulationBase> findObjects() {
        List<? extends SimulationBase> candidates = getObjectsOrComponentsOfCorrectType();
        removeObjectsNotShownInTransformTree(candidates);
        filterObjects(candidates);
        // the owner of the property is not offered; the leading null entry stands for "none"
        candidates.remove(property.owner);
        candidates.add(0, null);
        return candidates;
    }

    private void removeObjectsNotShownInTransformTree(List<? extends SimulationBase> candidates) {
        // Walks backwards so a removal does not shift indices not yet visited.
        for (int i = candidates.size() - 1; i >= 0; i--) {
            if (candidates.get(i).getTransform().showInTransformTree() == false) {
                candidates.remove(i);
            }
        }
    }

    private void filterObjects(List<? extends SimulationBase> candidates) {
        if (showObjectFilter == null) {
            return;
        }
        for (int i = candidates.size() - 1; i >= 0; i--) {
            if (showObjectFilter.apply(candidates.get(i)) == false) {
                candidates.remove(i);
            }
        }
    }

    @Override
    public void removeListeners() {
        property.removeListener(this);
    }

    @Override
    public JComponent getEditorUI() {
        return this;
    }

    protected Object getValueFromUI() {
        return value.getSelectedItem();
    }

    /**
     * The comparison is by identity. Refocusing without changing the selection sends nothing,
     * while an equal but distinct object still sends a request.
     */
    private void updateProperty() {
        Object oldValue = property.get();
        Object newValue = getValueFromUI();
        if (oldValue != newValue) {
            listener.requestPropertyChange(property, oldValue, newValue);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        UIUtils.invokeInEDT(() -> {
            updateTheUI();
        });

    }

    protected void updateTheUI() {
        if (getObjectsOrComponentsOfCorrectType() != null) {
            value.getModel().setSelectedItem(property.get());
        }
    }

    /**
     * Only SimulationObject and SimulationComponent types yield candidates; any other type, or a
     * missing editor, gives an empty mutable list. Sorting by toString makes the list order match
     * the labels.
     */
    private List<? extends SimulationBase> getObjectsOrComponentsOfCorrectType() {
        List<SimulationBase> objects = new ArrayList<>();
        if (editor != null) {
            World world = editor.getWorld();
            if (SimulationObject.class.isAssignableFrom(property.getType())) {
                objects.addAll(world.getAllSimulationObjects());
            } else if (SimulationComponent.class.isAssignableFrom(property.getType())) {
                objects.addAll(world.getComponents(property.getType()));
            }
            Collections.sort(objects, Comparator.comparing(Object::toString));
        }
        return objects;
    }

    /**
     * Renders the null entry as the localized "none".
     */
    static class MyListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value == null) {
                setText(VREngineI18N.get("none"));
            } else {
                setText(value.toString());
            }
            return this;
        }
    }

    class Listener implements ActionListener, FocusListener, MouseWheelListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            updateProperty();
        }

        @Override
        public void focusGained(FocusEvent e) {}

        @Override
        public void focusLost(FocusEvent e) {
            updateProperty();
        }


        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // With nothing selected and items present, counting starts at index 0. One notch with
            // rotation 1 from index 2 selects index 3, and the selection fires the action event
            // that reaches updateProperty. Steps past either end, or on a disabled combo, are
            // ignored.
            int currentIndex = value.getSelectedIndex() == -1 && value.getItemCount() > 0 ? 0 : value.getSelectedIndex();
            int newIndex = currentIndex + e.getWheelRotation();
            if (!value.isEnabled() || newIndex < 0 || newIndex >= value.getItemCount()) {
                return;
            }
            value.setSelectedIndex(newIndex);
        }
    }

}
