/*
 * Declares a scene element that measures its distance to another node or a point and exposes its
 * Java 3D Node.
 */
package no.zenriro.hvrc.create.util.viewer.world;

import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Node;

public interface NeoNode {

  DistanceResult distanceTo(final NeoNode node);
  DistanceResult distanceTo(final Vec3 p);

  Node getNode();


}
