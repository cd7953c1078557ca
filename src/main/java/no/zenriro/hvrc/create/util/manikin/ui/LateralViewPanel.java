/*
 * Shows a fixed background picture with a width spinner placed over its top edge. The constructor
 * runs initUI, which builds the spinner, loads the picture through the system class loader, sets a
 * white background and a centred FlowLayout, adds the spinner and sizes the panel to the picture.
 * paintComponent draws the picture behind the child components at the inset origin. Other classes
 * in the package read the width through getWidthSpinner.
 */
package no.zenriro.hvrc.create.util.manikin.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Panel showing the lateral view background image together with a spinner for the width.
 */
public class LateralViewPanel extends JPanel {

  private ImageIcon         imageIcon;
  private SpinnerNumberModel spinnerModel;
  private JSpinner           widthSpinner;

  private static final String lateralViewImage = "no/zenriro/hvrc/create/util/manikin/ui/images/BackgroundLateralSpread.png";

  public LateralViewPanel() {

    initUI();
  }

  /**
   * @return the widthSpinner
   */
  protected JSpinner getWidthSpinner() {
    return widthSpinner;
  }

  /**
   * Init the GUI components of this panel
   */
  private void initUI() {

    // Create the width spinner
    spinnerModel = new SpinnerNumberModel(60.0, 0.0, 360.0, 5.0);
    // The model starts at 60 and allows 0 to 360 in steps of 5, so one arrow click up from 60
    // gives 65 and one down gives 55.
    widthSpinner = new JSpinner(spinnerModel);
    // Not opaque, so the spinner's own bounds do not paint over the background picture.
    widthSpinner.setOpaque(false);

    imageIcon = new ImageIcon(ClassLoader.getSystemResource(lateralViewImage));

    initComponents();

    add(widthSpinner);

    setPreferredSize(new Dimension(imageIcon.getIconWidth(), imageIcon.getIconHeight()));
    setMinimumSize(new Dimension(imageIcon.getIconWidth(), imageIcon.getIconHeight()));
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);

    Insets insets = getInsets();

    // The picture is drawn after super.paintComponent has cleared the panel, so it sits on the
    // white background and under the spinner.
    imageIcon.paintIcon(this, g, insets.left, insets.top);
  }

  private void initComponents() {

    setBackground(Color.white);
    // A vertical gap of 0 puts the spinner flush against the top inset, centred horizontally with
    // a 5 pixel side gap.
    setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
  }
}
