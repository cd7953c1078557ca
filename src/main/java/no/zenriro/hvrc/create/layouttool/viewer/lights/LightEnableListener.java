/*
 * Callback interface told whether a light should be on.
 */
package no.zenriro.hvrc.create.layouttool.viewer.lights;

public interface LightEnableListener {
    void switchLightOn(boolean on);
}
