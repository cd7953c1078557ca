/*
 * Builds a square that turns about its own centre to face the viewer, with its own material and
 * writable blended transparency. Textures are made once for each mode and octave pair and cached
 * statically. Geometry is either one shared unit square, scaled through getGeometryScale in the
 * caller's transform, or a square of the puff's own radius. Both caches are filled inside
 * synchronized static methods.
 */
package no.zenriro.hvrc.vreng.particlesystem.particles.shapes;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.vreng.particlesystem.noise.ImprovedNoise;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

/**
 * A puff of cloud, smoke or flame: a square always turned to the viewer, textured with fractal
 * noise that thins out towards the edge. Lit through its ambient colour and glowing with its
 * emissive colour; the opacity can be changed while shown.
 */
public class CloudPuff extends OrientedShape3D {
  /** Whether all puffs share one unit square (scaled by their radius when drawn). */
  public static boolean shareGeometry = true;

  /**
   * createImage gives MODE_FLAMES and MODE_SMOKE their own density rules and treats any other
   * value as clouds.
   */
  public static final int MODE_CLOUDS = 0;
  public static final int MODE_FLAMES = 1;
  public static final int MODE_SMOKE = 2;

  private static final int TEXTURE_SIZE = 64;
  private static QuadArray sharedSquare;
  private static final Map<String, Texture2D> textures = new HashMap<>();

  private final float radius;
  /**
   * Blended, starting at transparency 0, which is fully opaque.
   */
  private final TransparencyAttributes transparency =
      new TransparencyAttributes(TransparencyAttributes.BLENDED, 0f);

  /**
   * @param radius   half the side of the square
   * @param octaves  detail of the noise texture
   * @param mode     MODE_CLOUDS, MODE_FLAMES or MODE_SMOKE
   */
  public CloudPuff(float radius, Color3f ambient, Color3f emissive, int octaves, int mode) {
    this.radius = radius;
    setAlignmentMode(ROTATE_ABOUT_POINT);
    setRotationPoint(0f, 0f, 0f);
    // getGeometryScale reads shareGeometry again, so the flag should be set before puffs are made
    // and then left alone.
    setGeometry(shareGeometry ? getSharedSquare() : createSquare(radius));

    Appearance appearance = new Appearance();
    Material material = new Material();
    material.setAmbientColor(ambient);
    material.setDiffuseColor(ambient);
    material.setEmissiveColor(emissive);
    material.setSpecularColor(0f, 0f, 0f);
    appearance.setMaterial(material);
    appearance.setTexture(getTexture(mode, octaves));
    TextureAttributes textureAttributes = new TextureAttributes();
    // MODULATE multiplies the lit material colour by the texture, so the texture's grey and alpha
    // shape the puff.
    textureAttributes.setTextureMode(TextureAttributes.MODULATE);
    appearance.setTextureAttributes(textureAttributes);
    transparency.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
    appearance.setTransparencyAttributes(transparency);
    // No culling, so the square shows from both sides.
    appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
        PolygonAttributes.CULL_NONE, 0f));
    RenderingAttributes rendering = new RenderingAttributes();
    // Puffs do not write depth, so a nearer translucent puff does not hide one behind it.
    rendering.setDepthBufferWriteEnable(false);
    appearance.setRenderingAttributes(rendering);
    setAppearance(appearance);
  }

  /** The scale to draw this puff at, on top of its particle's size. */
  public float getGeometryScale() {
    return shareGeometry ? radius : 1f;
  }

  /** Sets the opacity, 0 to 1. */
  public void setAlpha(float alpha) {
    // Alpha is clamped to 0..1 and inverted: alpha 0.3 gives transparency 0.7, and alpha 1.4 gives
    // 0.
    transparency.setTransparency(1f - Math.max(0f, Math.min(1f, alpha)));
  }

  private static synchronized QuadArray getSharedSquare() {
    if (sharedSquare == null) {
      sharedSquare = createSquare(1f);
    }
    return sharedSquare;
  }

  private static QuadArray createSquare(float r) {
    QuadArray quad = new QuadArray(4,
        GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2);
    // Corners go counter-clockwise from (-r, -r) in the z = 0 plane, facing +z, with texture
    // corners to match.
    quad.setCoordinates(0, new float[] { -r, -r, 0, r, -r, 0, r, r, 0, -r, r, 0 });
    quad.setNormals(0, new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1 });
    quad.setTextureCoordinates(0, 0, new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
    return quad;
  }

  /** One texture for each mode and octave count, made the first time it is asked for. */
  private static synchronized Texture2D getTexture(int mode, int octaves) {
    String key = mode + "/" + octaves;
    Texture2D texture = textures.get(key);
    if (texture == null) {
      texture = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, TEXTURE_SIZE, TEXTURE_SIZE);
      texture.setImage(0, new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, createImage(mode, octaves)));
      // Linear filtering on the single base level; no mipmaps are made.
      texture.setMagFilter(Texture.BASE_LEVEL_LINEAR);
      texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
      textures.put(key, texture);
    }
    return texture;
  }

  private static BufferedImage createImage(int mode, int octaves) {
    BufferedImage image = new BufferedImage(TEXTURE_SIZE, TEXTURE_SIZE, BufferedImage.TYPE_INT_ARGB);
    // The noise slice depends on mode and octaves, so those pairs get different patterns.
    double z = 7.3 * mode + 1.9 * octaves;
    for (int i = 0; i < TEXTURE_SIZE; i++) {
      for (int j = 0; j < TEXTURE_SIZE; j++) {
        // u and v run from -1 at the first pixel to 1 at the last. Falloff is 1 minus the distance
        // from the centre, so a corner at distance about 1.41 gets 0 and is fully transparent.
        double u = 2.0 * i / (TEXTURE_SIZE - 1) - 1;
        double v = 2.0 * j / (TEXTURE_SIZE - 1) - 1;
        double falloff = Math.max(0, 1 - Math.sqrt(u * u + v * v));
        double x = 3 * u, y = 3 * v;
        double density;
        double brightness;
        if (mode == MODE_FLAMES) {
          double t = ImprovedNoise.turbulance(x, y, z, octaves);
          density = falloff * Math.min(1, 1.5 * t + 0.3);
          brightness = 0.8 + 0.2 * falloff;
        } else {
          double sum = 0;
          double frequency = 1;
          // Each octave doubles the frequency and halves the weight.
          for (int o = 0; o < octaves; o++) {
            sum += ImprovedNoise.noise(x * frequency, y * frequency, z) / frequency;
            frequency *= 2;
          }
          if (mode == MODE_SMOKE) {
            // The power 1.5 makes smoke thin out towards the edge faster than clouds.
            density = Math.pow(falloff, 1.5) * (0.5 + 0.35 * sum);
            brightness = 0.75 + 0.15 * sum;
          } else {
            density = falloff * (0.6 + 0.6 * sum);
            brightness = 0.85 + 0.15 * sum;
          }
        }
        // Density goes to the alpha byte and brightness to all three colour bytes, so every texel
        // is grey; density 0.5 gives alpha 127.
        int a = clampByte(255 * density);
        int c = clampByte(255 * brightness);
        image.setRGB(i, j, (a << 24) | (c << 16) | (c << 8) | c);
      }
    }
    return image;
  }

  private static int clampByte(double value) {
    return (int) Math.max(0, Math.min(255, value));
  }
}
