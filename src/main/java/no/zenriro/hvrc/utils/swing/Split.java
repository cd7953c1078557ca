/*
 * Places two components side by side or stacked, with a draggable divider between them. The Center
 * value chooses which child absorbs size changes: for LEFT or TOP, comp2 keeps fixedSize pixels
 * and comp1 takes the rest, and for RIGHT or BOTTOM the reverse. Dragging the divider moves a
 * separate black Window that follows the mouse, and the layout changes only on release. If either
 * child is hidden, the divider is hidden and the other child fills the panel; nested splits
 * repaint each other's dividers because divider edge lines depend on the neighbour's state.
 */
package no.zenriro.hvrc.utils.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Makes a horizontal or vertical split of two components
 */
public class Split extends JPanel {
    /**
     * Divider thickness in pixels, also subtracted when converting between the divider location
     * and fixedSize.
     */
    private final static int DIVIDER_SIZE = 7;

    Center center;
    Component comp1;
    Component comp2;
    Divider divider;
    /**
     * Pixel size along the split axis of the child that does not absorb resizing.
     */
    int fixedSize = 100;
    Window dividerWindow; // Makes a window to be dragged
    private Cursor cursor;
    /**
     * When true, children are inset by one pixel across the axis and paintComponent draws edge
     * lines in that gap.
     */
    public boolean drawBorder = true;

    public Split(java.awt.Window popupDialogWindow, Center center, Component comp1, Component comp2) {

        this.center = center;
        this.comp1 = comp1;
        this.comp2 = comp2;

        // The cursor must be chosen before the Divider is built, because its constructor reads
        // this field.
        if (center.isHorizontal()) cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        else cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);

        // Build panel
        divider = new Divider();

        divider.setCursor(cursor);
        add(comp1);
        add(divider);
        add(comp2);

