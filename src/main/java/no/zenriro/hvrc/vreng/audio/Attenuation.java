/*
 * Maps each attenuation mode to the integer the sound library uses, and back again;
 * fromSoundSystem turns 0, or any unmatched value, into NONE.
 */
package no.zenriro.hvrc.vreng.audio;

public enum Attenuation {
	NONE(0),
	LINEAR(2),
	ROLLOFF(1);
	
	int attenuation;
	
	Attenuation(int attenuation) {
		this.attenuation = attenuation;
	}

	public int getSoundSystemAttenuation() {
		return attenuation;
	}

	public static Attenuation fromSoundSystem(int soundSystemValue) {
		switch(soundSystemValue) {
		case 1:
			return ROLLOFF;
		case 2:
			return LINEAR;
		default:
			return NONE;
		}
	}
}
