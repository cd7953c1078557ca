/*
 * Holds an editable list of points with a closed flag and a map of display labels, as a property
 * owner stored in a Property. Copies duplicate each point but share the label map. Equality covers
 * only the flag and the points.
 */
package no.zenriro.hvrc.vreng.primitives;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Vec3;

@I18N(bundle = "no/zenriro/hvrc/vreng/vreng")
public class Vec3List extends DefaultPropertyOwner {
	public Property<Boolean> closed = addObjectProperty("Closed", false);

	public ArrayList<Vec3> list = new ArrayList<>();

	/**
	 * Label text by key, such as "header"; the owning component fills it, and equals and hashCode
	 * ignore it.
	 */
	public Map<String, String> i18n = new HashMap<>();

	public Vec3List() {
	}

	/**
	 * Each point is copied, so later changes to the caller's Vec3 objects do not reach this list.
	 */
	public Vec3List(final boolean c, final List<Vec3> l) {
		closed.set(c);
		for (final Vec3 orientedPoint : l) {
			list.add(new Vec3(orientedPoint));
		}
	}

	/**
	 * Created from the runtime class, so a subclass clones to its own type; the i18n map is
	 * assigned, so both objects share it.
	 */
	public Vec3List cloneVec3List() {
		final Vec3List copy = (Vec3List) PropertyOwnerFactory.create(getClass());
		copy.i18n = i18n;
		copy.closed.set(closed.get());
		for (final Vec3 orientedPoint : list) {
			copy.list.add(new Vec3(orientedPoint));
		}
		return copy;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final Vec3List vec3List = (Vec3List) o;

		if (!closed.get().equals(vec3List.closed.get()))
			return false;

		return list.equals(vec3List.list);
	}

	/**
	 * Uses the same two parts as equals; since list is public and mutable, the hash changes
	 * whenever its points do.
	 */
	@Override
	public int hashCode() {
		int result = list.hashCode();
		result = 31 * result + closed.get().hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "Vec3List{" +
			"closed=" + closed +
			", list=" + list +
			'}';
	}
}
