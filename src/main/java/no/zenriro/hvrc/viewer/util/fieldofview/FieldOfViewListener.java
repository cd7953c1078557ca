/*
 * Callback through which a new field-of-view value is pushed to a target.
 */
package no.zenriro.hvrc.viewer.util.fieldofview;

public interface FieldOfViewListener {

    public void setFieldOfView(double fov);
}
