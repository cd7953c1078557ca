/*
 * Each createCloudPuff draws a radius, an octave count and ambient and emissive colours from one
 * Random, then builds a new CloudPuff with the current noise mode. Textures are shared through
 * CloudPuff's cache. Colours are copied in the constructor, so later changes to the caller's
 * objects have no effect. setNoiseMode affects only puffs made afterwards.
 */
package no.zenriro.hvrc.vreng.particlesystem.particles.shapes;

import java.util.Random;

import org.jogamp.vecmath.Color3f;

/**
 * Makes cloud puffs whose radius, colours and noise detail vary around set means (each variance
 * is the largest deviation either way).
 */
public class CloudPuffFactory {
  private final float radius;
  private final float radiusVariance;
  private final Color3f ambient;
  private final Color3f ambientVariance;
  private final Color3f emissive;
  private final Color3f emissiveVariance;
  private final int octaves;
  private final int octaveVariance;
  private int noiseMode;
  private final Random random = new Random();

  /** Grey cloud puffs of radius 2. */
  public CloudPuffFactory() {
    this(2f, 0.5f, new Color3f(0.5f, 0.5f, 0.5f), new Color3f(0.1f, 0.1f, 0.1f),
        new Color3f(0.1f, 0.1f, 0.1f), new Color3f(0.05f, 0.05f, 0.05f), 6, 1, CloudPuff.MODE_CLOUDS);
  }

  public CloudPuffFactory(float radius, float radiusVariance, Color3f ambient, Color3f ambientVariance,
      Color3f emissive, Color3f emissiveVariance, int octaves, int octaveVariance) {
    this(radius, radiusVariance, ambient, ambientVariance, emissive, emissiveVariance, octaves,
        octaveVariance, CloudPuff.MODE_CLOUDS);
  }

  /**
   * @param noiseMode CloudPuff.MODE_CLOUDS, MODE_FLAMES or MODE_SMOKE
   */
  public CloudPuffFactory(float radius, float radiusVariance, Color3f ambient, Color3f ambientVariance,
      Color3f emissive, Color3f emissiveVariance, int octaves, int octaveVariance, int noiseMode) {
    this.radius = radius;
    this.radiusVariance = radiusVariance;
    this.ambient = new Color3f(ambient);
    this.ambientVariance = new Color3f(ambientVariance);
    this.emissive = new Color3f(emissive);
    this.emissiveVariance = new Color3f(emissiveVariance);
    this.octaves = octaves;
    this.octaveVariance = octaveVariance;
    this.noiseMode = noiseMode;
  }

  public void setNoiseMode(int noiseMode) {
    this.noiseMode = noiseMode;
  }

  public CloudPuff createCloudPuff() {
    // Radius 2 with variance 0.5 gives 1.5 to 2.5; the floor keeps it at least 0.01.
    float r = Math.max(0.01f, radius + radiusVariance * (2 * random.nextFloat() - 1));
    // 6 with variance 1 rounds to 5, 6 or 7, and at least one octave is always used.
    int o = Math.max(1, octaves + Math.round(octaveVariance * (2 * random.nextFloat() - 1)));
    return new CloudPuff(r, vary(ambient, ambientVariance), vary(emissive, emissiveVariance), o, noiseMode);
  }

  /** One draw for all three channels, so a grey stays grey. */
  private Color3f vary(Color3f mean, Color3f variance) {
    // Mean 0.5, variance 0.1 and d = -0.4 give 0.46 on every channel.
    float d = 2 * random.nextFloat() - 1;
    return new Color3f(clamp(mean.x + d * variance.x), clamp(mean.y + d * variance.y), clamp(mean.z + d * variance.z));
  }

  private static float clamp(float value) {
    // Channels pushed outside 0..1 by a large variance are held at 0 or 1.
    return Math.max(0f, Math.min(1f, value));
  }
}
