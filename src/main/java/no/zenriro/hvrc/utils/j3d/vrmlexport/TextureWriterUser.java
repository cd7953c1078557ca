/*
 * Supplies texture URLs and node names to the VRML exporter through the VrmlTools.User callbacks.
 * getTextureUrl writes each Texture2D's first image once as a numbered PNG in the texture folder
 * and caches the returned URL per texture in textureUrlMap. When sharedTextureReuse is on, it
 * first compares pixel data with the textures already written and reuses a matching URL. getName
 * looks names up in a map inverted from the caller's name-to-object map. The cache and the file
 * counter persist across calls, so a single instance should serve a whole export.
 */
package no.zenriro.hvrc.utils.j3d.vrmlexport;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Texture2D;

public class TextureWriterUser implements VrmlTools.User {

  /**
   * Only textures that were written successfully are stored here, so a texture whose write failed
   * is tried again on its next lookup.
   */
  private final Map<Texture2D,String> textureUrlMap = new HashMap<Texture2D,String>();
  private final File textureFolderFile;
  /**
   * The number for the next file name, so the first file is texture1.png; it is advanced even when
   * the write then fails.
   */
  private int texIdx = 1;
  private final Map<Object, String> namedObjects;
  /**
   * While this is empty, URLs are the bare file name; otherwise they are this path, a slash, and
   * the file name.
   */
  private String relativeTexturePath = "";
  private final boolean sharedTextureReuse;

  public TextureWriterUser(final File textureFolderFile, final Map<String, Object> namedObjects) {
    this(textureFolderFile, namedObjects, false);
  }

  public TextureWriterUser(final File textureFolderFile, final Map<String, Object> namedObjects, final boolean sharedTextureReuse) {
    this.textureFolderFile = textureFolderFile;
    // The map is inverted from name to object into object to name; if two names point to the same
    // object, the name iterated last wins.
    this.namedObjects = getObjectNames(namedObjects);
    this.sharedTextureReuse = sharedTextureReuse;
  }

  public TextureWriterUser(final File baseFolderFile, final Map<String, Object> namedObjects, final String relativeTextureFolderPath) {
    this(baseFolderFile, namedObjects, relativeTextureFolderPath, false);
  }

  public TextureWriterUser(final File baseFolderFile, final Map<String, Object> namedObjects, final String relativeTextureFolderPath, final boolean sharedTextureReuse) {
    // Files go into base/relative, but the returned URLs keep only the relative part, so they
    // resolve against the base folder.
    this(new File(baseFolderFile.toString()+"/"+relativeTextureFolderPath), namedObjects, sharedTextureReuse);
    this.relativeTexturePath = relativeTextureFolderPath;
  }

  public void setNamedObjects(final Map<Object, String> namedObjects) {
    // The map is replaced in place because the field is final.
    this.namedObjects.clear();
    this.namedObjects.putAll(namedObjects);
  }

  public static Map<Object, String> getObjectNames(Map<String, Object> namedObjects) {
    Map<Object, String> names = new HashMap<Object, String>();
    if (namedObjects != null) {
      for (String name : namedObjects.keySet()) {
        names.put(namedObjects.get(name), name);
      }
    }
    return names;
  }

