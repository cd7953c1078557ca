package no.zenriro.hvrc.vreng.particlesystem.particles.influences;

import no.zenriro.hvrc.vreng.particlesystem.particles.Particle;

/**
 * Grows a particle with age: its size factor goes from base at birth to base + growth at death.
 */
public class Scale implements ParticleInfluence {
  private final float base;
  private final float growth;

  /** From size 1 to 1 + growth. */
  public Scale(float growth) {
    this(1f, growth);
  }

  public Scale(float base, float growth) {
    this.base = base;
    this.growth = growth;
  }

  @Override
  public void apply(Particle particle, float dt) {
    particle.scale = base + growth * particle.getAgeFraction();
  }
}
