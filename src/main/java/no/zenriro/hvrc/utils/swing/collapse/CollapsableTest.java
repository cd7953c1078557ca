/*
 * Demo window that nests collapsible panes inside a scroll pane. It draws its own plus and minus
 * box icons instead of using the tree glyphs, and the nested Header label class uses them when
 * CollapsablePane reports a state change. main builds a text field and two small panes into an
 * inner CollapsablePanes, nests that stack as the content of one outer pane, and stacks four outer
 * panes in a vertically scrolling frame.
 */
package no.zenriro.hvrc.utils.swing.collapse;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class CollapsableTest {

    private static Color bright = new JLabel().getBackground();
    private static Color dark = changeBrightness(bright, -0.05f);

    public static Color changeBrightness(Color color, float brightness) {
        float[] hsb = new float[3];
        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
        hsb[2] = Math.max(0, Math.min(1, hsb[2]+brightness));
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    public static BufferedImage createIcon(boolean plus) {

        // Outer empty border (top 0, left 4, bottom 0, right 2), then a 1 px black line, then 1 px
        // padding. The insets sum to left 6, right 4, top 2 and bottom 2, so the image is 15x9
        // around a 5x5 content area.
        Border simpleBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0, 4, 0, 2),
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Color.BLACK, 1),
                        BorderFactory.createEmptyBorder(1, 1, 1, 1)
                        )
                );

        Insets borderInsets = simpleBorder.getBorderInsets(null);
        int borderWidth = borderInsets.left + borderInsets.right;
        int borderHeight = borderInsets.top + borderInsets.bottom;

        int contentWidth = 5;
        int contentHeight = 5;

        BufferedImage icon = new BufferedImage(
                contentWidth + borderWidth,
                contentHeight + borderHeight,
                BufferedImage.TYPE_INT_ARGB
                );

        Graphics2D g2d = (Graphics2D)icon.getGraphics();
        Composite comp = g2d.getComposite();

        // CLEAR makes every pixel transparent whatever the colour; the old composite is restored
        // afterwards so later drawing is opaque.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
        g2d.fillRect(0,  0, icon.getWidth() + 1, icon.getHeight() + 1);

        g2d.setComposite(comp);

        g2d.setColor(Color.BLACK);
        // Minus bar at y = 2 + 5/2 = 4, running from x 6 to 15-4-1 = 10, i.e. exactly the 5
        // content pixels.
        g2d.drawLine(
                borderInsets.left,
                borderInsets.top + contentHeight / 2 ,
                icon.getWidth() - borderInsets.right - 1,
                borderInsets.top + contentHeight / 2
                );

        // Draws the black box from x 4 to 12 and y 0 to 8, enclosing the 5x5 content with one
        // pixel of padding.
        simpleBorder.paintBorder(null, g2d, 0, 0, icon.getWidth(), icon.getHeight());

        if(plus) {
            // Vertical bar at x = 6 + 5/2 = 8, from y 2 to 9-2-1 = 6, crossing the minus bar to
            // form a plus.
            g2d.drawLine(
                    borderInsets.left + contentWidth / 2,
                    borderInsets.top,
                    borderInsets.left + contentWidth / 2,
                    icon.getHeight() - borderInsets.bottom - 1
                    );
        }

        return icon;

    }

    public static void main(String[] args) {

        // create several testing panes

        JPanel c1 = new JPanel();
        c1.setBackground(Color.PINK);
        // Opaque pink makes the content's bounds visible when the pane expands and collapses.
        c1.setOpaque(true);
        c1.setBorder(BorderFactory.createEmptyBorder());
        c1.setLayout(new MigLayout());
        c1.add(new JLabel("X"), "wrap");
        c1.add(new JLabel("Y"), "wrap");
        c1.add(new JLabel("Z"), "wrap");

        // false starts the pane expanded, with the minus icon.
        CollapsablePane p1 = new CollapsablePane(new Header("XYZ"), c1, false);

        JPanel c2 = new JPanel();
        c2.setBorder(BorderFactory.createEmptyBorder());
        c2.setLayout(new MigLayout());
        c2.add(new JLabel("rotX"), "wrap");
        c2.add(new JLabel("rotY"), "wrap");
        c2.add(new JLabel("rotZ"), "wrap");

        CollapsablePane p2 = new CollapsablePane(new Header("Euler Angle"), c2, false);

        
        
        // The field is transparent while unfocused and turns opaque only while it has focus, so
        // its background shows just during editing.
        JTextField textField = new JTextField("Name");
        textField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                JTextField s = (JTextField) e.getSource();
                s.setOpaque(true);
                s.repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                JTextField s = (JTextField) e.getSource();
                s.setOpaque(false);
                s.repaint();
            }
        });
        
        textField.setOpaque(false);
        Dimension preferredSize = textField.getPreferredSize();
        textField.setBorder(BorderFactory.createEmptyBorder());
        // Prints the preferred size before and after removing the border, showing how much size
        // the border contributed.
        System.out.println("removed border: " + preferredSize + " " + textField.getPreferredSize());

        CollapsablePanes children = new CollapsablePanes();
        children.add(textField);
        children.add(p1);
        children.add(p2);
        // A left inset of 10 indents the nested stack under its outer header.
        children.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));



        JList list = new JList(new String[] {"AAA", "BBBB", "CCCCC", "DDDDDDD"});
        JLabel o2 = new JLabel("12345");
        o2.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));


        CollapsablePane p3 = new CollapsablePane(new Header("Header 1"), list, false);
        CollapsablePane p4 = new CollapsablePane(new Header("Header 2"), o2, false);
        // The whole inner stack is the content of p5, so collapsing p5 hides the text field and
        // both inner panes together.
        CollapsablePane p5 = new CollapsablePane(new Header("Header 3"), children, false);

        // Starts collapsed; the HTML text gives the button two lines when it is shown.
        CollapsablePane p6 = new CollapsablePane(new Header("Header 4"),
                new JButton("<html>Testing<br>Hello world"  ), true);

        CollapsablePanes panel = new CollapsablePanes();
        panel.add(p3);
        panel.add(p4);
        panel.add(p5);
        panel.add(p6);

        // Horizontal scrolling is off; the panel tracks the viewport width anyway, so it is
        // resized to the view width.
        JScrollPane root = new JScrollPane(panel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                );



        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(root, BorderLayout.CENTER);
        frame.setSize(300, 400);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

    }

    /**
     * A plain label acting as a pane header; its icons are built once, shared by all instances,
     * and swapped by setCollapsed.
     */
    static class Header extends JLabel implements CollapsableListener {

        boolean collapsed;

        private static ImageIcon addIcon = new ImageIcon(createIcon(true));
        private static ImageIcon subIcon = new ImageIcon(createIcon(false));

        public Header(String text) {
            super(text);
            // Requests the Verdana family, bold, 12 pt.
            setFont(Font.decode("verdana-BOLD-12"));
        }

        @Override
        public void setCollapsed(boolean collapsed) {
            setIcon(collapsed ? addIcon : subIcon);
            repaint();
        }

        @Override
        public void paintComponent(Graphics g) {
            // Fills a darker band, leaving the bottom pixel row as a separator, before the label
            // paints its icon and text on top.
            g.setColor(changeBrightness(getBackground(), -0.1f));
            g.fillRect(0, 0, getWidth(), getHeight()-1);
            g.setColor(Color.BLACK);
            super.paintComponent(g);
        }

    }


}
