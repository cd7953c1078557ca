/*
 * Shows an image file from the project in the 2D overlay. The image is reloaded on attach and
 * whenever the image path or the filter flag changes. Each reload builds a new image quad into a
 * fixed root group. Sort value changes are applied to the existing quad without a reload.
 */
package no.zenriro.hvrc.vreng.hud;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.InputStream;

import javax.imageio.ImageIO;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.ImageQuad;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.jogamp.java3d.BranchGroup;

/**
 * Displays an image in the 2D overlay.
 *
 */
@I18N
public class HUDFileImage extends HUDImage{

  private BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
  private ImageQuad imageQuad = null;

  public final Property<RelativePath> image = addRelativePathProperty("Image", new RelativePath("", FileType.IMAGE));
  public final Property<Boolean> filter = addObjectProperty("Filter", false);
  public final Property<Integer> sortValue = addObjectProperty("SortValue", 10);

  private final BranchGroup rootBG = SGUtils.createBranchGroup();



  public HUDFileImage() {

  }


  /** {@inheritDoc} */
  @Override
  protected void propertyChange(PropertyChangeEvent event) {
    if (event.getSource() == image || event.getSource() == filter) reloadImage();
    else if (event.getSource() == sortValue && imageQuad != null) imageQuad.setSortValue(sortValue.get());
  }


  /** {@inheritDoc} */
  @Override
  protected void attachedToWorld() {
    reloadImage();
  }

  /** {@inheritDoc} */
  @Override
  protected void willBeDetachedFromWorld() {
    rootBG.detach();
  }

  /**
   * Loads the image from the project; a yellow pixel is used if it can not be read.
   */
  private void reloadImage() {
    // A one-pixel yellow image is prepared first, so if the stream opens but ImageIO cannot decode
    // it, that pixel is shown in place of the picture.
    img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    img.setRGB(0, 0, Color.YELLOW.getRGB());
    try (InputStream in = getWorld().getProject().toStream(image.get())) {
      BufferedImage i = ImageIO.read(in);
      if (i != null) img = i;

      // The filter flag is only passed when the quad is constructed, which is why filter changes
      // go through a full reload.
      imageQuad = new ImageQuad(img, false, filter.get());

      imageQuad.setSortValue(sortValue.get());
      imageQuad.setHUD(true);
      imageQuad.setCapability(BranchGroup.ALLOW_DETACH);

      rootBG.removeAllChildren();
      rootBG.addChild(imageQuad);
    }
    catch (Exception e) {
      // When opening or reading throws, the overlay is emptied while img stays the yellow pixel,
      // so the reported size is 1 by 1.
      rootBG.removeAllChildren();
    }
  }

  /** {@inheritDoc} */
  @Override
  public int getWidth() {
    return img.getWidth();
  }

  /** {@inheritDoc} */
  @Override
  public int getHeight() {
    return img.getHeight();
  }

  /** {@inheritDoc} */
  @Override
  public BranchGroup getRootBG() {
    return rootBG;
  }
}
