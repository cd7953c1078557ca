/*
 * Builds a Swing panel for editing a dose plan. The left side holds a list of snapshots with
 * buttons to add, update, remove and apply them, and the right side holds the dose rate analyser
 * from DosePlanAnalyserUser. Each button builds a DosePlanModelEdit and hands it to editor.doEdit.
 * When the model's listeners fire, dosePlanModelChanged tells the analyser that the scene changed
 * and rebuilds the list. The selectedSnapshot property and the list selection mirror each other,
 * and a newly selected snapshot is also applied when auto-apply is on, while SnapshotElement wraps
 * each snapshot for display and drag and drop.
 */
package no.zenriro.hvrc.vreng.doseplan;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.ListModel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.SetDirectly;
import no.zenriro.hvrc.property.ui.BooleanAction;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.swing.JListAction;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Transform;

public class DosePlanCloseTabPane extends JPanel {
    public final Editor editor;
    private final Property<DosePlanModel> dosePlanModelProperty;
    public final JList list = new JList();
    public final DosePlanAnalyserUser dosePlanAnalyserUser;
    /**
     * Toggled by the button after Apply; while true, each snapshot that becomes selected is
     * applied to the world at once. Starts false.
     */
    private final Property<Boolean> autoApplyProp = new Property(null, null, "AutoApply", new ObjectSetGet<>(Boolean.class, false));
    /**
     * The currently selected snapshot, or null; it is shared with DosePlanAnalyserUser and kept in
     * step with the list selection in both directions.
     */
    public final Property<DosePlanModel.Snapshot> selectedSnapshot = new Property(null, null, "SelectedSnapshot", new ObjectSetGet<>(DosePlanModel.Snapshot.class, null));
    /**
     * Held in a field so the pane keeps its own reference to the listener that it registers with
     * the model as a weak listener.
     */
    private final Runnable dosePlanModelChanged;

