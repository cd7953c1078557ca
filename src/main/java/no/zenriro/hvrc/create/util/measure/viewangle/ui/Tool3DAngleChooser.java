package no.zenriro.hvrc.create.util.measure.viewangle.ui;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Creates a panel with a button. The button is associated with the
 * Properties Dialog.
 *
 */
public class Tool3DAngleChooser extends JToolBar {

  /** The state of the tool */
  protected boolean tool3DviewState = false;

  protected javax.swing.JButton angleButton;

  /** Constructor;
   */
  public Tool3DAngleChooser() {
    // set the layout for the panel
    setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 2, 0));
    // Keeps the toolbar fixed in its container; the user cannot drag it out.
    setFloatable(false);

    // create the angleButton and set the properties
    angleButton = new JButton();

    ImageIcon angleButtonIcon = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/create/util/measure/viewangle/ui/images/ButtonAngleProp.gif"));
    angleButton.setIcon(angleButtonIcon);
    // A zero margin lets the icon fill the button.
    angleButton.setMargin(new Insets(0, 0, 0, 0));
    // getString throws MissingResourceException if the key is absent from the bundle.
    angleButton.setToolTipText(
        ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure").getString("View_Angle_Properties"));

    // add the angleButton to the panel
    add(angleButton);

  }

  /**
   * Exposes the button so the caller can attach the action that opens the properties dialog.
   */
  public JButton getViewAngleBtn() {
    return angleButton;
  }

}
