/*
 * Picking contract used by the input manager: a screen-point pick that skips given nodes, and a
 * world-space ray pick taking optional owner objects.
 */
package no.zenriro.hvrc.create.util.viewer.input;

import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Tuple3f;

public interface PickUser {

    public Pick pickNodeExcept(int x, int y, Node... ignoredNodes);
    public Pick pickRay(Tuple3f org, Tuple3f dir, SimulationObject... owners);
}
