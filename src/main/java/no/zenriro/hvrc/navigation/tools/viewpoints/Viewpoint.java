package no.zenriro.hvrc.navigation.tools.viewpoints;

import no.zenriro.hvrc.utils.j3d.Mat4;

/**
 * A predefined or custom Viewpoint, which may be selected by the user. The
 * <code>id</code> object is the internal identification of this viewpoint, that
 * is used in inter-class communication. This could be any class, typically a
 * String or an enumeration. Classes which need to respond to a selection of a
 * <code>Viewpoint</code> must be able to identify its <code>id</code> object.
 * A type must be defined, see types below, and a name which is used to identify the
 * viewpoint in GUIs etc.
 * <p>The transform position is the transformation matrix that gives the viewpoint, but
 * may be <code>null</code> if it isn't known before the viewpoint is selected, e.g. for
 * predefined viewpoints like 'Top view' and 'Front view'.
 * <p> The distanceToTarget may not be set either.
 */
public class Viewpoint {

    /** Predefined types */
    public static final int PREDEFINED = 1;
    /**
     * The code compares types with ==, not as bit masks, so a viewpoint's type should be exactly
     * one of these values.
     */
    public static final int MODEL = 2;
    public static final int CUSTOM = 4;

    /** The internal identification of this viewpoint. */
    public final Object id;

    /** The type of viewpoint, any of the types defined above. */
    public final int type;

    /** The name of the viewpoint. */
    public final String name;

    /** The position in the 3d world given by a transformation matrix, or <code>null</code> if not known. */
    private Mat4 transform;

    /** The distance from the camera to the target point. */
    public final float distanceToTarget;

    /**
     * Creates a new <code>Viewpoint</code> and defines an internal identification,
     * a name to use in GUIs etc. and possibly its position in the 3d world.
     * @param id an object identifying this viewpoint when it is selected
     * @param type a type defined in this class
     * @param name the name of the viewpoint
     * @param transform the position of this viewpoint, which may be null
     * @param distanceToTarget the distanceToTarget to the target point
     */
    public Viewpoint(Object id, int type, String name, Mat4 transform, float distanceToTarget) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.transform = transform;
        this.distanceToTarget = distanceToTarget;
    }

    /**
     * Returns a copy of the transform position of this viewpoint.
     * @return the transform position
     */
    public Mat4 getTransform() {
        // Callers get a copy, so they cannot change this viewpoint's matrix, which equals and
        // hashCode depend on. Predefined viewpoints are created with a null transform.
        return transform != null ? new Mat4(transform) : null;
    }

    /**
     * Return a user readable name of this viewpoint.
     * @return name
     */
    @Override
    public String toString() {
        // Swing's default renderers show this text in lists and combo boxes.
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Viewpoint viewpoint = (Viewpoint) o;

        if (type != viewpoint.type) return false;
        // Float.compare treats two NaN distances as equal, so predefined viewpoints with an unset
        // distance can still be equal. It does keep 0.0 and -0.0 apart.
        if (Float.compare(viewpoint.distanceToTarget, distanceToTarget) != 0) return false;
        if (id != null ? !id.equals(viewpoint.id) : viewpoint.id != null) return false;
        if (name != null ? !name.equals(viewpoint.name) : viewpoint.name != null) return false;
        return !(transform != null ? !transform.equals(viewpoint.transform) : viewpoint.transform != null);
    }

    @Override
    public int hashCode() {
        int result;
        result = (id != null ? id.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (transform != null ? transform.hashCode() : 0);
        // -0.0f == +0.0f, so both zeros hash to 0. Distances that equals keeps apart may collide
        // here, which the hashCode contract allows.
        result = 31 * result + (distanceToTarget != +0.0f ? Float.floatToIntBits(distanceToTarget) : 0);
        return result;
    }
}