  @Override
  public String getTextureUrl(final Texture2D texture)
  {
    if (!textureUrlMap.containsKey(texture)) {
      // With reuse off this stays null, which skips the search and always writes a new file.
      ImageComponent2D imageComponent = sharedTextureReuse ? (ImageComponent2D) texture.getImage(0) : null;
      if (imageComponent != null) { // reuse textures with identical image content
        BufferedImage image = imageComponent.getImage();
        // Each cached texture is checked in turn. A texture that matches is not added to the
        // cache, so every later call for it repeats this scan.
        for (Texture2D otherTexture : textureUrlMap.keySet()) {
          ImageComponent2D otherImageComponent = (ImageComponent2D) otherTexture.getImage(0);
          BufferedImage otherImage = otherImageComponent.getImage();
          // Orientation must agree because writeTexture flips y-up images. The same pixels with a
          // different orientation are stored as different files.
          if (imageComponent.isYUp() == otherImageComponent.isYUp()) {
            if (imageEquals(image, otherImage)) {
              // found a match
              return textureUrlMap.get(otherTexture);
            }
          }
        }
      }
      // else write a new texture and save it
      String url = writeTexture(texture);
      // A null URL comes from a missing image or a failed write; it is not cached, so the method
      // then returns null.
      if (url != null) {
        textureUrlMap.put(texture, url);
      }
    }
    return textureUrlMap.get(texture);
  }

  private boolean imageEquals(BufferedImage image, BufferedImage otherImage) {
    // Images of different size or image type are rejected before any pixel data is read.
    if (image.getWidth() != otherImage.getWidth() || image.getHeight() != otherImage.getHeight() || image.getType() != otherImage.getType()) {
      return false;
    }

    DataBuffer db = image.getRaster().getDataBuffer();
    DataBuffer otherDb = otherImage.getRaster().getDataBuffer();
    // The casts below assume both buffers are of the same class with the same bank count.
    if (!db.getClass().equals(otherDb.getClass()) || db.getNumBanks() != otherDb.getNumBanks()) {
      return false;
    }

    if (db instanceof DataBufferByte) {
      DataBufferByte dbb = (DataBufferByte) db;
      DataBufferByte otherDbb = (DataBufferByte) otherDb;
      for (int i = 0; i < dbb.getNumBanks(); i++) {
        if (!Arrays.equals(dbb.getData(i), otherDbb.getData(i))) {
          return false;
        }
      }
      return true;
    }
    // Only byte and int buffers are compared. Any other buffer class falls through to false, so
    // such images are never shared.
    if (db instanceof DataBufferInt) {
      DataBufferInt dbb = (DataBufferInt) db;
      DataBufferInt otherDbb = (DataBufferInt) otherDb;
      for (int i = 0; i < dbb.getNumBanks(); i++) {
        if (!Arrays.equals(dbb.getData(i), otherDbb.getData(i))) {
          return false;
        }
      }
      return true;
    }
    // unsupported type - don't know how to compare
    return false;
  }

  private String writeTexture(final Texture2D texture) {
    ImageComponent2D imageComponent = (ImageComponent2D)texture.getImage(0);
    if (imageComponent != null) {
      BufferedImage image = imageComponent.getImage();
      // Y-up images are flipped vertically before saving.
      if(imageComponent.isYUp()) {
        image = getFlippedImage(image);
      }
      try {
        // ImageIO.write replaces a file of the same name in the folder.
        File file = new File(textureFolderFile, "texture" + (texIdx++) + ".png");
        ImageIO.write(image, "png", file);
        String fName = relativeTexturePath.equals("") ? file.getName() : relativeTexturePath + "/" + file.getName();
        return fName;
      }
      catch (IOException e) {
        // The error is only printed, and the method falls through to return null.
        e.printStackTrace();
      }
    }
    else {
      System.err.println("texture has no component");
    }
    return null;
  }

  public static BufferedImage getFlippedImage(final BufferedImage bufferedImage) {
    // Translating by the height and then scaling y by -1 maps y to height minus y. For a height of
    // 4, pixel row 0 lands in row 3 and row 3 lands in row 0.
    AffineTransform at = AffineTransform.getTranslateInstance(0, bufferedImage.getHeight());
    at.scale(1, -1);
    AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
    // With a null destination, filter makes a new image and leaves the source image unchanged.
    return op.filter(bufferedImage, null);
  }

  @Override
  public String getName(final Node component) {
    // This returns null for any node that was not in the named-object map.
    return namedObjects.get(component);
  }

  public static void main(String[] args) {
    Converter.main(args);
  }
}
