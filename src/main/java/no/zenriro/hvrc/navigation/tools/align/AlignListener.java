/*
 * Callbacks an AlignAction fires when activated, one per align mode.
 */
package no.zenriro.hvrc.navigation.tools.align;

/**
 * AlignListener interface
 */
public interface AlignListener {

	public void alignWithCamera();

	public void alignWithAvatar();
}
