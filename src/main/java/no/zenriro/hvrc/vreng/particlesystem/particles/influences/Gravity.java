/*
 * Lowers each particle's vertical velocity by G times dt every step.
 */
package no.zenriro.hvrc.vreng.particlesystem.particles.influences;

import no.zenriro.hvrc.vreng.particlesystem.particles.Particle;

/**
 * Accelerates particles downwards (along -y) at 9.81 m/s^2.
 */
public class Gravity implements ParticleInfluence {
  private static final float G = 9.81f;

  @Override
  public void apply(Particle particle, float dt) {
    // At dt = 0.02 s, velocity y drops by 0.1962.
    particle.velocity.y -= G * dt;
  }
}
