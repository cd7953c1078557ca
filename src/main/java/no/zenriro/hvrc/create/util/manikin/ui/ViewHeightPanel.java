/*
 * A transparent panel that draws a fixed background image and places three double-valued spinners
 * over it, two for the upper and lower angles and one for the rotation angle. Its size comes from
 * the image, and ViewConeDialog reaches the spinners through the protected getters to listen for
 * changes.
 */
package no.zenriro.hvrc.create.util.manikin.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class ViewHeightPanel extends JPanel {

    /**
     * Loaded from the classpath by the system class loader; the constant declared further down can
     * be used here because a static final String literal is a compile-time constant.
     */
    private ImageIcon imageIcon = new ImageIcon
        (ClassLoader.getSystemResource(backgroundHeightImage));
    private JSpinner upSpinner;
    private JSpinner downSpinner;
    private JSpinner angleSpinner;
    private final static String backgroundHeightImage = "no/zenriro/hvrc/create/util/manikin/ui/images/BackgroundHeight.png";

    public ViewHeightPanel() {
        initComponents();
        // Each spinner ranges from -180 to 180 in steps of 5 and holds Double values, starting at
        // 30, 30 and 0.
        upSpinner = new JSpinner(new SpinnerNumberModel(30d, -180d, 180d,5d));
        downSpinner = new JSpinner(new SpinnerNumberModel(30d, -180d, 180d,5d));
        angleSpinner = new JSpinner(new SpinnerNumberModel(0d, -180d, 180d,5d));

        // The holder panels come from initComponents, which has to run first.
        jSpinner1Panel.add(upSpinner);
        jSpinner2Panel.add(downSpinner);
        jSpinner3Panel.add(angleSpinner);
        upSpinner.setOpaque(false);
        downSpinner.setOpaque(false);
        angleSpinner.setOpaque(false);
        // Sizing the panel from the icon keeps the whole background image in view.
        setPreferredSize(new Dimension(imageIcon.getIconWidth(), imageIcon.getIconHeight()));
        setMinimumSize(new Dimension(imageIcon.getIconWidth(), imageIcon.getIconHeight()));
    }

    protected JSpinner getUpSpinner() {
        return upSpinner;
    }

    protected JSpinner getDownSpinner() {
        return downSpinner;
    }

    protected JSpinner getAngleSpinner() {
        return angleSpinner;
    }

    /**
     * The icon is drawn at the inner top-left corner; Swing paints the children after
     * paintComponent, so the spinners end up on top of the image.
     */
    public void paintComponent(Graphics g) {
        super.paintChildren(g);
        Insets insets = getInsets();
        imageIcon.paintIcon(this, g, insets.left, insets.top);
    }

    private void initComponents() {

        jSpinnerMainPanel = new JPanel();
        jSpinner1Panel = new JPanel();
        jSpinner2Panel = new JPanel();
        jPanel1 = new JPanel();
        jSpinner3Panel = new JPanel();

        setBackground(Color.white);
        setOpaque(false);
        setLayout(new BorderLayout(0, 10));

        jSpinnerMainPanel.setOpaque(false);
        jSpinnerMainPanel.setPreferredSize(new Dimension(90, 70));
        // A left-aligned flow with gaps of 7 px horizontally and 40 px vertically holds the up and
        // down spinner panels in the west column.
        jSpinnerMainPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 7, 40));

        jSpinner1Panel.setOpaque(false);
        jSpinner1Panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        jSpinnerMainPanel.add(jSpinner1Panel);

        jSpinner2Panel.setOpaque(false);
        jSpinner2Panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        jSpinnerMainPanel.add(jSpinner2Panel);

        add(jSpinnerMainPanel, BorderLayout.WEST);

        jPanel1.setMinimumSize(new Dimension(80, 200));
        jPanel1.setOpaque(false);
        // The angle spinner's holder sits in the centre column, pushed 75 px down by this flow's
        // vertical gap.
        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 75));

        jSpinner3Panel.setToolTipText("");
        jSpinner3Panel.setMinimumSize(new Dimension(50, 50));
        jSpinner3Panel.setOpaque(false);
        jSpinner3Panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        jPanel1.add(jSpinner3Panel);

        add(jPanel1, BorderLayout.CENTER);

    }

    JPanel jPanel1;
    JPanel jSpinner1Panel;
    JPanel jSpinner2Panel;
    JPanel jSpinner3Panel;
    JPanel jSpinnerMainPanel;

}
