/*
 * Receives the slider's minutes-of-arc value, widened to double, on every change.
 */
package no.zenriro.hvrc.create.util.measure.textheight.ui;

public interface TextHeightPropertiesListener {
    public void setTextHeightMinutesOfArc(double minutesOfArc);
}
