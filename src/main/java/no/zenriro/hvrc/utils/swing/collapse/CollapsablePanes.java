/*
 * Stacks its children top to bottom, each child as wide as the panel and as tall as its preferred
 * height, for use as a scroll pane view. Its preferred, minimum and maximum sizes are the widest
 * child by the sum of child heights plus insets. As a Scrollable it tracks the viewport's width
 * but not its height, so only vertical scrolling appears. Scroll steps follow a page for block
 * moves and a pane header's height for unit moves.
 */
package no.zenriro.hvrc.utils.swing.collapse;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class CollapsablePanes extends JPanel implements Scrollable {

    @Override
    public Dimension getPreferredSize() {
        int width = 0;
        int height = 0;

        // E.g. children of 100x20 and 80x30 give 100x50 before insets.
        for (Component c : getComponents()) {
            width = Math.max(width, c.getPreferredSize().width);
            height += c.getPreferredSize().height;
        }

        // add insets
        Insets insets = getInsets();
        width += insets.left + insets.right;
        height += insets.top + insets.bottom;

        return new Dimension(width, height);
    }

    @Override
    public Dimension getMinimumSize() {
        // Minimum and maximum equal preferred, so a parent layout that honours them cannot stretch
        // or squeeze the stack.
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }


    @Override
    public void doLayout() {

        Insets insets = getInsets();

        int x = insets.left;
        int y = insets.top;

        int availWidth = getWidth() - insets.left - insets.right;

        // Heights are read fresh on every layout, so a pane that collapses and shrinks its
        // preferred height pulls the children below it upward.
        for (Component c : getComponents()) {
            int height = c.getPreferredSize().height;
            c.setBounds(x, y, availWidth, height);
            y += height;
        }

    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect,
            int orientation, int direction) {
        // One block moves a full visible page in the given direction.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect,
            int orientation, int direction) {
        // A vertical unit step equals the header height of the first CollapsablePane child, so one
        // arrow click moves about one header row.
        if (orientation == SwingConstants.VERTICAL) {
            for (Component c : getComponents()) {
                if (c instanceof CollapsablePane) {
                    return ( (CollapsablePane) c).getHeader().getPreferredSize().height;
                }
            }
        }

        // Fallback of one tenth of a page, at least 1, e.g. a 400 px view gives 40 and a 5 px view
        // gives 1.
        return Math.max(1, getScrollableBlockIncrement(visibleRect, orientation, direction)/10);
    }

}
