package no.zenriro.hvrc.utils.kdtree;

/**
 * Node within a KDTree. May be either a leaf (contains only a KDTreePoint) or a branch (contains children and
 * a splitValue), but never both. So while not elegant, it's easier implementing this with a single class.
 * A future improvement could be to implement a more consistent "has a" semantics and/or implement the comparison
 * methods in such a way that this distinction between leaf and branch is less prevalent.
 */
public class KDTreeNode {

  /**
   * Only branches use axis and splitValue. On leaves they keep their defaults, and only leaves
   * have a non-null point.
   */
  public int axis;
  public float splitValue;
  public KDTreePoint point;
  public KDTreeNode leftChild;
  public KDTreeNode rightChild;

}
