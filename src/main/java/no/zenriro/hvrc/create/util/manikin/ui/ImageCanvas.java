package no.zenriro.hvrc.create.util.manikin.ui;

import java.awt.Graphics;
import java.awt.Insets;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * ImageCanvas implements a JPanel subclass to paint an image supporting insets
 */
public class ImageCanvas extends JPanel {

  /**
   * The icon is loaded once when the canvas is built and is then drawn at its own size on every
   * repaint.
   */
  ImageIcon imageIcon;

  /**
   * Create a canvas containing the specified image
   * 
   * @param image
   *          the image to display
   */
  public ImageCanvas(URL image) {
    imageIcon = new ImageIcon(image);
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);

    Insets insets = getInsets();

    // Drawn at the inset origin so the image starts inside any border instead of under it.
    imageIcon.paintIcon(this, g, insets.left, insets.top);
  }
}
