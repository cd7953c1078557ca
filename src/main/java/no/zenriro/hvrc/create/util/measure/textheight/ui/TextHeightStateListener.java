/*
 * Contract for holders of the text height on/off state, read and written through these two
 * methods.
 */
package no.zenriro.hvrc.create.util.measure.textheight.ui;

public interface TextHeightStateListener {
    public void setTextHeightState(boolean enable);
    public boolean getTextHeightState();
}
