/*
 * Drives the energy editor of a one-peak spectrum with synthetic mouse events, through a listener
 * that applies every request, and checks that a drag reports one change whose old value is the
 * spectrum from before the drag. It also checks Hermite interpolation between keys that all hold
 * the same one-peak spectrum.
 */
package no.zenriro.hvrc.vreng.radiation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.rad.calc.model.EnergySpectrumPeak;
import no.zenriro.hvrc.utils.util.MathUtils;

/** Edits made in the energy spectrum editor, as its listener sees them, and spectra between keys. */
class EnergySpectrumEditorTest {

    @Test
    void dragReportsTheSpectrumFromBeforeTheDragAsPrevious() throws Exception {
        PropertyType.register(EnergySpectrum.class, new EnergySpectrumType());
        EnergySpectrum spectrum = PropertyOwnerFactory.create(EnergySpectrum.class);
        spectrum.peaks.add(new EnergySpectrumPeak(100f, 0.5f));
        Property<EnergySpectrum> property = new DefaultPropertyOwner().addObjectProperty("Spectrum", spectrum);
        List<EnergySpectrum> changedFrom = new ArrayList<>();
        // Applies adjusts and changes as the editor's inspector does, and notes each change's old value.
        EnergySpectrumEditor editor = new EnergySpectrumEditor(new PropertyEditorListener() {
            public void requestPropertyAdjust(Property p, Object oldValue, Object newValue) {
                p.set(newValue);
            }

            public void requestPropertyChange(Property p, Object oldValue, Object newValue) {
                changedFrom.add((EnergySpectrum) oldValue);
                p.set(newValue);
            }
        }, property);

        // The energy field of a peak row is private, so reflection reaches its float editor's name
        // label, which takes the drag.
        Field energy = EnergySpectrumEditor.PeakUI.class.getDeclaredField("energy");
        energy.setAccessible(true);
        // The editor's first child is its UI, and its first peak row belongs to the single peak.
        EnergySpectrumEditor.UI ui = (EnergySpectrumEditor.UI) editor.getComponent(0);
        JLabel label = ((EnergySpectrumEditor.FloatUser) energy.get(ui.peakUIs.get(0))).floatEditor.name;
        // Press at x = 10, drag through 20 to 30 and release at 30: a 20-pixel move to the right.
        for (MouseListener l : label.getMouseListeners())
            l.mousePressed(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 5, 1, false));
        for (int x : new int[] { 20, 30 })
            for (MouseMotionListener l : label.getMouseMotionListeners())
                l.mouseDragged(new MouseEvent(label, MouseEvent.MOUSE_DRAGGED, 0, 0, x, 5, 1, false));
        for (MouseListener l : label.getMouseListeners())
            l.mouseReleased(new MouseEvent(label, MouseEvent.MOUSE_RELEASED, 0, 0, 30, 5, 1, false));

        // However many drag steps there are, only one change is reported, and its old value still
        // has the energy from before the press.
        assertEquals(1, changedFrom.size());
        assertEquals(100f, changedFrom.get(0).peaks.get(0).energy);
        EnergySpectrumPeak dragged = property.get().peaks.get(0);
        // The drag alters energy only; yield stays 0.5, and energy rises by an amount the test
        // does not pin down.
        assertEquals(0.5f, dragged.yield);
        assertEquals(true, dragged.energy > 100f, "" + dragged.energy);
    }

    @Test
    void hermiteKeepsTheLeftKeysPeaks() {
        EnergySpectrum previous = PropertyOwnerFactory.create(EnergySpectrum.class);
        EnergySpectrum left = PropertyOwnerFactory.create(EnergySpectrum.class);
        left.peaks.add(new EnergySpectrumPeak(100f, 0.5f));
        // An empty spectrum comes before the key, the one-peak spectrum fills the three later
        // slots, and the result must keep its peak at 100.
        EnergySpectrum value = (EnergySpectrum) new EnergySpectrumType().interpolateHermite(previous, left, left, left,
                new MathUtils.HermitConstants(0.5f, 0f), false);
        assertEquals(100f, value.peaks.get(0).energy);
    }
}
