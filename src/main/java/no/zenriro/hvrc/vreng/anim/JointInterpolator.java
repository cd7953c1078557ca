package no.zenriro.hvrc.vreng.anim;

import no.zenriro.hvrc.utils.j3d.Mat4;

/**
 * An interpolator designed to manipulate nodes which translate to a transform in the Java3D scene graph,
 * including skeleton joints.
 */
public abstract class JointInterpolator {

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
   * The name of the transform node (joint or GroupNode) that this interpolator modifies.
   */
  public String jointName;

  /**
   * Checks presence only; key and keyValue lengths are not compared.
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
    // Normalized t is scaled into the key range: keys {0, 1, 2} and t 0.75 give 1.5.
    float keyOffset = key[0];
    float keyRange = key[key.length - 1] - key[0];
    // If every key is equal, t is left unscaled.
    if (keyRange != 0) {
      t = keyOffset + t * keyRange; // convert time into key[] time range
    }
    // Uses the first segment ending after t, here keys 1 to 2 with stepT 0.5; past the last key,
    // the last index is used for both ends.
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
   * Throws if timeSensor or key is not yet set.
   */
  public String toString() {
    return this.getClass().getSimpleName() + " " + name + " " + jointName + " " + animationName + " "
        + timeSensor.name + " " + key.length;
  }
}
