package no.zenriro.hvrc.utils.kdtree;

import org.jogamp.vecmath.Point3f;

/**
 * KDTree point class, associating a 3D point with some data.
 */
public class KDTreePoint {

  public Point3f point;
  public Object data;
  private final ThreadLocal<Float> threadLocal = new ThreadLocal<>();

  public KDTreePoint(Point3f point, Object data) {
    this.point = point;
    this.data = data;
  }

  // The distance is stored per thread so concurrent searches do not overwrite each other.
  public float getDistance() {
    // Unboxes the value set on the current thread. Calling this before setDistance on that thread
    // throws NullPointerException.
    return threadLocal.get();
  }

  public void setDistance(float distance) {
    threadLocal.set(distance);
  }

}
