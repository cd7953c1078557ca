package no.zenriro.hvrc.create.util.parametric;

import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * Provides methods for getting and setting image URL, and also for getting and
 * setting relative path parameter used when saving to VRML.
 *
 * @deprecated represents legacy system
 */
@Deprecated
public interface TexturedObject {
  /**
   * Sets the relative path of the image. Enables use of relative paths when
   * saving to VRML file. Set or use 'null' string to override this (use absolute
   * path).
   * 
   * @param absoluteImagePath
   */
  public void setRelativeVrmlPath(String absoluteImagePath);

  /**
   * Gets the relative path used for saving to VRML file.
   * 
   * @return path as String or 'null' string
   */
  public String getRelativeVrmlPath();

  /**
   * Gets the image currently used by the object. It might have been set to a
   * different loaded image via setImage.
   * 
   * @return BufferedImage
   */
  public BufferedImage getImage();

  /**
   * Sets the image of the object to an image loaded from a URL.
   * 
   * @param newURL
   *          URL from which the image is loaded.
   * @param isCold
   *          is image cold or warm
   * @see #setRelativeVrmlPath(String)
   */
  public void setImage(URL newURL, boolean isCold);

  /**
   * Gets the current image URL of the object. This URL is used when saving
   * VRML.
   * 
   * @return URL of the current image
   */
  public URL getCurrentImageURL();
}
