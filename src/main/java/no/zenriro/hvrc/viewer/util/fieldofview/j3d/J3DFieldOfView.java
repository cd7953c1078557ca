/*
 * Applies a field-of-view given in degrees to a Java 3D View and remembers the degree value.
 */
package no.zenriro.hvrc.viewer.util.fieldofview.j3d;

import no.zenriro.hvrc.viewer.util.fieldofview.FieldOfView;

import org.jogamp.java3d.View;

public class J3DFieldOfView extends FieldOfView {

    private View     view;
    private double   fieldOfView;

    public J3DFieldOfView(View view) {
        this.view = view;
    }

    public void setFieldOfView(double fov) {
        fieldOfView = fov;
        // The View takes radians, so the degrees are converted first; for example 60 degrees
        // becomes about 1.047 radians.
        view.setFieldOfView(Math.toRadians(fov));
    }

    public double getFieldOfView() {
        // Returns the last degrees set through this object, not a value read back from the View.
        return fieldOfView;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
