/*
 * Wraps an Appearance so it can serve as a hash key that compares by serialized contents, through
 * AppearanceUtils, rather than by object identity.
 */
package no.zenriro.hvrc.utils.j3d.appearance;

import org.jogamp.java3d.Appearance;

public class AppearanceKey {
	
	private Appearance appearance;
	/**
	 * A value of -1 means not yet computed; the hash is computed once and is not refreshed if the
	 * appearance changes later.
	 */
	private int hashCode = -1;
	
	public AppearanceKey(Appearance apr) {
		this.appearance = apr;
	}

	@Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppearanceKey that = (AppearanceKey) o;

        if (appearance != null ? !AppearanceUtils.equals(appearance, that.appearance) : that.appearance != null)
            return false;

        return true;
	}
	
	@Override
	public int hashCode() {
		if (hashCode == -1)
			hashCode = appearance != null ? AppearanceUtils.hashCode(appearance) : 0;
		return hashCode;
	}
}
