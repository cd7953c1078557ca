/*
 * Wraps a Java3D Node as a NeoNode, so that distance queries to another wrapped node or to a point
 * go through a new ClosestDistance each call.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi;

import no.zenriro.hvrc.create.util.viewer.calc.ClosestDistance;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.world.NeoNode;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Node;

public class NeoNodeImpl implements NeoNode {

    public final Node node;

    public NeoNodeImpl(Node node) {
        this.node = node;
    }

    @Override
    public DistanceResult distanceTo(NeoNode obj) {
        // The cast assumes the other NeoNode is also a NeoNodeImpl; any other implementation
        // throws ClassCastException.
        return new ClosestDistance().distance(node, ((NeoNodeImpl) obj).node);
    }

    @Override
    public DistanceResult distanceTo(Vec3 point) {
        return new ClosestDistance().distance(node, point);
    }

    @Override
    public Node getNode() {
        return node;
    }
}
