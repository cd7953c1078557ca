/*
 * Declares operations on a scene object: tag lookup, local and world transforms, bounding boxes
 * and model points, tests against convex volumes, sight lines, floor heights, and creation and
 * placement of manikins. The surrounding world is reached through getNeoWorld and the underlying
 * simulation object through getSimulationObject. Most queries come in local and world forms, and
 * many come with an "IncludingChildren" variant that may take a list of simulation objects to
 * exclude.
 */
package no.zenriro.hvrc.create.util.viewer.world;

import java.util.List;

import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.calc.FloorHeight;
import no.zenriro.hvrc.create.util.viewer.calc.LineOfSight;
import no.zenriro.hvrc.create.util.viewer.calc.ModelPoint;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vred.tools.ConvexVolume;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public interface NeoObject {

  List<? extends NeoObject> getChildrenByTag(final String tag);

  float getMinTextHeight();

  Mat4 getEyePositionWorld();
  /**
   * Reports how a convex volume tool overlaps this object, as one of the ConvexVolume intersection
   * types.
   */
  ConvexVolume.IntersectionType intersects(final ConvexVolume tool);

  Mat4 getLocalTransform();
  Mat4 getWorldTransform();

  /**
   * Builds a view cone volume from a distance and horizontal and vertical field-of-view values.
   */
  ConvexVolume createViewConeTool(float distance, float horizontalFov, float verticalFov);

  LineOfSight createLineOfSight(final NeoObject target);

  List<? extends NeoNode> getAllNodes(final String nodeNameFilter);

  NeoObject getFirstSimilarParent(final NeoObject parent);

  NeoObject getTopmostParent();

  boolean isChildOf(SimulationObject obj);

  /**
   * Two ways to reach a floor height: from a simulation object, or from a pair of head and foot
   * tags; both take a cardinality and a bottom-up flag.
   */
  DistanceResult getFloorHeight(final SimulationObject simObj, final FloorHeight.CardinalityType cardinality, final boolean bottomUp);
  DistanceResult getFloorHeight(final String headTag, final String footTag, final FloorHeight.CardinalityType cardinality, final boolean bottomUp);

  /**
   * Bounding boxes come in world and local space, each with or without children.
   */
  BBox getBoundingBoxWorld();
  BBox getBoundingBoxWorldIncludingChildren();

  BBox getBoundingBoxLocal();
  BBox getBoundingBoxLocalIncludingChildren();
  BBox getBoundingBoxLocalIncludingChildren(List<SimulationObject> excludeList);

  boolean containsTags(final String tags);

  Pair<String, Object> getProperty(final String id);

  SimulationObject getSimulationObject();

  <T> T getComponent(Class<T> componentClass);
  <T> List<T> getComponents(Class<T> componentClass);


  Vec3 getSize();
  Vec3 getSizeIgnoreFixUpAxis(); // same as getSize() but without applying the fixUpTransform to the result, can be used to determine axis orientation

  Vec3 getPointLocal(final ModelPoint.Point point);
  Vec3 getPointLocalIncludeChildren(final ModelPoint.Point point);
  Vec3 getPointLocalIncludeChildren(final ModelPoint.Point point, final List<SimulationObject> excludeList);

  Vec3 getPointWorld(ModelPoint.Point point);
  Vec3 getPointWorldIncludeChildren(ModelPoint.Point point);
  Vec3 getPointWorldIncludeChildren(ModelPoint.Point point, final List<SimulationObject> excludeList);

  NeoWorld getNeoWorld();

  boolean isFixUpAxis();

  Mat4 getFrontCenterGroundPointInWorld();

  Mat4 getGroundPointInWorld(ModelPoint.Point point);

  SimulationObject[] getChildrenIncludingThis();

  NeoObject createUniqueManikin(final ManikinSystem.ManikinId id);
  ManikinVisualisation createUniqueManikinVis(final ManikinSystem.ManikinId id);

  ManikinVisualisation getManikinAtDefinedPosition(final NeoObject parentObject, final ManikinSystem.ManikinId id);
  ManikinVisualisation getManikinAtDefaultPosition(final ManikinSystem.ManikinId id);

  NeoObject[] getManikinPoints();

  /**
   * Getter and setter for the same limit value.
   */
  int getDynamicManikinLimit();
  void setDynamicManikinLimit(final int dynamicManikinLimit);

  ManikinVisualisation getDynamicManikin(final ManikinSystem.ManikinId id);

  /**
   * Returns an opaque Object; applyTransformToManikin takes an Object ticket together with a
   * manikin.
   */
  Object addManikinTransform(final Mat4 trans);
  void applyTransformToManikin(Object ticket, ManikinVisualisation manikin);


}
