package no.zenriro.hvrc.vreng.particlesystem.particles.influences;

import no.zenriro.hvrc.vreng.particlesystem.particles.Particle;

/**
 * Sets a particle's opacity from its age.
 */
public class FadeShape implements ParticleInfluence {
  private final ParticleAgeAlpha ageAlpha;

  /** Fades from opaque at birth to invisible at death. */
  public FadeShape() {
    this(new ParticleAgeAlpha(0f, 0f, 0f, 1f));
  }

  public FadeShape(ParticleAgeAlpha ageAlpha) {
    this.ageAlpha = ageAlpha;
  }

  @Override
  public void apply(Particle particle, float dt) {
    particle.alpha = ageAlpha.getAlpha(particle.getAgeFraction());
  }
}
