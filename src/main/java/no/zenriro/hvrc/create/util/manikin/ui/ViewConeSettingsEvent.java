/*
 * An immutable value holding the dialog's field of view, rotation angle, and upper and lower
 * angles at the moment of a change; every event carries all four, not only the one that changed.
 */
package no.zenriro.hvrc.create.util.manikin.ui;

/** Carries settings from the view cone dialog. */
public class ViewConeSettingsEvent {
    private double fieldOfView, angle, upperAngle, lowerAngle;

    public ViewConeSettingsEvent(double fieldOfView, double angle, double upperAngle, double lowerAngle) {
        this.fieldOfView = fieldOfView;
        this.angle = angle;
        this.upperAngle = upperAngle;
        this.lowerAngle = lowerAngle;
    }

    public double getFieldOfView() {
        return fieldOfView;
    }

    public double getAngle() {
        return angle;
    }

    public double getUpperAngle() {
        return upperAngle;
    }

    public double getLowerAngle() {
        return lowerAngle;
    }

}
