/*
 * Declares world-level helpers: distances between objects or points, volume tools built from a
 * distance, picking and intersection tests.
 */
package no.zenriro.hvrc.create.util.viewer.world;

import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.tools.ConvexVolume;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public interface WorldUtils {

  DistanceResult getDistance(final NeoObject obj1, final NeoObject obj2, final String point1, final String point2);
  DistanceResult getDistance(final NeoObject obj1, final String point1, final Vec3 point2);

  ConvexVolume createVolumeTool(final DistanceResult distance, final float width, final float height, final float depth);
  Vec3 getVolumeBottomCenter(final DistanceResult distance);


  /**
   * Picking takes either a position and direction or two points with objects to ignore.
   */
  Vec3 pick(final Vec3 position, final Vec3 dir);
  Vec3 pick(final Vec3 p1, final Vec3 p2, final SimulationObject[] ignore);

  /**
   * Intersection tests come with an optional array of objects to ignore.
   */
  boolean intersects(final ConvexVolume tool);
  boolean intersects(final ConvexVolume tool, final SimulationObject[] ignore);

}
