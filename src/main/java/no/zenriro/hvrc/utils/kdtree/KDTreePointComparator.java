/*
 * Compares KD tree points by the one coordinate picked by the public axis field, which KDTree
 * changes before each sort so one instance serves every depth.
 */
package no.zenriro.hvrc.utils.kdtree;

import java.util.Comparator;

/**
 * Point comparator.
 */
class KDTreePointComparator implements Comparator<KDTreePoint> {

  public int axis = KDTreeAxis.X_AXIS;

  public KDTreePointComparator(int axis) {
    this.axis = axis;
  }

  @Override
  public int compare(KDTreePoint o1, KDTreePoint o2) {
    switch (this.axis) {
    case KDTreeAxis.X_AXIS:
      return Float.compare(o1.point.x, o2.point.x);
    case KDTreeAxis.Y_AXIS:
      return Float.compare(o1.point.y, o2.point.y);
    case KDTreeAxis.Z_AXIS:
      return Float.compare(o1.point.z, o2.point.z);
    }

    // Reached only when axis is not 0, 1 or 2.
    return -1;
  }

}
