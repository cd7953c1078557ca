package no.zenriro.hvrc.vreng.particlesystem.particles.generationshapes;

import java.util.Random;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Particles start on a horizontal ring around the origin and go straight outwards.
 */
public class RadialGenerationShape implements GenerationShape {
  private final float radius;
  private final float radiusVariance;

  /**
   * @param radius         ring radius
   * @param radiusVariance the radius varies by up to this much either way for each particle
   */
  public RadialGenerationShape(float radius, float radiusVariance) {
    this.radius = radius;
    this.radiusVariance = radiusVariance;
  }

  @Override
  public void generate(Random random, Point3f position, Vector3f direction) {
    float r = Math.max(0f, radius + radiusVariance * (2 * random.nextFloat() - 1));
    double angle = 2 * Math.PI * random.nextDouble();
    float cos = (float) Math.cos(angle);
    float sin = (float) Math.sin(angle);
    position.set(r * cos, 0f, r * sin);
    direction.set(cos, 0f, sin);
  }
}
