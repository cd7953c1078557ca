/*
 * Shows a track with a thumb that marks a selected sub-interval of a Range, and lets the mouse
 * change that interval along one axis. Range holds the fixed bounds and the selection, clamps
 * every setter and calls its listeners, and the slider registers a repaint lambda with it.
 * paintComponent turns the selection into pixel edges thumbx1 to thumbx4, and handlePress and
 * handleDrag test the mouse against those stored edges, so hit testing uses the positions from the
 * last paint. A press beside the thumb pages the selection by its own width, while a press on the
 * thumb records a start point that later drags are measured from.
 */
package no.zenriro.hvrc.utils.swing;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import no.zenriro.hvrc.utils.util.ListenerList;
import no.zenriro.hvrc.utils.util.MathUtils;

/**
 * Vertical and horizontal slider with range selection
 */
public class RangeSlider extends JPanel {
    /**
     * Colour of the one-pixel outline drawn around the whole component.
     */
    public static final Color BORDER_COLOR = new Color(145, 145, 145);

    private Range range;
    private Orientation orientation;
    /**
     * 0 for horizontal and 1 for vertical, used to index {x, y} and {width, height} pairs so one
     * code path serves both axes.
     */
    private int orientationOffset;
    /**
     * Set on each press and left unchanged by drags; NONE means the press missed the thumb, so
     * drags do nothing.
     */
    private Press pressType = Press.NONE;
    /**
     * Press position and the selection at press time, so each drag is computed from this snapshot
     * rather than added to the last drag.
     */
    private double[] pressPoint = null;
    private double pressSelectedLower = 0;
    private double pressSelectedUpper = 0;
    /**
     * Pixel edges along the track, in order: start and end of the lower grip (x1, x2), then start
     * and end of the upper grip (x3, x4); the first paint replaces these initial values.
     */
    private double thumbx1 = 0.0;
    private double thumbx2 = 1.0;
    private double thumbx3 = 2.0;
    private double thumbx4 = 3.0;
    /**
     * Grip length in pixels, three quarters of a scroll bar's thickness across the track, e.g. 16
     * becomes 12.
     */
    private final double zoomw;

    /**
     * Kept in a field so the lambda given to addWeakListener stays reachable for as long as this
     * slider is.
     */
    private final Consumer<Range> listener = (range) -> repaint();

    public static void main(String[] args) {
        UIUtils.showComponentInJFrame(new RangeSlider(new Range(-90, 90, 0, 80), Orientation.HORIZONTAL));
    }

    public static enum Orientation {
        HORIZONTAL, VERTICAL
    }

    public RangeSlider( Range range) {
        this(range, Orientation.HORIZONTAL);
    }

