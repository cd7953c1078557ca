package no.zenriro.hvrc.utils.kdtree;

import java.util.Comparator;
import java.util.List;

import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.vecmath.Point3f;

/**
 * KD tree class with some distance searches.
 */
public class KDTree {

  private KDTreePointComparator comparator = new KDTreePointComparator(KDTreeAxis.X_AXIS);

  private KDTreeNode root;
  
  private final Comparator<KDTreePoint> distanceComparator = (KDTreePoint p1, KDTreePoint p2) -> Float.compare(p1.getDistance(),
      p2.getDistance());
  
  /**
   * One result queue per thread, reused between calls. The queue a search returns is cleared and
   * refilled by the next search on the same thread.
   */
  private static final ThreadLocal<BoundedPriorityQueue<KDTreePoint>> threadLocal = new ThreadLocal<>();
  
  public KDTree(List<KDTreePoint> points) {
    this.root = this.createTree(points, 0);
  }

  /**
   * Get the nearest neighbours to sourcePoint.
   * 
   * @param sourcePoint
   *          The point around which to search for P neighbours.
   * @param numP
   *          The number of points to search for.
   * @return The points that are closest to sourcePoint.
   */
  public BoundedPriorityQueue<KDTreePoint> nearestNeighbours(Point3f sourcePoint, int numP, boolean ignoreIdenticalPoints) {
    if (threadLocal.get() == null || threadLocal.get().getCapacity() != numP) {
      BoundedPriorityQueue<KDTreePoint> pointSearchResults = new BoundedPriorityQueue<>(numP, distanceComparator);
      threadLocal.set(pointSearchResults);
    }
    BoundedPriorityQueue<KDTreePoint> results = threadLocal.get();
    // Cleared before every search, so results from an earlier call on this thread are gone.
    results.clear();
    this.nearestNeighbours(this.root, sourcePoint, 0, numP, results, ignoreIdenticalPoints);
    return results;
  }

  /**
   * Builds the tree by splitting at the median, with the axis cycling X, Y, Z by depth. Sorts the
   * given list in place, so the caller's list is reordered.
   */
  private KDTreeNode createTree(List<KDTreePoint> points, int depth) {
    if (points.size() < 1) {
      // Empty list, no node to create.
      return null;
    } else if (points.size() == 1) {
      // Base case - create a leaf node.
      KDTreeNode leaf = new KDTreeNode();
      leaf.point = points.get(0);
      return leaf;
    } else {
      // Split in the middle.
      int axis = depth % 3;
      // Changing the shared comparator's axis is harmless here because the sort ends before
      // recursing into the children.
      this.comparator.axis = axis;
      // Lower median. For example, 5 points give index 1, so the left child gets indices 0..1 and
      // the right 2..4. With at least 2 points, both sides are non-empty and recursion ends.
      int medianIdx = points.size() / 2 - 1;
      points.sort(this.comparator);

      KDTreeNode node = new KDTreeNode();
      node.axis = axis;
      switch (axis) {
      case KDTreeAxis.X_AXIS:
        node.splitValue = points.get(medianIdx).point.x;
        break;
      case KDTreeAxis.Y_AXIS:
        node.splitValue = points.get(medianIdx).point.y;
        break;
      case KDTreeAxis.Z_AXIS:
        node.splitValue = points.get(medianIdx).point.z;
        break;
      }

      // The left side includes the median, which matches the search's <= test.
      node.leftChild = this.createTree(points.subList(0, medianIdx + 1), depth + 1);
      node.rightChild = this.createTree(points.subList(medianIdx + 1, points.size()), depth + 1);
      return node;
    }
  }

  /**
   * Get a list of the n nearest neighbours in the data set. The returned list is a subset of kdTreePoints included in this KDTree.
   * 
   * @param node
   * @param sourcePoint
   * @param depth
   * @param numP
   * @param results
   *          The BoundedPriorityQueue to place results in.
   */
  private void nearestNeighbours(KDTreeNode node, Point3f sourcePoint, int depth, int numP, BoundedPriorityQueue<KDTreePoint> results,
      boolean ignoreIdenticalPoints) {
    if (node == null) {
      return;
    }
    // Only leaves carry a point. With ignoreIdenticalPoints, a point with the source's coordinates
    // is skipped, so the source is not returned as its own neighbour.
    if (node.point != null && !(node.point.point.equals(sourcePoint) && ignoreIdenticalPoints)) {
      // Squared distance, with no square root. The pruning test below also compares squared
      // values.
      float distance = MathUtils.squaredDistance(node.point.point.x, node.point.point.y, node.point.point.z, sourcePoint.x, sourcePoint.y,
          sourcePoint.z);
      // Stored per thread on the point so the queue's comparator can rank it.
      node.point.setDistance(distance);
      results.add(node.point);
    }
    // Must follow the same depth-to-axis rule as createTree.
    int axis = depth % 3;
    float sourcePointAxisValue = Float.NaN;
    switch (axis) {
    case KDTreeAxis.X_AXIS:
      sourcePointAxisValue = sourcePoint.x;
      break;
    case KDTreeAxis.Y_AXIS:
      sourcePointAxisValue = sourcePoint.y;
      break;
    case KDTreeAxis.Z_AXIS:
      sourcePointAxisValue = sourcePoint.z;
      break;
    }

    KDTreeNode nextBranch = null;
    // Follow the branch on the source point's side first; the other branch is kept for the check below.
    if (sourcePointAxisValue <= node.splitValue) {
      this.nearestNeighbours(node.leftChild, sourcePoint, depth + 1, numP, results, ignoreIdenticalPoints);
      nextBranch = node.rightChild;
    } else {
      this.nearestNeighbours(node.rightChild, sourcePoint, depth + 1, numP, results, ignoreIdenticalPoints);
      nextBranch = node.leftChild;
    }

    /*
     * Check to see if we need to search the other side of the tree, as well, just in case some of those points might be closer to the
     * sourcePoint than those we already have.
     */
    float maxSearchRadius = Float.POSITIVE_INFINITY;
    // The last queued element is the farthest one kept, so its squared distance bounds the search.
    if (results.peekLast() != null) {
      maxSearchRadius = results.peekLast().getDistance();
    }
    // The far side is searched while the queue is short of numP, or when the squared gap to the
    // split plane is below that bound. Example: source x 3, split 5, farthest kept 9: 4 < 9, so it
    // is searched.
    if (results.size() < numP || ((sourcePointAxisValue - node.splitValue) * (sourcePointAxisValue - node.splitValue)) < maxSearchRadius) {
      this.nearestNeighbours(nextBranch, sourcePoint, depth + 1, numP, results, ignoreIdenticalPoints);
    }
  }

}
