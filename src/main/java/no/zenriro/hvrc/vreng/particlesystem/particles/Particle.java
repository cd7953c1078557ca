package no.zenriro.hvrc.vreng.particlesystem.particles;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * State of one particle in its system's coordinates. Influences change velocity, position, alpha
 * and scale; the system moves it by its velocity and draws it.
 */
public class Particle {
  public final Point3f position = new Point3f();
  public final Vector3f velocity = new Vector3f();
  /** Seconds since birth. */
  public float age;
  /** Seconds the particle lives. */
  public float lifetime;
  /** Opacity, 0 to 1. */
  public float alpha = 1f;
  /** Size factor. */
  public float scale = 1f;

  /** Age as a fraction of the lifetime, 0 at birth and 1 at death. */
  public float getAgeFraction() {
    return lifetime > 0 ? Math.min(age / lifetime, 1f) : 1f;
  }

  public boolean isAlive() {
    return age < lifetime;
  }
}
