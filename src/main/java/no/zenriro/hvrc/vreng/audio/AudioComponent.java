/*
 * Base for audio components that the audio system repositions on every update.
 */
package no.zenriro.hvrc.vreng.audio;

import no.zenriro.hvrc.vreng.core.SimulationComponent;

public abstract class AudioComponent extends SimulationComponent {
	public abstract void updateTransform();
}
