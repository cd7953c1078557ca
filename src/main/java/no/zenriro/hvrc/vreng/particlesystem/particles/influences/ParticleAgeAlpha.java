package no.zenriro.hvrc.vreng.particlesystem.particles.influences;

/**
 * Opacity over a particle's life, in fractions of the lifetime: invisible during the delay, then
 * rising to full opacity, staying there, then falling to invisible. Whatever is left of the life
 * after the four phases is invisible.
 */
public class ParticleAgeAlpha {
  private final float delay;
  private final float increasing;
  private final float atOne;
  private final float decreasing;

  /**
   * @throws IllegalArgumentException if a phase is negative or the phases add up to more than 1
   */
  public ParticleAgeAlpha(float delay, float increasing, float atOne, float decreasing) {
    if (delay < 0 || increasing < 0 || atOne < 0 || decreasing < 0) {
      throw new IllegalArgumentException("Fade phases must not be negative");
    }
    if (delay + increasing + atOne + decreasing > 1.0001f) {
      throw new IllegalArgumentException("Fade phases add up to more than the lifetime: "
          + (delay + increasing + atOne + decreasing));
    }
    this.delay = delay;
    this.increasing = increasing;
    this.atOne = atOne;
    this.decreasing = decreasing;
  }

  /** Opacity at the given fraction of the lifetime. */
  public float getAlpha(float ageFraction) {
    float t = ageFraction - delay;
    if (t < 0) {
      return 0f;
    }
    if (t < increasing) {
      return t / increasing;
    }
    t -= increasing;
    if (t <= atOne) {
      return 1f;
    }
    t -= atOne;
    if (t < decreasing) {
      return 1f - t / decreasing;
    }
    return 0f;
  }
}
