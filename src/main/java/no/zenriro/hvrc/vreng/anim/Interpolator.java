package no.zenriro.hvrc.vreng.anim;

import no.zenriro.hvrc.utils.j3d.Mat4;

/**
 * An interpolator as defined in the VRML97 specification.
 */
public abstract class Interpolator {

  /**
   * The name of this node Interpolator.
   */
  public String name;

  /**
   * The name of the animation this interpolator belongs to.
   */
  public String animationName;

  /**
   * The TimeSensor this interpolator listens to.
   */
  public TimeSensor timeSensor;

  /**
   * The keyframe time values. This array is usually increasing.
   */
  public float[] key;

  /**
   * The keyframe values.
   */
  public float[] keyValue;

  /**
   * Only presence is checked; array lengths are not compared.
   */
  public boolean isValid() {
    return name != null && key != null && keyValue != null;
  }

  /**
   * Interpolates the transformation matrix.
   * 
   * @param mat      the Mat4 object to apply the animation to. It's expected to already have the
   *                 non-animated transform set so each component can modify its values while keeping
   *                 the others.
   * @param t        the (global) time to interpolate for, normalized to range [0,1].
   */
  public void apply(Mat4 mat, float t) {
    // Normalized t is mapped onto the key range: keys {1, 2, 3} and t 0.5 give 2.
    float keyOffset = key[0];
    float keyRange = key[key.length - 1] - key[0];
    // When all keys are equal, t is used unscaled.
    if (keyRange != 0) {
      t = keyOffset + t * keyRange; // convert time into key[] time range
    }
    // Picks the first segment whose end key exceeds t, falling back to the last key; the blend
    // factor is clamped to [0, 1].
    for (int i = 0; i < key.length; ++i) {
      int ii = Math.min(key.length - 1, i + 1);
      if (key[ii] > t || ii == i) {
        float startT = key[i];
        float stepT = startT;
        if (ii != i) {
          stepT = Math.max(0, Math.min(1, (t - startT) / (key[ii] - startT)));
        }
        interpolate(mat, i, ii, stepT);
        break;
      }
    }
  }

  protected abstract void interpolate(Mat4 mat, int index1, int index2, float stepT);

  /**
   * Requires timeSensor and key to be set, or this throws.
   */
  public String toString() {
    return this.getClass().getSimpleName() + " " + name + " " + jointName + " " + animationName + " "
        + timeSensor.name + " " + key.length;
  }

  /**
   * The name of the transform node (joint or GroupNode) that this interpolator modifies.
   */
  public String jointName;
}
