package no.zenriro.hvrc.utils.swing.collapse;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Header, content and optional footer stacked top to bottom by doLayout; a left click on the
 * header shows or hides the content.
 */
public class CollapsablePane extends JPanel {

    private JComponent header, content, footer;
    private boolean isCollapsed;

    /**
     * Calls super()
     */
    protected CollapsablePane() {
        super();
    }


    /**
     * Create a collapsable pane.
     * @param header
     *          the header of this CollapsablePane
     * @param content
     *          the content that should be collapsed when the user clicks the header
     * @param collapsed
     *          whether the pane should be initially collapsed
     */
    public CollapsablePane(JComponent header, JComponent content, boolean collapsed) {
        this(header, content, null, collapsed);
    }

    public CollapsablePane(JComponent header, JComponent content, JComponent footer, boolean isCollapsed) {
        init(header, content, footer, isCollapsed);
    }

    protected void init(JComponent header, JComponent content, JComponent footer, boolean isCollapsed) {
        this.header = header;
        this.content = content;
        this.footer = footer;
        this.isCollapsed = isCollapsed;

        // The header learns the initial state here, because setCollapsed only tells it when the
        // state changes.
        if (header instanceof CollapsableListener) {
            ((CollapsableListener)header).setCollapsed(isCollapsed);
        }

        add(header);
        add(content);
        if (footer != null) add(footer);

        // mouse behaviour
        header.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e) {
                // Only left-button clicks toggle the pane.
                if (e.getButton() == e.BUTTON1) setCollapsed(!CollapsablePane.this.isCollapsed);
            }
        });
    }

    /**
     * Get Header of this CollapsablePane
     * @return
     *          header as JComponent
     */
    public JComponent getHeader() {
        return header;
    }

    /**
     * Get collapsable portion of this CollapsablePane
     * @return
     *          content as JComponent
     */
    public JComponent getContent() {
        return content;
    }

    /**
     * Get content that is on bottom of pane.
     * @return
     *          content that is on the bottom of pane
     */
    public JComponent getFooter() {
        return footer;
    }

    /**
     * Toggle collapse of this CollapsablePane
     * @param isCollapsed
     */
    public void setCollapsed(boolean isCollapsed) {
        // Does nothing when the state is unchanged, so the header, layout and paint are not
        // refreshed.
        if(this.isCollapsed != isCollapsed) {
            this.isCollapsed = isCollapsed;
            if (header instanceof CollapsableListener) {
                ((CollapsableListener)header).setCollapsed(this.isCollapsed);
            }
            // Parents must ask for the preferred size again, which while collapsed is the header
            // alone.
            this.revalidate();
            this.repaint();
        }

    }

    /**
     * Returns current collapsed state.
     * @return
     *          whether pane is collapsed
     */
    public boolean isCollapsed() {
        return isCollapsed;
    }

    @Override
    public Dimension getPreferredSize() {
        // Collapsed: header size plus insets. Expanded: heights add up and the width is the widest
        // part.
        Dimension size = header.getPreferredSize();

        if (!isCollapsed) {
            Dimension contentSize = content.getPreferredSize();

            size.width = Math.max(size.width, contentSize.width);
            size.height += contentSize.height;

            if (footer != null) {
                size.width = Math.max(size.width, footer.getPreferredSize().width);
                size.height += footer.getPreferredSize().height;
            }

        }

        Insets insets = getInsets();
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;

        return size;
    }

    @Override
    public void doLayout() {

        // base x and y positions
        Insets insets = getInsets();
        int x = insets.left;
        int y = insets.top;

        // available width
        int availWidth = getWidth() - insets.left - insets.right;

        // place header
        Dimension headerSize = header.getPreferredSize();
        // Every part gets the full inner width, whatever its preferred width.
        header.setBounds(x, y, availWidth, headerSize.height);
        y += headerSize.height;

        // place content
        Dimension contentSize = isCollapsed ? new Dimension() : content.getPreferredSize();
        content.setBounds(x, y, availWidth, contentSize.height);
        content.setVisible(!isCollapsed);
        y += contentSize.height;

        // position footer
        if (footer != null) {
            Dimension footerSize = footer.getPreferredSize();
            footer.setBounds(x, y, availWidth, footerSize.height);
        }

    }


}
