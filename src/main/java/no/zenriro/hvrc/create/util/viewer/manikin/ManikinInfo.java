/*
 * Record of a manikin's id, name, model url, scene graph and manikin object, plus a gender flag
 * that defaults to male. The dummy has "DUMMY" in all three strings and null scene graph and
 * manikin.
 */
package no.zenriro.hvrc.create.util.viewer.manikin;

import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.create.util.manikin.ManikinSG;

public class ManikinInfo {
	public final String id;
	public final String name;
	public final String url;
	private boolean isMale = true;
	public final ManikinSG manikinSG;
	public final Manikin manikin;
	public static final String DUMMY = "DUMMY";

	public ManikinInfo(String id, String name, String url, ManikinSG manikinSG, Manikin manikin) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.manikinSG = manikinSG;
		this.manikin = manikin;
	}
	
	public void setGender(boolean isMale) {
		this.isMale = isMale;
	}
	
	public boolean isMale() {
		return isMale;
	}
	
	public static ManikinInfo getDummy() {
		return new ManikinInfo(DUMMY, DUMMY, DUMMY, null, null);
	}
}
