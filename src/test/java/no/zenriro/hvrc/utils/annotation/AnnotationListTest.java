/*
 * Checks that the annotation list's table model fires one event per removal, re-add and clear,
 * with the right rows. It also checks that showing an annotation in its editor panel leaves its
 * modification date and modifier as they were.
 */
package no.zenriro.hvrc.utils.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.utils.annotation.ui.AnnotationPanel;

/** The annotation manager's list, its table model and its editor panel. */
class AnnotationListTest {

    @Test
    void tableIsToldWhichRowWasRemovedAndThatTheListWasCleared() {
        AnnotationList list = new AnnotationList();
        Annotation first = new Annotation();
        Annotation second = new Annotation();
        list.add(first);
        list.add(second);
        List<TableModelEvent> events = new ArrayList<>();
        // The listener is added after the two adds, so only the four calls below are recorded.
        list.getTableModel().addTableModelListener(events::add);

        // Removing by index takes row 0. After that, second has moved to row 0, so removing it by
        // object reports row 0 as well.
        list.remove(0);
        list.remove(second);
        list.add(first);
        // Clearing must fire its own event even with one row left, making four events in all.
        list.clear();

        assertEquals(0, events.get(0).getFirstRow());
        assertEquals(0, events.get(1).getFirstRow());
        assertEquals(TableModelEvent.DELETE, events.get(1).getType());
        assertEquals(4, events.size(), "clearing changes the table");
        assertEquals(0, list.getTableModel().getRowCount());
    }

    @Test
    void showingAnAnnotationDoesNotMarkItModified() {
        Annotation annotation = new Annotation();
        annotation.setType("ATTENTION");
        new AnnotationPanel().setAnnotation(annotation);
        // Only setType was called, so these are the values a new annotation has; setAnnotation
        // must not stamp a date or modifier.
        assertEquals(new Date(0), annotation.getLastModified());
        assertEquals("", annotation.getLastModifier());
    }
}
