/*
 * Builds a clickable header bar: a label inside a padded panel that shows the look and feel's tree
 * expand or collapse glyph next to bold text. When it is used as a pane header, CollapsablePane
 * calls setCollapsed through CollapsableListener, and that call swaps the glyph. The glyphs come
 * from a static JTree's UI, read once when the class loads. The String constructor delegates to
 * the JLabel constructor, which sets up the layout first, and then adjusts the font and height.
 */
package no.zenriro.hvrc.utils.swing.collapse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.plaf.basic.BasicTreeUI;

import net.miginfocom.swing.MigLayout;

public class CollapsableHeader extends JPanel implements CollapsableListener {
    private static Color bright = new JLabel().getBackground();
    private static Color dark = changeBrightness(bright, -0.05f);
    /**
     * Must stay declared before addIcon and subIcon, because static fields initialise in order and
     * createIcon reads jTree; moving it below them would make createIcon see null.
     */
    private static JTree jTree = new JTree();
    boolean collapsed;
    private static Icon addIcon = createIcon(true);
    private static Icon subIcon = createIcon(false);
    private final JLabel lbl;
    
    /**
     * Change a color's brightness.
     * 
     * @param color
     *          the color to be changed
     * @param brightness
     *          the percentage to change the brightness of the color. (-1 to 1)
     * @return
     *          the changed color
     */
    public static Color changeBrightness(Color color, float brightness) {
        float[] hsb = new float[3];
        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
        // Clamps the new brightness to 0..1, e.g. 0.97 with -0.05 gives 0.92, while 0.02 with
        // -0.05 gives 0 instead of a negative value.
        hsb[2] = Math.max(0, Math.min(1, hsb[2]+brightness));
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }
    
    public static Icon createIcon(boolean plus) {

        // Only BasicTreeUI exposes the tree's collapsed and expanded icons; any other UI gets a
        // blank transparent 5x5 image, so the label still reserves icon space.
        if (jTree.getUI() instanceof BasicTreeUI) {
            BasicTreeUI ui = (BasicTreeUI) jTree.getUI();
            if (plus) {
                return ui.getCollapsedIcon();
            } else {
                return ui.getExpandedIcon();
            }
        } else {
            return new ImageIcon(new BufferedImage(5, 5, BufferedImage.TYPE_INT_ARGB));
        }
    }
    
    /**
     * Creates a collapsable header.
     * @param text
     */
    public CollapsableHeader(String text) {
        // The delegated constructor assigns lbl and adds it, so lbl is ready before the font
        // change below.
        this(new JLabel(text));
        
        Font font = lbl.getFont();
        // An already bold font grows by 2 points, e.g. 12pt bold becomes 14pt bold; a plain 12pt
        // font becomes 12pt bold. The float cast selects deriveFont(size), because deriveFont(int)
        // would set the style instead.
        if ( (font.getStyle() & Font.BOLD) != 0 )  {
            lbl.setFont(font.deriveFont((float) (font.getSize()+2)));
        }
        else {
            lbl.setFont(font.deriveFont(Font.BOLD));
        }
        
        Dimension size = lbl.getPreferredSize();
        // Adds 2 px of height. The width is now fixed at the text's current width, so a later
        // setText no longer changes the preferred width.
        lbl.setPreferredSize(new Dimension(size.width, size.height+2));
        
    }
    
    /**
     * Creates a collapsable header
     * @param lbl
     */
    public CollapsableHeader(JLabel lbl) {
        super();
        this.lbl = lbl;
        // Insets are top 0, left 4, bottom 2, right 4; "pushx" lets the label take all spare
        // width, so the whole bar stays clickable.
        setLayout(new MigLayout("insets 0 4 2 4", "", ""));
        add(lbl, "pushx");
    }
    
    /**
     * Set header text.
     * @param text
     */
    public void setText(String text) {
        lbl.setText(text);
    }
    
    /**
     * Set collapsing state.
     * @param collapsed
     *          whether pane should be showing collapsed or not.
     */
    public void setCollapsed(boolean collapsed) {
        // A collapsed pane shows the tree's collapsed-node icon, signalling that a click will
        // expand it.
        lbl.setIcon(collapsed ? addIcon : subIcon);
        repaint();
    }
    
    /* (non-Javadoc)
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    public void paintComponent(Graphics g) {
        // When opaque, fills with the background darkened by 0.1, leaving the bottom pixel row
        // unpainted as a thin separator; otherwise default painting applies.
        if (isOpaque()) {
            g.setColor(changeBrightness(getBackground(), -0.1f));
            g.fillRect(0, 0, getWidth(), getHeight()-1);
        } else {
            super.paintComponent(g);
        }
    }
}
