package no.zenriro.hvrc.vreng.particlesystem.particles.influences;

import no.zenriro.hvrc.vreng.particlesystem.particles.Particle;

/**
 * Bounces particles off the plane y = 0 of their system, losing part of their speed.
 */
public class BounceShape implements ParticleInfluence {
  /** Share of the vertical speed kept in a bounce. */
  private static final float RESTITUTION = 0.6f;

  @Override
  public void apply(Particle particle, float dt) {
    if (particle.position.y < 0 && particle.velocity.y < 0) {
      particle.position.y = -particle.position.y;
      particle.velocity.y = -particle.velocity.y * RESTITUTION;
    }
  }
}
