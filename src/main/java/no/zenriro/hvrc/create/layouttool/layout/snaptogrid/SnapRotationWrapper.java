/*
 * Mutable holder of one rotation interval, 5 by default or the value given to the constructor,
 * read and replaced through a getter and setter; the class is marked deprecated.
 */
package no.zenriro.hvrc.create.layouttool.layout.snaptogrid;

@Deprecated
public class SnapRotationWrapper {

    private double rotationInterval;

    public SnapRotationWrapper() {
        rotationInterval = 5;
    }

    public SnapRotationWrapper(double rotationInterval) {
        this.rotationInterval = rotationInterval;
    }

    public void setRotationInterVal(double val) {
        rotationInterval = val;
    }

    public double getRotationInterval() {
        return rotationInterval;
    }
}
