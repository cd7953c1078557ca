package no.zenriro.hvrc.vreng.particlesystem.particles.emitters;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import no.zenriro.hvrc.vreng.particlesystem.particles.Particle;
import no.zenriro.hvrc.vreng.particlesystem.particles.generationshapes.GenerationShape;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.ParticleInfluence;

import org.jogamp.vecmath.Vector3f;

/**
 * Emits particles at a rate from a generation shape, with speed and lifetime varying around
 * their means, and holds the influences that act on them. Each variance is the largest deviation
 * either way, drawn evenly.
 */
public class ParticleEmitter {
  private final GenerationShape shape;
  private final float emissionRate;
  private final float emissionRateVariance;
  private final float velocity;
  private final float velocityVariance;
  private final float lifetime;
  private final float lifetimeVariance;
  private final float emitterLifetime;
  private final boolean loop;
  private final List<ParticleInfluence> influences = new ArrayList<>();
  private final Random random = new Random();
  private final Vector3f direction = new Vector3f();

  private float emitterAge;
  /** Fraction of a particle carried over to the next step. */
  private float pending;

  /**
   * An emitter that starts over when its lifetime ends.
   */
  public ParticleEmitter(GenerationShape shape, float emissionRate, float emissionRateVariance,
      float velocity, float velocityVariance, float lifetime, float lifetimeVariance,
      float emitterLifetime) {
    this(shape, emissionRate, emissionRateVariance, velocity, velocityVariance, lifetime,
        lifetimeVariance, emitterLifetime, true);
  }

  /**
   * @param emissionRate    particles a second
   * @param velocity        start speed
   * @param lifetime        seconds a particle lives
   * @param emitterLifetime seconds the emitter emits
   * @param loop            whether the emitter starts over when its lifetime ends, or stops
   */
  public ParticleEmitter(GenerationShape shape, float emissionRate, float emissionRateVariance,
      float velocity, float velocityVariance, float lifetime, float lifetimeVariance,
      float emitterLifetime, boolean loop) {
    this.shape = shape;
    this.emissionRate = emissionRate;
    this.emissionRateVariance = emissionRateVariance;
    this.velocity = velocity;
    this.velocityVariance = velocityVariance;
    this.lifetime = lifetime;
    this.lifetimeVariance = lifetimeVariance;
    this.emitterLifetime = emitterLifetime;
    this.loop = loop;
  }

  public void addInfluence(ParticleInfluence influence) {
    influences.add(influence);
  }

  public List<ParticleInfluence> getInfluences() {
    return influences;
  }

  /** False once a non-looping emitter has outlived its lifetime. */
  public boolean isEmitting() {
    return loop || emitterAge < emitterLifetime;
  }

  /**
   * Advances the emitter by dt seconds.
   *
   * @return how many particles to emit in this step
   */
  public int emit(float dt) {
    if (!isEmitting()) {
      return 0;
    }
    emitterAge += dt;
    if (loop && emitterLifetime > 0 && emitterAge >= emitterLifetime) {
      emitterAge %= emitterLifetime;
    }
    float rate = Math.max(0f, vary(emissionRate, emissionRateVariance));
    pending += rate * dt;
    int count = (int) pending;
    pending -= count;
    return count;
  }

  /** Starts a particle: position, velocity and lifetime, then the influences at age 0. */
  public void initParticle(Particle particle) {
    shape.generate(random, particle.position, direction);
    particle.velocity.scale(vary(velocity, velocityVariance), direction);
    particle.lifetime = Math.max(0.01f, vary(lifetime, lifetimeVariance));
    particle.age = 0f;
    particle.alpha = 1f;
    particle.scale = 1f;
    for (ParticleInfluence influence : influences) {
      influence.apply(particle, 0f);
    }
  }

  private float vary(float mean, float variance) {
    return mean + variance * (2 * random.nextFloat() - 1);
  }
}
