/*
 * Per-frame callback; returning true stops lower-priority tools that frame.
 */
package no.zenriro.hvrc.create.util.viewer.input;

import no.zenriro.hvrc.viewer.util.input.InputState;

public interface FrameUpdateTool {

    boolean update(float deltaSec, InputState state);
}
