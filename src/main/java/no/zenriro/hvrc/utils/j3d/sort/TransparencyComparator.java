package no.zenriro.hvrc.utils.j3d.sort;

import java.util.Comparator;

import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransparencySortGeom;

/**
 * A class that implements {@code Comparator} for the sorting of Java3D {@code
 * TransparencySortGeom}s to deal with transparency problems in the 3D programing
 * context. I.e. so that we can have various transparent Shape3Ds in a scene
 * (including Shape3Ds contained in Primitives) and still render them all
 * correctly. Ensures
 * that a TransparencySortGeom that correspond to a Shape3D with a higher sort
 * value is less than a TransparencySortGeom that correspond to a Shape3D with a
 * smaller sort value. If the sort values are equal it ensures that a
 * TransparencySortGeom that correspond to a Shape3D that is nearer is
 * less than a TransparencySortGeom that correspond to a Shape3D that is further
 * away.
 * 
 */
public class TransparencyComparator implements Comparator<TransparencySortGeom> {

  /**
   * Compares {@code geom1} and the {@code geom2} based on {@code SortableShape}
   * sort values and viewing distance.
   * 
   * @param geom1
   *          TransparencySortGeom 1
   * @param geom2
   *          TransparencySortGeom 2
   * @return -1 if {@code geom1} should be ordered less than {@code geom2}, 0 if
   *         the order is irrelevant and 1 if {@code geom1} should be ordered
   *         greater than {@code geom2}.
   */
  @Override
  public int compare(TransparencySortGeom geom1, TransparencySortGeom geom2) {

    // Shapes that are not SortableShape count as sort value 0.
    int sortVal1 = 0;
    int sortVal2 = 0;

    // A null argument raises NullPointerException, which the catch below turns into 0.
    try {
      Shape3D shape3D1 = geom1.getShape3D();
      Shape3D shape3D2 = geom2.getShape3D();

      // Set SortableShape's values, if any.
      if (shape3D1 instanceof SortableShape) {
        sortVal1 = ((SortableShape) shape3D1).getSortValue();
      }
      if (shape3D2 instanceof SortableShape) {
        sortVal2 = ((SortableShape) shape3D2).getSortValue();
      }

      int sortTest = sortVal1 - sortVal2;

      // A higher sort value orders first: values 5 and 2 give sortTest 3 and return -1.
      if (sortTest > 0) {
        return -1;
      } else if (sortTest < 0) {
        return 1;
      } else { // Same sort value: order by distance
        // Nearer geometry orders first, also where shapes skip the depth test, so the order stays
        // transitive. Squared distances keep the same order without a square root.
        double distTest = geom1.getDistanceSquared() - geom2.getDistanceSquared();
        if (distTest < 0.0) {
          return -1;
        } else if (distTest != 0.0) {
          return 1;
        } else {
          return 0;
        }
      }
    } catch (NullPointerException e) {
      // No Shape3D?! Then it does not matter what order the two nodes are in.
      return 0;
    }
  }
}
