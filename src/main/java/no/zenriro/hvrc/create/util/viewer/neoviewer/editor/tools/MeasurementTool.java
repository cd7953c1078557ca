/*
 * Claims left-button and click events for the measurement UI. The tool reports an event as handled
 * whenever any measurement tool in the UI is active.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.create.util.viewer.input.MouseEventTool;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoMeasurementUI;

public class MeasurementTool implements MouseEventTool {
    private NeoMeasurementUI measurementUI;

    public MeasurementTool(NeoMeasurementUI measurementUI) {
        this.measurementUI = measurementUI;
    }

    @Override
    public boolean handleMouseEvent(MouseEvent event) {
        // The event itself is never inspected; only the UI's active state decides the result.
        return measurementUI.isAnyToolActive();
    }

    @Override
    public boolean isEventCriteriaSupported(MouseEvent event) {
        // Unlike ManikinViewTool, MOUSE_CLICKED is also accepted.
        return (event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK
                || event.getID() == MouseEvent.MOUSE_PRESSED || event.getID() == MouseEvent.MOUSE_DRAGGED
                || event.getID() == MouseEvent.MOUSE_RELEASED || event.getID() == MouseEvent.MOUSE_CLICKED;
    }
}
