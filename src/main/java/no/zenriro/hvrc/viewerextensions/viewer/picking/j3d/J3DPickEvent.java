package no.zenriro.hvrc.viewerextensions.viewer.picking.j3d;

import org.jogamp.java3d.Node;

/**
 * The result of a pick: the closest node hit and the point hit, in world coordinates.
 */
public class J3DPickEvent {

    private final Node pickedObject;
    private final double[] pickedPoint;

    public J3DPickEvent(Node pickedObject, double[] pickedPoint) {
        this.pickedObject = pickedObject;
        this.pickedPoint = pickedPoint;
    }

    public Node getPickedObject() {
        return pickedObject;
    }

    /**
     * @return the point hit as {x, y, z} in world coordinates
     */
    public double[] getPickedPoint() {
        return pickedPoint;
    }
}
