package no.zenriro.hvrc.vreng.particlesystem.particles.influences;

import no.zenriro.hvrc.vreng.particlesystem.particles.Particle;

/**
 * Changes a particle each step of its life; a step of 0 s is applied at birth.
 */
public interface ParticleInfluence {
  void apply(Particle particle, float dt);
}
