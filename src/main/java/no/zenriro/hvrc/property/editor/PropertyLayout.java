/*
 * Lays out a property row. Component 0 takes the left 40% of the inner width and component 1 takes
 * the rest. An optional component 2 is pinned to the right edge at its preferred width. Components
 * 0 and 1 are shifted down so their baselines line up. A container with fewer than two components
 * gets no layout and a zero preferred size.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class PropertyLayout implements LayoutManager {

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            if (parent.getComponentCount() < 2) {
                return new Dimension();
            }
            Component c0 = parent.getComponent(0);
            Component c1 = parent.getComponent(1);

            Insets insets = parent.getInsets();
            int width = 0;
            if (parent.getComponentCount() > 2) {
                width = parent.getComponent(2).getPreferredSize().width;
            }
            // Example: label 60, input 50 and extra 20 give 2·max(60, 70) = 140, plus the insets.
            width = 2 * Math.max(c0.getPreferredSize().width, c1.getPreferredSize().width + width) + (insets.left + insets.right);

            int baseLine0 = getPreferredBaseLine(c0);
            int baseLine1 = getPreferredBaseLine(c1);
            int maxBaseLine = Math.max(baseLine0, baseLine1);

            // A component without a baseline reports a negative value and gets no offset.
            // Otherwise each component is pushed down by its gap to the larger baseline: baselines
            // 12 and 15 give offsets 3 and 0.
            int top0 = baseLine0 >= 0 ? maxBaseLine - baseLine0 : 0;
            int bottom0 = top0 + c0.getPreferredSize().height;
            int top1 = baseLine1 >= 0 ? maxBaseLine - baseLine1 : 0;
            int bottom1 = top1 + top1 + c1.getPreferredSize().height;
            int height = Math.max(top0 + bottom0, bottom1);
            return new Dimension(width, height + insets.top + insets.bottom);
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            if (parent.getComponentCount() < 2) {
                return;
            }
            Component c0 = parent.getComponent(0);
            Component c1 = parent.getComponent(1);

            Insets insets = parent.getInsets();
            final int ratio = 4;
            final int separator = (parent.getWidth() - insets.left - insets.right);
            // Example: a 200 px inner width and zero insets put the split at 80, so component 0
            // spans 0–80 and component 1 starts at 80.
            int split = insets.left + (separator * ratio) / 10;

            int baseLine0 = getPreferredBaseLine(c0);
            int baseLine1 = getPreferredBaseLine(c1);
            int maxBaseLine = Math.max(baseLine0, baseLine1);

            int top0 = baseLine0 >= 0 ? maxBaseLine - baseLine0 : 0;
            int h0 = top0 + c0.getPreferredSize().height;
            c0.setBounds(insets.left, insets.top + top0, split - insets.left, h0);

            int top1 = baseLine1 >= 0 ? maxBaseLine - baseLine1 : 0;
            int h1 = top1 + c1.getPreferredSize().height;

            int w1 = parent.getWidth() - split;

            int height = Math.max(top0 + h0, top1 + h1);

            if (parent.getComponentCount() > 2) {
                Component c2 = parent.getComponent(2);
                // Component 1 gives up the extra component's width plus a 2 px gap: a 20 px extra
                // at width 200 leaves 98 px and places the extra at x 180.
                w1 -= (c2.getPreferredSize().width + 2);
                int width = parent.getWidth();
                Dimension preferredSize = c2.getPreferredSize();
                c2.setBounds(width - insets.right - preferredSize.width, insets.top, preferredSize.width, height);
            }

            c1.setBounds(split, insets.top + top1, w1 - insets.right, h1);


        }
    }

    private int getPreferredBaseLine(Component c) {
        Dimension preferredSize = c.getPreferredSize();
        return c.getBaseline(preferredSize.width, preferredSize.height);
    }

}