        // The drag window is owned by the given window and stays hidden until a drag starts.
        dividerWindow = new Window(popupDialogWindow);
        dividerWindow.setBackground(Color.BLACK);
        dividerWindow.setCursor(cursor);
    }

    public boolean isSplit() {
        return comp1.isVisible() && comp2.isVisible();
    }

    public static enum Center {
        LEFT, RIGHT, TOP, BOTTOM;

        public boolean isHorizontal() { return this == LEFT || this == RIGHT; }
        /**
         * True when comp1 is the child that absorbs resizing, so fixedSize measures comp2.
         */
        boolean isFirstCenter() { return this == LEFT || this == TOP; }
    }

    /**
     * validate right after invalidate runs doLayout at once, so the new size takes effect before
     * the repaint.
     */
    public void setBorderComponentSize(int size) {
        this.fixedSize = size;
        invalidate();
        validate();
        repaint();
    }

    public int getBorderComponentSize() {
        return fixedSize;
    }

    /**
     * Takes comp1's length along the axis and stores the matching fixedSize: with width 400 and
     * Center.LEFT, location 150 stores 400 - 150 - 7 = 243.
     */
    public void setDividerLocation(int vertDist) {

        int d = vertDist;
        if (center.isFirstCenter()) {
            d =  (center.isHorizontal() ? getWidth() : getHeight()) - vertDist - DIVIDER_SIZE;
        }
        setBorderComponentSize(d);
    }

    /**
     * The inverse of setDividerLocation, clamped on read; if the minimum exceeds the maximum, the
     * minimum wins because Math.max is applied last.
     */
    public int getDividerLocation() {
        int d = fixedSize;
        if (center.isFirstCenter()) {
            d = (center.isHorizontal() ? getWidth() : getHeight()) - fixedSize - DIVIDER_SIZE;
        }
        return Math.max(getMinimumDividerLocation(), Math.min(getMaximumDividerLocation(), d));
    }

    /**
     * comp1's minimum length, but never more than the panel leaves once the divider is placed.
     */
    private int getMinimumDividerLocation() {
        Dimension minSize1 = comp1.getMinimumSize();
        Dimension minSize3 = divider.getMinimumSize();
        if (center.isHorizontal()) return Math.min(getWidth() - minSize3.width, minSize1.width);
        else return Math.min(getHeight() - minSize3.height, minSize1.height);
    }

    /**
     * Leaves room for comp2's minimum and the divider, never below 0.
     */
    private int getMaximumDividerLocation() {
        Dimension minSize2 = comp2.getMinimumSize();
        Dimension minSize3 = divider.getMinimumSize();
        if (center.isHorizontal()) return Math.max(0, getWidth() - minSize2.width - minSize3.width);
        else return Math.max(0, getHeight() - minSize2.height - minSize3.height);
    }

    /* Lays out the child components of this container. */
    public void doLayout() {
        // This override places the children itself, so no layout manager is used for them.
        if (!comp1.isVisible()) {
            divider.setVisible(false);
            comp2.setBounds(0,0, getWidth(), getHeight());
        }
        else if (!comp2.isVisible()) {
            divider.setVisible(false);
            comp1.setBounds(0,0, getWidth(), getHeight());
        }
        else {
            divider.setVisible(true);
            int d = getDividerLocation();
            // One-pixel inset across the axis when borders are drawn.
            int border = drawBorder? 1: 0;
            if (center.isHorizontal()) {
                int h = getHeight() - border * 2;
                comp1.setBounds(0, border, d, h);
                // The divider keeps its own width, which the Divider constructor sets to
                // DIVIDER_SIZE.
                divider.setBounds(d, 0, divider.getWidth(), getHeight());
                d += divider.getWidth();
                comp2.setBounds(d, border, getWidth() - d, h);
            }
            else {
                // In the vertical case h holds the children's width, not a height.
                int h = getWidth() - border * 2;
                comp1.setBounds(border, 0, h, d);
                divider.setBounds(0, d, getWidth(), divider.getHeight());
                d += divider.getHeight();
                comp2.setBounds(border,d, h, getHeight() - d);
            }
        }

        // If this is a nested split
        Split outer = getParent() instanceof Split ? (Split) getParent() : null;
        // The outer divider's edge lines depend on whether this split shows both children, so it
        // must repaint after this layout.
        if (outer!=null) outer.divider.repaint();
    }

    public void paintComponent(Graphics g) {
        // Draws lines along the two outer edges of the children, leaving a gap at the divider;
        // nothing is painted when a child is hidden or borders are off.
        if (comp1.isVisible() && comp2.isVisible() && drawBorder) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());

            int d = getDividerLocation();
            g.setColor(Color.DARK_GRAY);
            if (center.isHorizontal()) {
                int y = 0;
                g.drawLine(0, y, d - 1, y);
                g.drawLine(d - 1 + divider.getWidth(), y, getWidth() , y);
                y = getHeight() - 1;
                g.drawLine(0, y, d - 1, y);
                g.drawLine(d - 1 + divider.getWidth(), y, getWidth(), y);
            }
            else {
                int x=0;
                g.drawLine( x, 0, x, d-1);
                g.drawLine( x, d-1 + divider.getHeight(), x, getHeight());
                x = getWidth()-1;
                g.drawLine( x, 0, x, d-1);
                g.drawLine( x, d-1 + divider.getHeight(), x, getHeight());
            }
        }
    }

    /*------------------------------------------------------------------*|
    |*							Nested Classes							*|
    |*------------------------------------------------------------------*/

    class Divider extends JComponent implements MouseListener, MouseMotionListener {
        /**
         * Press point in divider coordinates, or null when no drag is in progress; barScreenLoc is
         * the divider's screen position at the press.
         */
        Point pressPos = null;
        Point barScreenLoc = new Point();

        Divider() {
            setCursor(cursor);
            addMouseListener(this);
            addMouseMotionListener(this);

            Dimension size = new Dimension(DIVIDER_SIZE,DIVIDER_SIZE);
            setMinimumSize(size);
            setPreferredSize(size);
            setSize(size);
        }

        @Override
        public void mouseClicked(MouseEvent mouseEvent) {

        }

        @Override
        public void mousePressed(MouseEvent event) {
            // Only the first button starts a drag, laying the window exactly over the divider.
            if (event.getButton() == MouseEvent.BUTTON1) {
                pressPos = event.getPoint();
                barScreenLoc = divider.getLocationOnScreen();

                dividerWindow.setSize(divider.getSize());
                dividerWindow.setLocation( barScreenLoc);
                dividerWindow.setVisible(true);
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            // The drag window's clamped position is not used here; the raw mouse offset is added
            // to the location, and getDividerLocation clamps it on the next read.
            if (pressPos!=null && event.getButton() == MouseEvent.BUTTON1) {
                dividerWindow.setVisible(false);
                Point p = event.getPoint();
                int d = getDividerLocation();
                // Example: location 150, press at x = 3, release at x = 53 gives
                // setDividerLocation(200).
                if (center.isHorizontal()) setDividerLocation(d + (p.x-pressPos.x));
                else setDividerLocation(d + (p.y-pressPos.y));
                pressPos = null;
            }

        }

        @Override
        public void mouseEntered(MouseEvent mouseEvent) {

        }

        @Override
        public void mouseExited(MouseEvent mouseEvent) {

        }

        @Override
        public void mouseDragged(MouseEvent event) {
            if (pressPos!=null) {
                if (center.isHorizontal()) {
                    // Only the drag window moves, kept in screen coordinates between comp1's
                    // minimum width and the point that leaves comp2's minimum width; getWidth()
                    // here is the divider's own width.
                    int d = event.getPoint().x - pressPos.x;
                    int newX = barScreenLoc.x + d;
                    newX = Math.max(Split.this.getLocationOnScreen().x + Split.this.comp1.getMinimumSize().width, Math.min(Split.this.getLocationOnScreen().x + Split.this.getWidth() - comp2.getMinimumSize().width - getWidth(), newX));
                    dividerWindow.setLocation(newX, dividerWindow.getY());
                }
                else {
                    // Same clamping as above, along the y axis with minimum heights.
                    int d = event.getPoint().y - pressPos.y;
                    int newY = barScreenLoc.y + d;
                    newY = Math.max(Split.this.getLocationOnScreen().y + Split.this.comp1.getMinimumSize().height, Math.min(Split.this.getLocationOnScreen().y + Split.this.getHeight() - comp2.getMinimumSize().height - getHeight(), newY));
                    dividerWindow.setLocation(dividerWindow.getX(), newY);
                }
            }
        }

        @Override
        public void mouseMoved(MouseEvent mouseEvent) {
        }

        /**
         * Draws an edge line on each side unless the neighbour is a Split showing both children,
         * which avoids doubled lines in nested splits.
         */
        public void paintComponent(Graphics g) {

            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());

            g.setColor(getForeground());
            if (center.isHorizontal()) {
                if (!(comp1 instanceof Split) || !((Split) comp1).isSplit()) g.drawLine(0, 0, 0, getHeight());
                if (!(comp2 instanceof Split) || !((Split) comp2).isSplit()) g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
            }
            else {
                if (!(comp1 instanceof Split) || !((Split) comp1).isSplit()) g.drawLine(0, 0, getWidth(), 0);
                if (!(comp2 instanceof Split) || !((Split) comp2).isSplit()) g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
            }
        }
    }
}