    /**
     * Borrows its size from a scroll bar of the same orientation; enableEvents lets processEvent
     * receive mouse events without any listener being added.
     */
    public RangeSlider( Range range, Orientation orientation) {
        this.range = range;
        this.orientation = orientation;
        range.listenerList.addWeakListener(listener);
        orientationOffset = orientation == Orientation.HORIZONTAL ? 0 : 1;
        JScrollBar scroll = new JScrollBar(orientation==Orientation.HORIZONTAL? JScrollBar.HORIZONTAL : JScrollBar.VERTICAL );
        // Index 0 picks the height for a horizontal slider and index 1 the width for a vertical
        // one, so both cases take the thickness across the track.
        double[] zoomArray = { scroll.getPreferredSize().height, scroll.getPreferredSize().width};
        zoomw = zoomArray[orientationOffset]*3.0/4.0;
        setMinimumSize(scroll.getMinimumSize());
        setPreferredSize(scroll.getPreferredSize());
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    private static enum Press {
        NONE, LEFT, CENTER, RIGHT
    }

    /**
     * Only presses and drags are handled; a release leaves the press state as it is until the next
     * press.
     */
    protected void processEvent(AWTEvent e) {
        super.processEvent(e);

        if(e instanceof MouseEvent) {
            Point point = ((MouseEvent)e).getPoint();
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                handlePress(point);
            }
            else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
                handleDrag(point);
            }
        }
    }

    private void handlePress(Point point) {
        double[] pointArray = new double[] {point.x,  point.y};

        double x = pointArray[orientationOffset];
        pressType = Press.NONE;
        // Paging keeps the width and is clamped at the bounds: with Range(-90, 90, 0, 80), one
        // press before the thumb gives -80..0 and a second gives -90..-10.
        if (x<thumbx1) {
            // On the left side of the handle
            range.setSelectedLowerPreserverDifference( range.selectedLower - range.getSelectedDifference() );
            repaint();
        }
        else if (x>thumbx4) {
            // On the right side of the handle
            range.setSelectedLowerPreserverDifference( range.selectedLower + range.getSelectedDifference() );
            repaint();
        }
        else {
            // On the handle
            if (x > thumbx3) pressType = Press.RIGHT;
            else if (x < thumbx2) pressType = Press.LEFT;
            else pressType = Press.CENTER;
            pressPoint = pointArray;
            pressSelectedLower = range.selectedLower;
            pressSelectedUpper = range.selectedUpper;
        }
    }

    private void handleDrag(Point point) {
        double size = getTrackSize();
        // A zero track length would divide by zero below.
        if (size == 0 || pressType == Press.NONE) return;
        // Converts the pixel offset from the press into range units: with a 360-pixel track and a
        // range of 180, a 20-pixel drag gives d = 10.
        double d = (new double[] {point.x,  point.y} [orientationOffset] - pressPoint[orientationOffset])*(range.upper - range.lower)/ size;
        switch (pressType) {
            case LEFT: range.setSelectedLower(pressSelectedLower + d); break;
            case CENTER: range.setSelectedLowerPreserverDifference(pressSelectedLower + d); break;
            case RIGHT: range.setSelectedUpper(pressSelectedUpper + d); break;
            default: break;
        }
        if (pressType != Press.NONE) repaint();
    }

    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth()-1, getHeight()-1);
        g.setColor(BORDER_COLOR);
        g.drawRect(0,0,getWidth()-1, getHeight()-1);

        // The leading 1 skips the outline; the span of getTrackSize pixels maps to upper - lower.
        thumbx1 = 1+ (getTrackSize()*(range.selectedLower - range.lower) / range.getDifference());
        thumbx4 = (getTrackSize()*(range.selectedUpper - range.lower) / range.getDifference());

        // Draw thumb
        thumbx4 += zoomw*2; // Right side get double size
        // With width 200 and zoomw 12 the track is 175, so a full selection gives x1 = 1 and x4 =
        // 175 + 24 = 199, filling the inside of the outline.
        thumbx2 = thumbx1 + zoomw;
        thumbx3 = thumbx4 - zoomw;

        // The middle of the thumb is filled light grey and each grip is cleared to the background
        // with a raised bevel.
        g.setColor(Color.LIGHT_GRAY);
        if (orientation == Orientation.HORIZONTAL) {
            g.fillRect(round(thumbx2), 1, round(thumbx3 - thumbx2), getHeight()-2);
            g.setColor(getBackground());
            g.fillRect(round(thumbx1), 1, round(thumbx2 - thumbx1), getHeight()-2);
            g.fillRect(round(thumbx3), 1, round(thumbx4 - thumbx3), getHeight()-2);
            Border b = BorderFactory.createBevelBorder(BevelBorder.RAISED);
            b.paintBorder(this, g, round(thumbx1), 1, round(thumbx2 - thumbx1), getHeight()-2);
            b.paintBorder(this, g, round(thumbx3), 1, round(thumbx4 - thumbx3), getHeight()-2);
        }
        else { // Vertical
            g.fillRect(1, round(thumbx2), getWidth()-2, round(thumbx3 - thumbx2));
            g.setColor(getBackground());
            g.fillRect(1, round(thumbx1), getWidth()-2, round(thumbx2 - thumbx1));
            g.fillRect(1, round(thumbx3), getWidth()-2, round(thumbx4 - thumbx3));
            Border b = BorderFactory.createBevelBorder(BevelBorder.RAISED);
            b.paintBorder(this, g, 1, round(thumbx1), getWidth()-2, round(thumbx2 - thumbx1));
            b.paintBorder(this, g, 1, round(thumbx3), getWidth()-2, round(thumbx4 - thumbx3));
        }
    }

    private static int round(double d) {
        return (int)Math.round(d);
    }

    /**
     * The pixel length that the full range maps onto: the length along the axis minus both grips
     * and one outline pixel.
     */
    private double getTrackSize() {
        double[] size = { getWidth(),  getHeight() };
        return size[orientationOffset] - 2*zoomw -1;
    }


    /**
     * The selection fields are public, and writing them directly notifies nobody; the constructor
     * neither checks the order of its values nor notifies.
     */
    public static class Range {
        public final double lower;
        public final double upper;
        public double selectedLower;
        public double selectedUpper;
        public final ListenerList<Consumer<Range>> listenerList = new ListenerList<>();

        public Range(double lower, double upper, double selectedLower, double selectedUpper) {
            this.lower = lower;
            this.upper = upper;
            this.selectedLower = selectedLower;
            this.selectedUpper = selectedUpper;
        }

        public double getDifference() {
            return upper - lower;
        }

        public double getSelectedDifference() {
            return selectedUpper - selectedLower;
        }

        /**
         * Keeps the selection width and clamps the lower end into [lower, upper - diff], so the
         * upper end stays within the bounds.
         */
        public void setSelectedLowerPreserverDifference(double val) {
            double diff = getSelectedDifference();
            this.selectedLower = MathUtils.clamp(val, lower, upper - diff);
            this.selectedUpper = this.selectedLower + diff;
            notifyListeners();
        }

        /**
         * The lower end cannot pass the current upper end.
         */
        public void setSelectedLower(double val) {
            this.selectedLower = MathUtils.clamp(val, lower, selectedUpper);
            notifyListeners();
        }

        public void setSelectedUpper(double val) {
            this.selectedUpper = MathUtils.clamp(val, selectedLower, upper);
            notifyListeners();
        }

        /**
         * Clamps val into the bounds, then caps it at upper - diff so the shifted selection still
         * fits.
         */
        public void moveRange(double val) {
            double diff = getSelectedDifference();
            this.selectedLower =  Math.min( MathUtils.clamp(val, lower, upper), upper - diff);
            this.selectedUpper = this.selectedLower + diff;
            notifyListeners();
        }

        /**
         * Each end is clipped to the bounds separately; their order is not checked.
         */
        public void setSelectedRange(double selectedLower, double selectedUpper) {
            this.selectedLower = Math.max(this.lower, selectedLower);
            this.selectedUpper = Math.min(this.upper, selectedUpper);
            notifyListeners();
        }

        private void notifyListeners() {
            for (Consumer<Range> listener : listenerList) {
                listener.accept(this);
            }
        }

        @Override
        public String toString() {
            return "Range{" +
                    "lower=" + lower +
                    ", upper=" + upper +
                    ", selectedLower=" + selectedLower +
                    ", selectedUpper=" + selectedUpper +
                    '}';
        }

        /**
         * Maps val to a fraction of the range, e.g. 0 in Range(-90, 90, ...) gives 0.5; values
         * outside the bounds fall outside 0..1, and an empty range returns 0.
         */
        public double toT(double val) {
            if (lower==upper) return 0;
            return (val - lower) / (upper-lower);
        }
    }


}
