/*
 * Swing editor for a Property<EnergySpectrum>: it keeps a private clone of the property value,
 * lets the user edit the activity and the list of peaks on that clone, and reports each edit to a
 * PropertyEditorListener as an adjust or change request carrying cloned old and new spectra. The
 * outer property is not set here. When the property fires an event, propertyChange takes a fresh
 * clone, and UI.update rebinds the activity editor and adds or drops one PeakUI row per peak. Each
 * PeakUI holds two FloatUser instances that edit the energy and the yield of one peak.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.awt.BorderLayout;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.editor.EditorPanel;
import no.zenriro.hvrc.property.editor.NumberEditor;
import no.zenriro.hvrc.property.editor.NumberPropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.PropertyEditorUI;
import no.zenriro.hvrc.property.editor.SetDirectly;
import no.zenriro.hvrc.rad.calc.model.EnergySpectrumPeak;
import no.zenriro.hvrc.utils.i18n.CommonI18N;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swing.closetab.CloseButton;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;
import no.zenriro.hvrc.vred.editor.EditorHelper;
import no.zenriro.hvrc.vred.ui.inspector.HeaderButton;

/**
 * Energy spectrum editor.
 */
public class EnergySpectrumEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor, HasCollapsableChildren {
    private PropertyEditorListener listener;
    private Property<EnergySpectrum> property;
    private final UI energySpectrumUI;
    /**
     * Working copy that every control edits. Each property event replaces it with a fresh clone,
     * so an edit made here is overwritten unless the property value has already taken it up.
     */
    private EnergySpectrum energySpectrum;


    /**
     * Demo entry point: builds an owner with one EnergySpectrum property and shows that property's
     * editor in a frame, after the registration call has run.
     */
    public static void main(String[] args) {
        EditorHelper.registerClasses();

        DefaultPropertyOwner cpo = new DefaultPropertyOwner();
        cpo.addObjectProperty("A", PropertyOwnerFactory.create(EnergySpectrum.class));
        UIUtils.showComponentInJFrame(cpo.getProperty("A").createEditor(new SetDirectly()).getEditorUI());
    }


    public EnergySpectrumEditor(PropertyEditorListener listener, Property<EnergySpectrum> property) {
        this.listener = listener;
        this.property = property;

        // Cloned before new UI() because the UI constructor binds the activity editor to
        // energySpectrum.activity. subPropertyListener is an instance field initializer, so it is
        // already set when this body runs.
        energySpectrum = property.get().cloneEnergySpectrum();

        energySpectrumUI = new UI();
        setLayout(new BorderLayout());
        add(energySpectrumUI, BorderLayout.CENTER);

        // Registered weakly; removeListeners undoes it.
        property.addWeakListener(this);
    }


    @Override
    public void removeListeners() {
        property.removeListener(this);
    }


    @Override
    public JComponent getEditorUI() {
        return this;
    }


    /**
     * Runs for any event from the property. It discards the working copy in favour of a fresh
     * clone, which loses any unsent edits, and then resyncs the rows and the enabled state.
     */
    public void propertyChange(PropertyChangeEvent e) {
        energySpectrum = property.get().cloneEnergySpectrum();
        energySpectrumUI.update();
        setEnabled(!property.isReadOnly());
    }


    @Override
    public Object saveCollapsedState() {
        // Returns the Boolean collapse flag of the outer pane. restoreCollapsedState accepts only
        // that type and ignores anything else, null included.
        return energySpectrumUI.isCollapsed();
    }


    @Override
    public void restoreCollapsedState(Object state) {
        if (state instanceof Boolean)
            energySpectrumUI.setCollapsed((Boolean)state);
    }


    /**
     * Reads from the working copy, not the property value. An index outside the peak list throws
     * IndexOutOfBoundsException.
     */
    private EnergySpectrumPeak getPeak(int peakIdx) {
        return energySpectrum.peaks.get(peakIdx);
    }


    class UI extends CollapsablePane {
        // content panes
        CollapsablePanes content = new CollapsablePanes();
        NumberPropertyEditor activityEditor;
        /**
         * Holds one row per peak in peak order. Row i is created with index i and is always
         * updated with i.
         */
        List<PeakUI> peakUIs = new ArrayList<>();


        UI() {
            CollapsableHeader header = new CollapsableHeader(RadiationI18N.get("EnergySpectrum"));
            header.setOpaque(false);
            header.add(createAddPeakButton());

            content.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 4));
            init(header, content, null, false);

