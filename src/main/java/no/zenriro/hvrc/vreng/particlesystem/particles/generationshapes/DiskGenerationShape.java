package no.zenriro.hvrc.vreng.particlesystem.particles.generationshapes;

import java.util.Random;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Particles start on a horizontal disk around the origin and go up, spread within a cone.
 */
public class DiskGenerationShape implements GenerationShape {
  private final double spreadAngle;
  private final float radius;
  private final float radiusVariance;

  /**
   * @param spreadAngle    largest angle from straight up, in radians
   * @param radius         disk radius
   * @param radiusVariance the radius varies by up to this much either way for each particle
   */
  public DiskGenerationShape(double spreadAngle, float radius, float radiusVariance) {
    this.spreadAngle = spreadAngle;
    this.radius = radius;
    this.radiusVariance = radiusVariance;
  }

  @Override
  public void generate(Random random, Point3f position, Vector3f direction) {
    float r = Math.max(0f, radius + radiusVariance * (2 * random.nextFloat() - 1));
    // sqrt spreads the points evenly over the disk's area
    double distance = r * Math.sqrt(random.nextDouble());
    double angle = 2 * Math.PI * random.nextDouble();
    position.set((float) (distance * Math.cos(angle)), 0f, (float) (distance * Math.sin(angle)));

    double tilt = spreadAngle * random.nextDouble();
    double heading = 2 * Math.PI * random.nextDouble();
    direction.set((float) (Math.sin(tilt) * Math.cos(heading)), (float) Math.cos(tilt),
        (float) (Math.sin(tilt) * Math.sin(heading)));
  }
}
