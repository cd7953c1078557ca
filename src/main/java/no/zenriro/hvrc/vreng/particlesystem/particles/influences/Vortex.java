package no.zenriro.hvrc.vreng.particlesystem.particles.influences;

import no.zenriro.hvrc.vreng.particlesystem.particles.Particle;

/**
 * Whirls particles around the system's y axis: particles between the inner and outer radius
 * circle at the angular velocity and rise at the lift speed, moving outwards as they rise so the
 * whirl widens upwards like a funnel of the given cone angle.
 */
public class Vortex implements ParticleInfluence {
  private final double coneAngle;
  private final float innerRadius;
  private final float outerRadius;
  private final double angularVelocity;
  private final float lift;

  /**
   * @param coneAngle       angle of the funnel wall from the vertical, radians
   * @param innerRadius     particles closer to the axis are left alone
   * @param outerRadius     particles further from the axis are left alone
   * @param angularVelocity radians a second
   * @param lift            upward speed
   */
  public Vortex(double coneAngle, float innerRadius, float outerRadius, double angularVelocity, float lift) {
    this.coneAngle = coneAngle;
    this.innerRadius = innerRadius;
    this.outerRadius = outerRadius;
    this.angularVelocity = angularVelocity;
    this.lift = lift;
  }

  @Override
  public void apply(Particle particle, float dt) {
    float x = particle.position.x;
    float z = particle.position.z;
    double r = Math.sqrt(x * x + z * z);
    if (r < innerRadius || r > outerRadius) {
      return;
    }
    double a = angularVelocity * dt;
    double cos = Math.cos(a);
    double sin = Math.sin(a);
    double rise = lift * dt;
    double widen = r > 0 ? (r + Math.tan(coneAngle) * rise) / r : 1;
    particle.position.x = (float) ((x * cos - z * sin) * widen);
    particle.position.z = (float) ((x * sin + z * cos) * widen);
    particle.position.y += (float) rise;
  }
}