            // Edits pass through subPropertyListener, which turns them into requests for the whole
            // spectrum.
            activityEditor = new NumberPropertyEditor(subPropertyListener, energySpectrum.activity);
            content.add(activityEditor);

            update();
        }


        void update() {
            boolean changed = false;
            // Rebinds the editor to the activity of the current clone. Without this, it would keep
            // writing into the clone that propertyChange discarded.
            activityEditor.setProperty(energySpectrum.activity);
            for (int i=0; i<energySpectrum.peaks.size(); i++) {
                // Example: with rows for 2 peaks and a spectrum of 3, the row for index 2 is
                // created here. With a spectrum of 1, the while loop below drops row 1 from the
                // list and from its container.
                if (peakUIs.size() <= i) {
                    changed = true;
                    PeakUI peakUI = new PeakUI(i);
                    peakUIs.add(peakUI);
                    content.add(peakUI, "growx, wrap 0");
                }
                // PeakUI.update always returns true, so changed is set whenever at least one peak
                // exists, and a revalidate follows.
                changed |= peakUIs.get(i).update(i);
            }
            while (peakUIs.size() > energySpectrum.peaks.size()) {
                changed = true;
                peakUIs.remove(peakUIs.size()-1).remove();
            }

            if (changed) {
                revalidate();
                repaint();
            }
        }


        public void removeListeners() {
            activityEditor.removeListeners();
        }


        private JButton createAddPeakButton() {
            JButton addButton = new HeaderButton(event -> {
                // The old value is cloned from the property, not from the working copy. The new
                // peak starts with energy 0 and yield 0.
                EnergySpectrum oldEnergySpectrum = property.get().cloneEnergySpectrum();
                energySpectrum.peaks.add(new EnergySpectrumPeak(0f, 0f));
                listener.requestPropertyChange(property, oldEnergySpectrum, energySpectrum.cloneEnergySpectrum());
            }, "+");
            addButton.setToolTipText(CommonI18N.get("Add"));
            return addButton;
        }
    }


    class PeakUI extends CollapsablePane {
        CollapsableHeader header;
        private FloatUser energy;
        private FloatUser yield;


        PeakUI(int peakIdx) {
            energy = new FloatUser(peakIdx, true);
            yield = new FloatUser(peakIdx, false);

            // The title uses the zero-based index fixed at construction. Rows are only added or
            // removed at the end, so each title keeps matching its position.
            header = new CollapsableHeader(RadiationI18N.get("Peak") + " " + peakIdx);
            header.add(createRemovePeakButton());
            header.setOpaque(false);

            JPanel peakPanel = new JPanel();
            peakPanel.setLayout(new MigLayout("insets 0 0 0 0", "[100%]", ""));
            peakPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            peakPanel.add(energy.floatEditor, "growx, wrap 0");
            peakPanel.add(yield.floatEditor, "growx, wrap 0");
            init(header, peakPanel, null, false);
        }


        boolean update(int peakIdx) {
            // Row i is always updated with i, so the old index equals the new one and this reads
            // the peak at that same position.
            EnergySpectrumPeak peak = getPeak(energy.peakIdx);     // get old peak
            energy.peakIdx = peakIdx;
            yield.peakIdx = peakIdx;
            energy.floatEditor.setValue(peak.energy);
            // Yield is stored as a fraction and shown in percent, so 0.25 displays as 25.
            yield.floatEditor.setValue(peak.yield*100);
            setEnabled(!property.isReadOnly());
            return true;
        }


        /**
         * Called when trailing rows are trimmed. It detaches the row and stops both number editors
         * from listening.
         */
        void remove() {
            Container parent = getParent();
            if (parent != null) parent.remove(this);
            energy.floatEditor.removeListeners();
            yield.floatEditor.removeListeners();
        }


        private CloseButton createRemovePeakButton() {
            CloseButton removeButton = new CloseButton();
            removeButton.setToolTipText(CommonI18N.get("Remove"));
            removeButton.addActionListener(e -> {
                EnergySpectrum oldEnergySpectrum = property.get().cloneEnergySpectrum();
                // Removes the peak by list index from the working copy without touching the rows.
                // A later propertyChange and update then drop the last row.
                energySpectrum.peaks.remove(energy.peakIdx);
                listener.requestPropertyChange(property, oldEnergySpectrum, energySpectrum.cloneEnergySpectrum());
            });
            return removeButton;
        }
    }


    // Edits either the energy or the yield (shown in percent) of one peak
    class FloatUser implements NumberEditor.User {
        NumberEditor floatEditor;
        int peakIdx;
        boolean isEnergy;
        /**
         * Snapshot taken at the first adjusting step; it is null between drags.
         */
        EnergySpectrum oldValue = null;


        FloatUser(int peakIdx, boolean isEnergy) {
            this.peakIdx = peakIdx;
            this.isEnergy = isEnergy;
            floatEditor = new NumberEditor(this);
        }


        @Override
        public void set(Number prevValue, Number value, boolean adjusting) {
            // The first adjusting step snapshots the property; the final change reports that
            // snapshot as the previous value and clears it.
            if (adjusting) {
                if (oldValue == null) {
                    oldValue = property.get().cloneEnergySpectrum();
                }
                // Replaces only the edited field. The other field comes from the current working
                // peak.
                energySpectrum.peaks.set(peakIdx, createEnergySpectrumPeak(value, energySpectrum.peaks.get(peakIdx)));
                listener.requestPropertyAdjust(property, oldValue, energySpectrum.cloneEnergySpectrum());
            }
            else {
                EnergySpectrum previousEnergySpectrum = oldValue != null ? oldValue : property.get().cloneEnergySpectrum();
                oldValue = null;
                // The untouched field comes from the previous spectrum's peak. Example: typing 40
                // in the yield row of a peak with energy 5 stores a peak with energy 5 and yield
                // 0.4.
                energySpectrum.peaks.set(peakIdx, createEnergySpectrumPeak(value, previousEnergySpectrum.peaks.get(peakIdx)));
                // No change request is sent when the result equals what the property held, as when
                // an unchanged field is committed.
                if (!previousEnergySpectrum.equals(energySpectrum)) {
                    listener.requestPropertyChange(property, previousEnergySpectrum.cloneEnergySpectrum(), energySpectrum.cloneEnergySpectrum());
                }
            }
        }


        private EnergySpectrumPeak createEnergySpectrumPeak(Number value, EnergySpectrumPeak p) {
            return new EnergySpectrumPeak(
                    isEnergy ? value.floatValue() : p.energy,
                    isEnergy ? p.yield : value.floatValue()/100);
        }


        @Override
        public Number get() {
            EnergySpectrumPeak p = getPeak(peakIdx);
            // Converts yield to percent for display; set divides by 100 to undo it.
            return isEnergy ? p.energy : p.yield*100;
        }


        @Override
        public boolean isReadOnly() {
            return property.isReadOnly();
        }


        @Override
        public Number mutate(Number value, int i) {
            // The result is narrowed to float to match the Float values that parse returns.
            return (float) NumberPropertyEditor.pow(value.doubleValue(), i);
        }


        @Override
        public JLabel createLabel() {
            return PropertyEditorUI.createLabel(RadiationI18N.get(isEnergy ? "Energy" : "Yield"), Float.class);
        }


        @Override
        public JTextField createInput() {
            return PropertyEditorUI.createInput();
        }


        @Override
        public Number parse(String text) throws NumberFormatException {
            // A NumberFormatException from bad text goes to the caller.
            return Float.parseFloat(text);
        }
    }


    /**
     * Forwards edits of sub properties as edits of the whole spectrum.
     * An adjusting edit sends an adjust for every change; the final change reports the spectrum
     * from before the first adjust as the previous value.
     */
    PropertyEditorListener subPropertyListener = new PropertyEditorListener() {
        EnergySpectrum prevEnergySpectrum = null;

        @Override
        public void requestPropertyAdjust(Property property, Object previousValue, Object value) {
            if (prevEnergySpectrum == null) {
                // Snapshot of the whole spectrum before the first adjust, kept until the final
                // change.
                prevEnergySpectrum = EnergySpectrumEditor.this.property.get().cloneEnergySpectrum();
            }

            // Sets the activity sub property of the working copy. The forwarded adjust reports the
            // property's current value as previous, not the snapshot.
            property.set(value);
            listener.requestPropertyAdjust(EnergySpectrumEditor.this.property, EnergySpectrumEditor.this.property.get(), energySpectrum.cloneEnergySpectrum());
        }


        @Override
        public void requestPropertyChange(Property property, Object previousValue, Object value) {
            // Falls back to a fresh clone when no adjust came first, then clears the snapshot for
            // the next drag.
            EnergySpectrum oldEnergySpectrum = prevEnergySpectrum != null ? prevEnergySpectrum : EnergySpectrumEditor.this.property.get().cloneEnergySpectrum();
            property.set(value);
            prevEnergySpectrum = null;
            listener.requestPropertyChange(EnergySpectrumEditor.this.property, oldEnergySpectrum, energySpectrum.cloneEnergySpectrum());
        }
    };
};
