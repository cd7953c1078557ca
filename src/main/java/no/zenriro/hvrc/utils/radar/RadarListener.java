package no.zenriro.hvrc.utils.radar;

/**
 * Told when a radar's picture has changed and should be painted again.
 */
public interface RadarListener {
	public void updateRadar();
}
