package no.zenriro.hvrc.lodtool.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * JTable subclass that:
 *  - draws striped rows, including the empty space below the last row
 *  - uses the plain table background for all rows while printing
 *  - sets background colours on the cell renderers
 *  - can show a popup menu
 *
 */
public class JPrintableColorTable extends JTable {

    /**
     * Shared by every table instance. The first table constructed sets it to its own background,
     * unless setStripeColor was called before that.
     */
    protected static Color stripeColour = null;

    private boolean isPrinting = false;

    private JPopupMenu popup;

    public JPrintableColorTable() {
        super();
        popup = null;
        // Only filled when unset, so a colour given to setStripeColor before construction is kept.
        if (stripeColour == null) stripeColour = getBackground();
    }

    public JPrintableColorTable(TableModel model) {
        super(model);
        popup = null;
        if (stripeColour == null) stripeColour = getBackground();
    }

    /**
     * Lets the table stretch to a taller viewport, so paint also covers the area below the last
     * row where paintEmptyRows draws stripes.
     */
    public boolean getScrollableTracksViewportHeight() {
        if (getParent() instanceof JViewport)
            return ((JViewport) getParent()).getHeight() > getPreferredSize().height;
        return false;
    }

    /* ****************************************************************************/
    /* THIS SECTION HANDLES ROW STRIPING WITH prepareRenderer                     */
    /* EMPTY ROWS BELOW THE TABLE ARE STRIPED BY THE paintEmptyRows METHOD        */
    /* IN PRINT MODE prepareRenderer USES THE PLAIN BACKGROUND COLOUR             */
    /* ****************************************************************************/

    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
        Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
        // Print mode overrides both striping and selection. Every cell gets the plain background,
        // and the foreground is left as the renderer set it.
        if (isPrinting) {
            c.setBackground(getBackground());
        } else if (rowIndex % 2 == 0 && !isCellSelected(rowIndex, vColIndex)) {
            c.setBackground(stripeColour);
        } else if (isCellSelected(rowIndex, vColIndex)) {
            c.setBackground(getSelectionBackground());
            c.setForeground(Color.BLACK);
        } else {
            c.setBackground(getBackground());
            c.setForeground(Color.BLACK);
        }
        return c;
    }


    public void paint(Graphics g) {
        super.paint(g);
        paintEmptyRows(g);
    }

    protected void paintEmptyRows(Graphics g) {
        int rowCount = getRowCount();
        Rectangle clip = g.getClipBounds();
        // Only runs when the rows end above the bottom of the clip; the clip's y and height bound
        // the rows painted, and the last row may run past the clip.
        if (rowCount * rowHeight < clip.y + clip.height) {
            for (int i = Math.max(rowCount, clip.y / rowHeight); i <= ((clip.y + clip.height) / rowHeight); ++i) {
                g.setColor(colourForRow(i));
                g.fillRect(clip.x, i * rowHeight, clip.width, rowHeight);
            }
        }
    }

    public final static void setStripeColor(Color striper) {
        stripeColour = striper;
    }

    /**
     * Same parity rule as prepareRenderer, so the empty rows continue the stripe pattern.
     */
    protected Color colourForRow(int row) {
        return (row % 2 == 0 ? stripeColour : getBackground());
    }


    /* ****************************************************************************/
    /* THIS SECTION FIXES THE BACKGROUND COLOUR ISSUES IN THE PRINTING PROCESS     */
    /* ****************************************************************************/


    public void print(final Graphics g) {
        // The finally block clears the flag even if printing throws, so later screen painting is
        // striped again.
        isPrinting = true;
        try {
            super.print(g);
        } finally {
            isPrinting = false;
        }
    }

   /* ****************************************************************************/
    /* THIS SECTION ALLOWS USER TO ADD A POPUP MENU                               */
    /* ****************************************************************************/

    public void addPopupMenu(final JPopupMenu popup) {
        this.popup = popup;

        // The listeners read the popup field, so the popup passed most recently is the one shown.
        addMouseListener(new MouseAdapter() {
            // Both press and release are checked because the popup trigger arrives on press on
            // some platforms and on release on others.
            public void mouseReleased(MouseEvent e)  { maybeShowPopup(e); }
            public void mousePressed(MouseEvent e) { maybeShowPopup(e); }

            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JPrintableColorTable.this.popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }
}
