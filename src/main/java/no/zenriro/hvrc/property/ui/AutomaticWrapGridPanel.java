/*
 * Lays out child components in a grid of equal cells sized by maxDim, with as many columns as the
 * current width fits and enough rows to hold every child. Preferred height grows as width shrinks,
 * and because the panel tracks the viewport width but not its height, a scroll pane wraps it
 * horizontally and scrolls it vertically. maxDim is not recomputed during layout, so
 * calculateAndSetMaxDim must be called after children change.
 */
package no.zenriro.hvrc.property.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class AutomaticWrapGridPanel extends JPanel implements Scrollable {

    /**
     * Vertical fills each column top to bottom before moving right; Horizontal fills each row left
     * to right.
     */
    public Direction direction = Direction.Vertical;

    public static enum Direction {
        Horizontal, Vertical
    }

    /**
     * Demo showing one hundred check boxes in a vertically scrolling frame.
     */
    public static void main(String[] args) {
        AutomaticWrapGridPanel p = new AutomaticWrapGridPanel();
        for (int i = 0; i < 100; i++) {
            p.add(new JCheckBox("AAAAAA " + i));
        }
        p.setSizeFromColumns(4);
        System.out.println("ccc " + p.getMinimumSize() + " " + p.getPreferredSize() + " " + p.getMaximumSize());
        JScrollPane sp = new JScrollPane(p, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setOpaque(true);

        JFrame f = new JFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.add(sp, BorderLayout.CENTER);
        f.pack();
        f.setVisible(true);
    }


    public AutomaticWrapGridPanel() {
    }

    @Override
    public void doLayout() {
        int columns = getColumns();
        int rows = getRows();
        for (int i = 0; i < getComponentCount(); i++) {
            Component component = getComponent(i);
            int row = i / columns;
            int col = i % columns;
            if (direction == Direction.Vertical) {
                // With 10 children and 3 columns there are 4 rows, so child 4 lands at row 1,
                // column 1 when Horizontal but at row 0, column 1 when Vertical.
                row = i % rows;
                col = i / rows;
            }
            component.setBounds(col * maxDim.width, row * maxDim.height, maxDim.width, maxDim.height);
        }
    }

    /**
     * Size of every cell; it starts at 10x10 until calculateAndSetMaxDim replaces it.
     */
    public Dimension maxDim = new Dimension(10, 10);

    /**
     * Takes the widest preferred width and the tallest preferred height separately, so the cell
     * can be larger than any single child; with no children it is 0x0.
     */
    public Dimension calculateMaxDim() {
        Dimension d = new Dimension();
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            d.width = Math.max(d.width, c.getPreferredSize().width);
            d.height = Math.max(d.height, c.getPreferredSize().height);
        }
        return d;
    }

    public void calculateAndSetMaxDim() {
        maxDim = calculateMaxDim();
    }

    public int getColumns() {
        // Guards against dividing by a zero cell width and gives at least one column, e.g. before
        // the panel has any width.
        return maxDim.width == 0 ? 1 : Math.max(1, getWidth() / maxDim.width);
    }

    public int getRows() {
        return getRows(getColumns());
    }

    private int getRows(int columns) {
        // Ceiling division: 10 children in 3 columns gives 3 + 1 = 4 rows.
        return getComponentCount() / columns + (getComponentCount() % columns != 0 ? 1 : 0);
    }

    @Override
    public Dimension getMinimumSize() {
        return maxDim;
    }

    @Override
    public Dimension getPreferredSize() {
        return getPreferredSizeFromColumns(getColumns());
    }

    private Dimension getPreferredSizeFromColumns(int columns) {
        return new Dimension(maxDim.width * columns, maxDim.height * getRows(Math.max(1, columns)));
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A tenth of a page, never below 1 pixel; a 250-pixel-high view scrolls 25 per unit.
        return Math.max(1, getScrollableBlockIncrement(visibleRect, orientation, direction) / 10);
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return orientation == SwingConstants.HORIZONTAL ? visibleRect.width : visibleRect.height;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }


    public void setSizeFromColumns(int size) {
        setSize(getPreferredSizeFromColumns(size));
    }
}
