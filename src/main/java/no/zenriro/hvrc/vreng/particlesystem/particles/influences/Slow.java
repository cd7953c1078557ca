package no.zenriro.hvrc.vreng.particlesystem.particles.influences;

import no.zenriro.hvrc.vreng.particlesystem.particles.Particle;

/**
 * Drag: a particle loses the given fraction of its speed each second.
 */
public class Slow implements ParticleInfluence {
  private final float rate;

  public Slow(float rate) {
    this.rate = rate;
  }

  @Override
  public void apply(Particle particle, float dt) {
    particle.velocity.scale(Math.max(0f, 1f - rate * dt));
  }
}
