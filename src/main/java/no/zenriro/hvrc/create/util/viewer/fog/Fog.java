package no.zenriro.hvrc.create.util.viewer.fog;

/**
 * Abstract base class for fog implementations whose state can be switched
 * on and off through {@link FogStateListener#setFogState(boolean)}.
 * 
 */
public abstract class Fog implements FogStateListener {}
