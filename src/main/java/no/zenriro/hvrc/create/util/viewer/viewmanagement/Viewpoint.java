package no.zenriro.hvrc.create.util.viewer.viewmanagement;

import no.zenriro.hvrc.utils.j3d.Mat4;

public class Viewpoint {

    private String name;
    /**
     * Public and mutable; the two-argument constructor leaves it as CUSTOM.
     */
    public Type type = Type.CUSTOM;
    /**
     * reset() returns to this transform, and hasMoved() compares against it.
     */
    private final Mat4 initialTransform = new Mat4();
    public final Mat4 transform = new Mat4();

    public Viewpoint(String name, Mat4 transform) {
        this(name, Type.CUSTOM, transform);
    }

    public Viewpoint(String name, Type type, Mat4 transform) {
        this.name = name;
        this.type = type;
        initialTransform.set(transform);
        this.transform.set(transform);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Reset camera view transform to start transform
     */
    public void reset() {
        transform.set(initialTransform);
    }

    /**
     * Only the reset target changes; the current transform stays as it is, so hasMoved() may now
     * return true.
     */
    public void setInitialTransform(Mat4 transform) {
        initialTransform.set(transform);
    }

    /**
     * Compares the initial transform with the current to check if whether or not there is a difference
     * @return true if the viewpoint has moved
     */
    public boolean hasMoved() {
        return !initialTransform.equals(transform);
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Type {
        SYSTEM, CUSTOM
    }
}
