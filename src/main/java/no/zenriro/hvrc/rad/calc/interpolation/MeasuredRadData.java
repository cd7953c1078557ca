package no.zenriro.hvrc.rad.calc.interpolation;

import java.util.Date;

import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

/**
 * One measured radiation value at a position, with an optional direction and date.
 */
public class MeasuredRadData {

    public final float value;
    public final Vec3 position;
    /**
     * The direction the detector faced, or null.
     */
    public final Vector3f direction;
    /**
     * When the value was measured, or null.
     */
    public final Date date;

    public MeasuredRadData(float value, Tuple3f position) {
        this(value, position, null, null);
    }

    public MeasuredRadData(float value, Tuple3f position, Vector3f direction, Date date) {
        this.value = value;
        this.position = new Vec3(position);
        this.direction = direction;
        this.date = date;
    }

    @Override
    public String toString() {
        return "MeasuredRadData{" + value + " at " + position.x + "," + position.y + "," + position.z + "}";
    }
}
