/*
 * Shows a grid with an x value of 2 in the grid panel on the Swing thread, then sets the grid to
 * null, which must not throw.
 */
package no.zenriro.hvrc.utils.grid.ui;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.utils.grid.Grid;

/** The grid panel of the local grid dialog, as the selection changes. */
class GridUITest {

    @Test
    void clearingTheGridAfterAnOffsetGridIsShown() throws Exception {
        Grid grid = new Grid(10, 10, 0.5f, 0f, false);
        grid.setXValue(2f);
        // invokeAndWait runs the block on the event thread and rethrows any failure there,
        // wrapped, in the test thread.
        SwingUtilities.invokeAndWait(() -> {
            GridUI ui = new GridUI(null, true, false, true, true);
            ui.setGrid(grid);
            assertDoesNotThrow(() -> ui.setGrid(null));
        });
    }
}
