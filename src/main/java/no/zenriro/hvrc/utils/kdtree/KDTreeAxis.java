package no.zenriro.hvrc.utils.kdtree;

/**
 * Constants for KDTree axes.
 */
class KDTreeAxis {
  
  /**
   * The values equal depth % 3, so the axis cycles X, Y, Z down the tree.
   */
  public static final int X_AXIS = 0;
  public static final int Y_AXIS = 1;
  public static final int Z_AXIS = 2;

}