    public DosePlanCloseTabPane(Editor editor, Property<DosePlanModel> dosePlanModelProperty) {
        this.editor = editor;
        this.dosePlanModelProperty = dosePlanModelProperty;
        // The analyser gets a supplier rather than a fixed model, so it reads the property's
        // current value each time it asks.
        dosePlanAnalyserUser = new DosePlanAnalyserUser(editor, () -> dosePlanModelProperty.get(), selectedSnapshot);

        setLayout(new MigLayout("fill"));

        dosePlanModelChanged = () -> {
            dosePlanAnalyserUser.doserateAnalyser.radiationSceneChanged();
            updateList();
        };

        // The model is read once here, and the button actions below build their edits against this
        // instance.
        DosePlanModel planModel = dosePlanModelProperty.get();
        planModel.listeners.addWeakListener(dosePlanModelChanged);

        selectedSnapshot.addListener(e -> {
            DosePlanModel.Snapshot snapshot = (DosePlanModel.Snapshot) e.getNewValue();
            // For null nothing is applied, and the loop below finds no element holding null, so
            // the list highlight is left as it is.
            if (autoApplyProp.get() && snapshot != null) {
                snapshot.apply();
            }

            // Finds the element wrapping this exact snapshot (compared by identity) and selects it
            // without scrolling, so setting selectedSnapshot from code also moves the list
            // highlight.
            ListModel model = list.getModel();
            for (int i = 0; i < model.getSize(); i++) {
                Object o = model.getElementAt(i);
                if (o instanceof SnapshotElement element) {
                    if (element.snapshot == snapshot) {
                        list.setSelectedValue(element, false);
                        break;
                    }
                }
            }
        });

        list.setName("snapshotList");
        list.setDragEnabled(true);
        list.setDropMode(DropMode.INSERT);
        // Drag and drop inside the list is delegated to DosePlanTransferHandler; INSERT mode drops
        // between rows rather than onto them.
        list.setTransferHandler(new DosePlanTransferHandler(this));

        // JListAction ties this action to the list, and the action opens the edit dialog for the
        // selected snapshot.
        new JListAction(list, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                Object o = DosePlanCloseTabPane.this.list.getSelectedValue();
                if (o instanceof SnapshotElement element) {
                    DosePlanCloseTabPane.this.editSnapshot(element.snapshot);
                }
            }
        });
        // Selecting a row publishes its snapshot. Clearing the selection publishes null, and that
        // includes the clear caused by replacing the model in updateList.
        list.addListSelectionListener(e -> {
            if (list.getSelectedValue() instanceof SnapshotElement element) {
                selectedSnapshot.set(element.snapshot);
            } else {
                selectedSnapshot.set(null);
            }
        });

        JPanel panel = new JPanel(new MigLayout("fill"));
        // Appends a snapshot named Step, one minute long, holding the current world state and a
        // fresh instance id; split 5 puts this button and the next four controls in one row.
        panel.add(new JButton(new LambdaAction("+", () -> {
            editor.doEdit(DosePlanModelEdit.addNew(planModel, new DosePlanModel.Snapshot(planModel, "Step", 1, createWorldState())));
        })), "split 5");
        // Re-captures the world state into the selected snapshot and keeps its name, duration and
        // instance id, so updateList still finds it selected after the rebuild.
        panel.add(new JButton(new LambdaAction("U", () -> {
            if (list.getSelectedValue() instanceof SnapshotElement element) {
                DosePlanModel.Snapshot oldValue = element.snapshot;
                editor.doEdit(DosePlanModelEdit.replace(planModel, oldValue, new DosePlanModel.Snapshot(planModel, oldValue.name, oldValue.durationMinutes, createWorldState(), oldValue.instanceId)));
            }
        })), "");
        // Removes the selected snapshot from a copy of the list. Snapshot does not override
        // equals, so remove matches by identity and drops the first occurrence.
        panel.add(new JButton(new LambdaAction("-", () -> {
            if (list.getSelectedValue() instanceof SnapshotElement element) {
                ArrayList<DosePlanModel.Snapshot> snapshots = new ArrayList<>(planModel.snapshots);
                snapshots.remove(element.snapshot);
                editor.doEdit(new DosePlanModelEdit(planModel, new ArrayList<>(planModel.snapshots), snapshots));
            }
        })), "");
        panel.add(new JButton(new LambdaAction("Apply", () -> {
            if (list.getSelectedValue() instanceof SnapshotElement element) {
                element.snapshot.apply();
            }
        })), "");
        panel.add(new JToggleButton(new BooleanAction(autoApplyProp)), "wrap");
        // A preferred height of 10000, with push and grow, makes the list take the panel's spare
        // vertical space.
        panel.add(new JScrollPane(list), "h :10000:, push, grow");

        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, panel, dosePlanAnalyserUser.doserateAnalyser), "grow, push");

        // Fills the list once at start; later rebuilds come from the model listener.
        updateList();
    }

    /**
     * Shows a modal OK/Cancel dialog whose name and duration editors are bound to temporary
     * properties, so nothing changes before OK. On OK the snapshot is replaced by a copy with the
     * new values but the same transform map and instance id. Cancel, or closing the dialog, leaves
     * the model untouched.
     */
    private void editSnapshot(DosePlanModel.Snapshot snapshot) {
        JPanel panel = new JPanel(new MigLayout("fill"));
        Property nameProp = new Property(null, null, "Name", new ObjectSetGet<>(String.class, snapshot.name));
        panel.add(nameProp.getPropertyType().createEditor(new SetDirectly(), editor, nameProp).getEditorUI(), "growx, wrap");
        Property durationProp = new Property(null, null, "Duration", new ObjectSetGet<>(Float.class, snapshot.durationMinutes));
        panel.add(durationProp.getPropertyType().createEditor(new SetDirectly(), editor, durationProp).getEditorUI(), "growx, wrap");

        int choice = JOptionPane.showConfirmDialog(editor.getFrame(), panel, "Edit Snapshot", JOptionPane.OK_CANCEL_OPTION);
        if (choice == JOptionPane.OK_OPTION) {
            DosePlanModel planModel = dosePlanModelProperty.get();
            editor.doEdit(DosePlanModelEdit.replace(planModel, snapshot, new DosePlanModel.Snapshot(snapshot.dosePlanModel, (String)nameProp.get(), (Float)durationProp.get(), snapshot.transformDataMap, snapshot.instanceId)));
        }
    }

    /**
     * Captures the current transform data of every object in the editor's world, keyed by its
     * Transform; if two objects share a Transform, only the later one's entry is kept.
     */
    private Map<Transform, TransformData> createWorldState() {
        Map<Transform, TransformData> map = new HashMap<>();
        for (SimulationObject simulationObject : editor.getWorld()) {
            Transform transform = simulationObject.getTransform();
            map.put(transform, transform.getTransformable().getTransformData());
        }
        return map;
    }

    public void destroy() {
        dosePlanAnalyserUser.destroy();
    }

    /**
     * Rebuilds the list model from the current snapshots and restores the selection. The selection
     * is read first because replacing the model clears the list selection, which resets
     * selectedSnapshot through the selection listener. Matching uses instanceId rather than
     * identity, since an update or an edit swaps in a new Snapshot object with the old id. If
     * nothing matches, setSelectedValue(null) leaves no row selected.
     */
    void updateList() {
        DosePlanModel.Snapshot selected = selectedSnapshot.get();
        ArrayList<SnapshotElement> elements = new ArrayList<>();
        SnapshotElement elementToSelect = null;
        for (DosePlanModel.Snapshot snapshot : dosePlanModelProperty.get().snapshots) {
            SnapshotElement element = new SnapshotElement(snapshot);
            if (selected != null && snapshot.instanceId == selected.instanceId) {
                elementToSelect = element;
            }
            elements.add(element);
        }
        list.setModel(new AbstractListModel() {
            @Override public int getSize() {
                return elements.size();
            }
            @Override public Object getElementAt(int index) {
                return elements.get(index);
            }
        });
        list.setSelectedValue(elementToSelect, false);
    }

    public Property<DosePlanModel> getProperty() {
        return dosePlanModelProperty;
    }

    /**
     * Multiplies in float arithmetic before the result is widened to double, e.g. 1.5 minutes
     * gives 1.5 × 60 × 1000 = 90000.0.
     */
    public static double minuteToMillis(float minutes) {
        return minutes * 60f * 1000f;
    }

    /**
     * Wraps a snapshot for the list. toString gives the row text, such as Step (1.0min), and the
     * Transferable methods let a drag carry the wrapper itself under the single FLAVOR.
     */
    public static class SnapshotElement implements Transferable {
        public static final DataFlavor FLAVOR = new DataFlavor(SnapshotElement.class, SnapshotElement.class.getSimpleName());
        final DosePlanModel.Snapshot snapshot;

        public SnapshotElement(DosePlanModel.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        @Override public String toString() {
            return snapshot.name + " (" + snapshot.durationMinutes + "min)";
        }
        @Override public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{ FLAVOR };
        }
        @Override public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Accepts any flavor whose representation class is this object's class, so FLAVOR
            // matches for SnapshotElement instances.
            return flavor.getRepresentationClass() == getClass();
        }
        /**
         * Returns this same object rather than a copy, so the drop side receives the wrapper and,
         * through it, the original snapshot.
         */
        @Override public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (isDataFlavorSupported(flavor)) {
                return this;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }
    }
}
